/*
 * Sends recorded audio bytes and their length in milliseconds to the chat activity's current peer
 * through the audio upload call.
 */
package id.landefen.free

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

import org.json.JSONObject

class UploadVoiceNoteUploader(
    private val activity: DirectChatActivity,
    private val bytes: ByteArray,
    private val durationMs: Long
) {
    suspend operator fun invoke(token: String): ApiResult<JSONObject> =
        RakomApi.dmUploadAudio(token, activity.peerId, bytes, durationMs)
}
