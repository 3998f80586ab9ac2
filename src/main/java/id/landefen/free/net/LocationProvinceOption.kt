/*
 * Pairs a province name with the city names listed under it.
 */
package id.landefen.free.net

data class LocationProvinceOption(
    val name: String,
    val cities: List<String>
)
