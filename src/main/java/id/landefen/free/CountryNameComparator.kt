package id.landefen.free

import java.util.Locale

/**
 * Register dialog Comparator: compareBy localized country name (Indonesia)
 * dari country code (2-letter ISO).
 */
class CountryNameComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val nameA = Locale("", a).getDisplayCountry(Locale("id", "ID"))
        val nameB = Locale("", b).getDisplayCountry(Locale("id", "ID"))
        // Uses plain String ordering of the Indonesian names, not locale-aware collation.
        return compareValues(nameA, nameB)
    }
}
