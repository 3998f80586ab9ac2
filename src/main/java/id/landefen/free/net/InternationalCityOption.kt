/*
 * Holds one selectable city; its string form is only the name.
 */
package id.landefen.free.net

data class InternationalCityOption(
    val id: Long,
    val name: String,
    val admin1Code: String = ""
) {
    override fun toString(): String = name
}
