package id.landefen.free.net

/** The account this device is bound to, as found by [deviceLoginLookup]. */
data class DeviceLoginCandidate(val name: String, val code: String)
