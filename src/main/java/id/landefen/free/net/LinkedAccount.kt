/*
 * Carries one linked account, including a ban flag and matchedBy.
 */
package id.landefen.free.net

data class LinkedAccount(
    val id: Int,
    val name: String,
    val code: String,
    val role: String,
    val isBanned: Boolean,
    val matchedBy: String
)
