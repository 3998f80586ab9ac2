/*
 * Name-change quota value whose defaults are limit 3, not unlimited, and remaining -1.
 */
package id.landefen.free.data

data class NameChangeStatus(
    val limit: Int = 3,
    val unlimited: Boolean = false,
    val remaining: Int = -1,
)
