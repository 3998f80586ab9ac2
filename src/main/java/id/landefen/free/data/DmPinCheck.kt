/*
 * Four PIN check outcomes, and only Locked carries data: its remaining seconds.
 */
package id.landefen.free.data

sealed class DmPinCheck {
    data object Success : DmPinCheck()
    data object Incorrect : DmPinCheck()
    data class Locked(val remainingSeconds: Int) : DmPinCheck()
    data object NotConfigured : DmPinCheck()
}
