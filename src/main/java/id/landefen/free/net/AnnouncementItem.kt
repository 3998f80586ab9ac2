/*
 * Carries one announcement's text, category, timestamp, seen flag and display mode, which defaults
 * to "once".
 */
package id.landefen.free.net

data class AnnouncementItem(
    val id: Long,
    val title: String,
    val message: String,
    val category: String,
    val createdAt: String,
    val seen: Boolean,
    val mode: String = "once",
)
