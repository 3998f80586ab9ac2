/*
 * Forwards the token and peer id to RakomApi.dmMarkRead; dmMarkRead reads total_unread and
 * unread_count from the returned JSON.
 */
package id.landefen.free.data

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi
import org.json.JSONObject

internal suspend fun dmMarkReadCall(
    token: String,
    peerId: Int,
): ApiResult<JSONObject> = RakomApi.dmMarkRead(token, peerId)
