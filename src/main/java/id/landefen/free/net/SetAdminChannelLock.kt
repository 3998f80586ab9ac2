/*
 * Locks or unlocks an admin channel identified by number through the shared authorized-POST
 * helper, and maps the raw response to ApiResult<Unit>.
 */
package id.landefen.free.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun setAdminChannelLock(
    accessToken: String,
    number: Int,
    locked: Boolean,
    reason: String,
    forceMove: Boolean
): ApiResult<Unit> = withContext(Dispatchers.IO) {
    if (accessToken.isBlank()) return@withContext ApiResult.Error("Sesi habis, silakan masuk ulang.", statusCode = 401)
    val payload = JSONObject().apply {
        put("locked", locked)
        // The reason is sent only when locking with non-blank text, and is cut to 120 characters.
        // Unlocking sends just {"locked":false}.
        if (locked && !reason.isBlank()) put("reason", reason.take(120))
        // forceMove is meaningful only for a lock, so it is left out on unlock.
        if (locked) put("forceMove", forceMove)
    }
    val url = "${ApiConfig.BASE_URL}/api/admin/channels/$number/lock"
    // A transport Failure becomes a network error. A Body is judged by isSuccess, not by whether
    // it parsed.
    when (val raw = RakomApi.postAuthorizedJson(url, accessToken, payload)) {
        is RakomApi.RawResponse.Failure -> ApiResult.Error(raw.message, network = true)
        is RakomApi.RawResponse.Body -> if (raw.isSuccess) {
            ApiResult.Success(Unit)
        } else {
            ApiResult.Error(RakomApi.extractError(raw.json, raw.code), statusCode = raw.code)
        }
    }
}
