/*
 * Builds a fixed list of province options once, when the object is first used. Each pair holds a
 * province name and a comma-space separated string of its cities; the final map splits that string
 * into a list and wraps both in LocationProvinceOption. Provinces keep the order written here, and
 * each province's cities keep the order inside their string.
 */
package id.landefen.free.data

import id.landefen.free.net.LocationProvinceOption

/**
 * Bundled fallback for the location pickers when the server's list can't be loaded: Indonesia's
 * 38 provinces with their cities (kota), or the capital where a province has no kota.
 */
object IndonesiaLocations {
    /**
     * Splitting relies on the exact ", " separator: "Dumai, Pekanbaru" becomes ["Dumai",
     * "Pekanbaru"], while a city written "A,B" without the space would stay one entry. A province
     * with one city, such as "Bengkulu", yields a one-element list. The result is a read-only List
     * held in a val, so it stays the same for the life of the process.
     */
    val PROVINCES: List<LocationProvinceOption> = listOf(
        "Aceh" to "Banda Aceh, Langsa, Lhokseumawe, Sabang, Subulussalam",
        "Sumatera Utara" to "Binjai, Gunungsitoli, Medan, Padangsidimpuan, Pematangsiantar, Sibolga, Tanjungbalai, Tebing Tinggi",
        "Sumatera Barat" to "Bukittinggi, Padang, Padang Panjang, Pariaman, Payakumbuh, Sawahlunto, Solok",
        "Riau" to "Dumai, Pekanbaru",
        "Kepulauan Riau" to "Batam, Tanjungpinang",
        "Jambi" to "Jambi, Sungai Penuh",
        "Sumatera Selatan" to "Lubuklinggau, Pagar Alam, Palembang, Prabumulih",
        "Kepulauan Bangka Belitung" to "Pangkalpinang",
        "Bengkulu" to "Bengkulu",
        "Lampung" to "Bandar Lampung, Metro",
        "DKI Jakarta" to "Jakarta Barat, Jakarta Pusat, Jakarta Selatan, Jakarta Timur, Jakarta Utara",
        "Jawa Barat" to "Bandung, Banjar, Bekasi, Bogor, Cimahi, Cirebon, Depok, Sukabumi, Tasikmalaya",
        "Banten" to "Cilegon, Serang, Tangerang, Tangerang Selatan",
        "Jawa Tengah" to "Magelang, Pekalongan, Salatiga, Semarang, Surakarta, Tegal",
        "DI Yogyakarta" to "Yogyakarta",
        "Jawa Timur" to "Batu, Blitar, Kediri, Madiun, Malang, Mojokerto, Pasuruan, Probolinggo, Surabaya",
        "Bali" to "Denpasar",
        "Nusa Tenggara Barat" to "Bima, Mataram",
        "Nusa Tenggara Timur" to "Kupang",
        "Kalimantan Barat" to "Pontianak, Singkawang",
        "Kalimantan Tengah" to "Palangka Raya",
        "Kalimantan Selatan" to "Banjarbaru, Banjarmasin",
        "Kalimantan Timur" to "Balikpapan, Bontang, Samarinda",
        "Kalimantan Utara" to "Tarakan",
        "Sulawesi Utara" to "Bitung, Kotamobagu, Manado, Tomohon",
        "Gorontalo" to "Gorontalo",
        "Sulawesi Tengah" to "Palu",
        "Sulawesi Barat" to "Mamuju",
        "Sulawesi Selatan" to "Makassar, Palopo, Parepare",
        "Sulawesi Tenggara" to "Baubau, Kendari",
        "Maluku" to "Ambon, Tual",
        "Maluku Utara" to "Ternate, Tidore Kepulauan",
        "Papua" to "Jayapura",
        "Papua Barat" to "Manokwari",
        "Papua Barat Daya" to "Sorong",
        "Papua Tengah" to "Nabire",
        "Papua Pegunungan" to "Wamena",
        "Papua Selatan" to "Merauke",
    ).map { (province, cities) -> LocationProvinceOption(province, cities.split(", ")) }
}
