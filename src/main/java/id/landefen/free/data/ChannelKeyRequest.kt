package id.landefen.free.data

/** The server asked for the key of a locked channel; the key goes back with the same [uniq]. */
data class ChannelKeyRequest(val channel: Int, val uniq: String, val channelName: String)
