/*
 * Reports a user for the current channel, retrying once with a renewed access token after a 401,
 * and shows the outcome as a toast.
 */
package id.landefen.free.data

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

suspend fun PttManager.reportUser(
    targetId: Int,
    reason: String,
    detail: String,
) {
    val cid = PttManager._channel.value
    var token = PttManager.store.getAccessToken().orEmpty()
    var result = RakomApi.submitReport(token, targetId, reason, cid, detail)
    if (result is ApiResult.Error && result.statusCode == 401) {
        // Any token result other than Token keeps the first 401 error, whose message becomes the
        // toast.
        when (PttManager.obtainFreshWsToken()) {
            is PttManager.TokenResult.Token -> {
                token = PttManager.store.getAccessToken().orEmpty()
                result = RakomApi.submitReport(token, targetId, reason, cid, detail)
            }
            else -> Unit
        }
    }
    PttManager._toast.value =
        when (result) {
            is ApiResult.Success -> "Laporan terkirim, terima kasih"
            is ApiResult.Error -> result.message
        }
}
