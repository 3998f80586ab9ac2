/*
 * Holds a dialog's id, title and message, with a category that defaults to announcement.
 */
package id.landefen.free.data

data class AnnouncementDialog(
    val id: Long,
    val title: String,
    val message: String,
    val category: String = "announcement",
)
