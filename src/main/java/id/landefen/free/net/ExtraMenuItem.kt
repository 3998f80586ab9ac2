/*
 * Holds one menu entry's id, label, type, URL and sort order.
 */
package id.landefen.free.net

data class ExtraMenuItem(
    val id: Long,
    val label: String,
    val type: String,
    val url: String,
    val sortOrder: Int,
)
