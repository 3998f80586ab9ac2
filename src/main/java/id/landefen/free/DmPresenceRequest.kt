package id.landefen.free

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi
import org.json.JSONObject

/**
 * Meminta presence 1-on-1 untuk peer yang sedang dibuka.
 */
internal suspend fun fetchDmPresence(
    key: String,
    peerId: Int,
): ApiResult<JSONObject> {
    // The API result is returned unchanged, and the caller handles failures.
    return RakomApi.dmPresence(key, peerId)
}
