package id.landefen.free.data

/**
 * One entry of the server's channel list (`channels_list` items), in the order PttClient builds
 * it. [ld] and [mb] are passed on as the server sends them.
 */
data class ChannelInfo(
    val number: Int,
    val name: String,
    val info: String,
    val mode: String,
    val isLocked: Boolean,
    val maxUsers: Int,
    val onlineCount: Int,
    val ld: Boolean,
    val logoPath: String,
    val mb: Boolean,
    val hasKey: Boolean,
    val region: String,
)
