/*
 * Holds a user's identity, device details and location, and derives an uppercase short location
 * label from them.
 */
package id.landefen.free.data

data class UserProfile(
    val name: String,
    val email: String,
    val role: String = "user",
    val bio: String = "",

    val androidId: String,
    val androidVersion: String,
    val brand: String,
    val model: String,

    val latitude: Double,
    val longitude: Double,
    val fullAddress: String,
    val city: String,
    val province: String,
    val country: String,

    val avatarPath: String = ""
) {
    val locationShort: String
        get() = when {
            // Blank means empty or whitespace-only; for example, city Bandung and province Jawa
            // Barat give BANDUNG, JAWA BARAT.
            city.isNotBlank() && province.isNotBlank() -> "${city.uppercase()}, ${province.uppercase()}"
            city.isNotBlank() -> city.uppercase()
            province.isNotBlank() -> province.uppercase()
            // The full address is used only when both city and province are blank.
            fullAddress.isNotBlank() -> fullAddress.uppercase()
            else -> "LOKASI BELUM TERSEDIA"
        }
}
