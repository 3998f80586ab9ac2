/*
 * Blocks the chat activity's current peer, using a token the caller passes in each time.
 */
package id.landefen.free

import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi

import org.json.JSONObject

class ToggleBlockCall(private val activity: DirectChatActivity) {
    suspend operator fun invoke(token: String): ApiResult<JSONObject> =
        RakomApi.dmBlock(token, activity.peerId)
}
