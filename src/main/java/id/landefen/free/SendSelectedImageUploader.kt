/*
 * Uploads image bytes loaded earlier, labelled with the prepared image's MIME type, to the chat
 * activity's current peer.
 */
package id.landefen.free

import id.landefen.free.dm.DmImageProcessor
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

import org.json.JSONObject

class SendSelectedImageUploader(
    private val activity: DirectChatActivity,
    private val bytes: ByteArray,
    private val prepared: DmImageProcessor.PreparedImage
) {
    /**
     * peerId is read each time this is invoked, not when the uploader is built.
     */
    suspend operator fun invoke(token: String): ApiResult<JSONObject> =
        RakomApi.dmUploadImage(token, activity.peerId, bytes, prepared.mime)
}
