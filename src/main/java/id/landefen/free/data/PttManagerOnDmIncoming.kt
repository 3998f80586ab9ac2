/*
 * Publishes an incoming direct message to the _dmIncoming flow's collectors.
 */
package id.landefen.free.data

internal suspend fun PttManager.emitDmIncoming(incoming: PttManager.DmIncoming) {
    _dmIncoming.emit(incoming)
}
