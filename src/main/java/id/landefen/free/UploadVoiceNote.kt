/*
 * Reads a recorded voice-note file on the IO dispatcher, uploads its bytes through
 * PttManager.dmApiCall, then sends an audio direct message that references the returned media id
 * and upload token. The chat adapter's pending entry keyed by localId is updated on success, or
 * marked failed with a matching toast at each failing step. A message that is handed off is
 * tracked in pendingSends and given an ack timeout.
 */
package id.landefen.free

import id.landefen.free.data.PttManager
import id.landefen.free.dm.DmLocalMediaCache
import id.landefen.free.dm.DmMediaLoader
import id.landefen.free.net.ApiResult
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Uploads a recorded voice note and queues the resulting audio message to the current peer.
 * The upload-in-flight flag is always cleared afterwards, whatever the outcome.
 */
internal suspend fun DirectChatActivity.runVoiceNoteUpload(
    file: File,
    localId: String,
    durationMs: Long,
    replyTarget: DirectChatActivity.Msg?,
) {
    try {
        val bytes = withContext(Dispatchers.IO) { UploadVoiceNoteBytesLoader(file)() }
        // A null result is treated as an invalid or oversized note, and returning early means no
        // upload is attempted.
        if (bytes == null) {
            file.delete()
            adapter.markFailed(localId, "Pesan suara tidak valid atau terlalu besar.")
            toast("Pesan suara tidak valid atau terlalu besar.")
            return
        }
        val result = PttManager.dmApiCall(UploadVoiceNoteUploader(this, bytes, durationMs)::invoke)
        when (result) {
            is ApiResult.Success -> {
                // optString yields an empty string for a missing key, so absent fields are caught
                // by the blank check below.
                val data = result.data as JSONObject
                val mediaId = data.optString("media_id")
                val uploadToken = data.optString("upload_token")
                if (mediaId.isBlank() || uploadToken.isBlank()) {
                    adapter.markFailed(localId, "Server tidak mengembalikan data pesan suara yang valid.")
                    toast("Server tidak mengembalikan data pesan suara yang valid.")
                } else {
                    // Prefer the server-confirmed duration when it is positive.
                    val actualDuration = data.optLong("duration_ms", durationMs).takeIf { it > 0L } ?: durationMs
                    adapter.updatePendingMedia(localId, mediaId, uploadToken, actualDuration)
                    // The file is registered under the server mediaId before the send is
                    // attempted.
                    DmMediaLoader.putFile(mediaId, file)
                    // Text is empty for an audio message, and the reply id is null when there is
                    // no reply target.
                    if (PttManager.sendDirectMessage(localId, peerId, "", "audio", mediaId, uploadToken, replyTarget?.id)) {
                        pendingSends.add(localId)
                        scheduleAckTimeout(localId)
                    } else {
                        adapter.markFailed(localId, "Tidak terhubung ke server")
                        toast("Tidak terhubung ke server.")
                    }
                    // Trimming runs whether or not the send succeeded.
                    DmLocalMediaCache.trimAsync(cacheDir, listOf(file))
                }
            }
            is ApiResult.Error -> {
                adapter.markFailed(localId, result.message)
                toast(result.message)
            }
        }
    } finally {
        // The flag is reset even after the early return, and applyBanner runs after it so the
        // banner reflects the cleared flag.
        mediaUploadInFlight = false
        applyBanner()
    }
}
