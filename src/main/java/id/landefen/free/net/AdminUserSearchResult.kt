/*
 * Immutable value for one user search hit.
 */
package id.landefen.free.net

/**
 * An omitted channelRoles gives an empty list rather than null.
 */
data class AdminUserSearchResult(
    val id: Int,
    val name: String,
    val email: String,
    val code: String,
    val channelRoles: List<UserChannelMembership> = emptyList(),
    val accountRole: String = "user",
    val isVerified: Boolean = false
)
