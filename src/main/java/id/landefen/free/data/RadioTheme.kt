package id.landefen.free.data

/**
 * Tema radio: satu tema terang dan lima tema gelap.
 * [wireValue] adalah nilai yang disimpan.
 */
enum class RadioTheme(val wireValue: String, val label: String, val isLight: Boolean = false) {
    LIGHT("light", "Terang", isLight = true),
    VINTAGE("vintage", "Vintage"),
    NAVY("navy", "Biru Dongker"),
    PREMIUM("premium", "Premium"),
    TACTICAL("tactical", "Tactical"),
    CAMO("camo", "Loreng Tentara");

    /**
     * Null, unknown or renamed stored values all map to PREMIUM, so changing a wireValue resets
     * saved themes.
     */
    companion object {
        /** Nilai tersimpan → tema; tidak dikenal → PREMIUM. */
        fun fromWire(value: String?): RadioTheme =
            entries.firstOrNull { it.wireValue == value } ?: PREMIUM
    }
}
