/*
 * Every field has a default, so a no-argument call gives an inactive, unsettable status.
 */
package id.landefen.free.data

data class CustomIdStatus(
    val active: Boolean = false,
    val canSet: Boolean = false,
    val code: String = "",
    val expireAt: String? = null,
    val lifetime: Boolean = false
)
