/*
 * Restores the last channel and connects only if the user wants to be active; a failed read or a
 * stored value below 1 becomes -1.
 */
package id.landefen.free.data

suspend fun PttManager.start() {
    val last = try { store.getLastChannel() } catch (ignored: Exception) { -1 }
    val channel = last.takeIf { it >= 1 } ?: -1
    if (!userWantsActive) return
    activeChannel = channel
    // The published channel uses 0 for no channel, so -1 is shown as 0.
    _channel.value = channel.takeIf { it > 0 } ?: 0
    openConnection(channel)
}
