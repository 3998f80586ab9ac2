/*
 * Holds create's code, device token, expiry and poll interval.
 */
package id.landefen.free.net

data class DeviceCodeChallenge(
    val code: String,
    val deviceToken: String,
    val expiresIn: Int,
    val interval: Int,
)
