/*
 * Holds one member's profile, presence and permission flags, and device status in one immutable
 * value, with equality and copy from the data class.
 */
package id.landefen.free.data

/**
 * Only id, name, code, info, location, isVerified and avatarPath must be given. batteryPercent
 * defaults to -1, and both role strings default to "user".
 */
data class ChannelMember(
    val id: Int,
    val name: String,
    val code: String,
    val info: String,
    val location: String,
    val isVerified: Boolean,
    val dmEnabled: Boolean = true,
    val avatarPath: String,
    val latencyMs: Int = 0,
    val isSilent: Boolean = false,
    val isPrivateConversation: Boolean = false,
    val isOperator: Boolean = false,
    val isModerator: Boolean = false,
    val isSilenced: Boolean = false,
    val accountRole: String = "user",
    val channelRole: String = "user",
    val adminRank: String? = null,
    val appVersion: String = "",
    val connectionRoute: String = "",
    val batteryPercent: Int = -1,
    val batteryCharging: Boolean = false,
    val networkType: String = ""
)
