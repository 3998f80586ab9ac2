/*
 * Builds one incoming-request list by fetching DM requests and then the friends list, and merges
 * their items into a JSON object with items and request_count. Either fetch may fail on its own.
 * An error is returned only when both fail, and the DM error is preferred. Each merged item is
 * copied, given normalized peer_* fields and marked INCOMING_PENDING.
 */
package id.landefen.free.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Menggabungkan permintaan DM dengan permintaan pertemanan masuk, tanpa peer_id ganda.
 */
suspend fun RakomApi.friendRequests(accessToken: String): ApiResult<JSONObject> = withContext(Dispatchers.IO) {
    val dmResult = dmRequests(accessToken)
    val friendsResult = friendsList(accessToken)
    val dmData = (dmResult as? ApiResult.Success)?.data
    val friendsData = (friendsResult as? ApiResult.Success)?.data
    // Partial failure is tolerated, because a failed source simply contributes no items.
    if (dmData == null && friendsData == null) {
        return@withContext (dmResult as? ApiResult.Error)
            ?: (friendsResult as? ApiResult.Error)
            ?: ApiResult.Error("Gagal memuat permintaan pertemanan.")
    }

    val combined = JSONArray()
    val seenPeerIds = mutableSetOf<Int>()

    fun addRequest(source: JSONObject?, incomingOnly: Boolean) {
        // The source is null when its fetch failed, and a missing items array also adds nothing.
        val items = source?.optJSONArray("items") ?: return
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val status = item.optString("relationship_status").ifBlank { item.optString("status") }.uppercase()
            // DM entries are all taken. Friends-list entries count only when their status is
            // INCOMING_PENDING, read from relationship_status or else status, then uppercased.
            if (incomingOnly && status != "INCOMING_PENDING") continue
            val peerId = item.optInt("peer_id", item.optInt("id", 0))
            // Ids of zero or below are dropped. Set.add returns false for a repeat, so a DM entry,
            // added first, wins over a friends-list entry with the same id.
            if (peerId <= 0 || !seenPeerIds.add(peerId)) continue
            // Copying through toString leaves the source item untouched. The name falls back to
            // name, then "Pengguna". The code falls back to code, then user_code. The avatar falls
            // back to avatar, then avatar_url.
            combined.put(
                JSONObject(item.toString())
                    .put("peer_id", peerId)
                    .put("peer_name", item.optString("peer_name").ifBlank { item.optString("name", "Pengguna") })
                    .put("peer_code", item.optString("peer_code").ifBlank { item.optString("code", item.optString("user_code", "")) })
                    .put("peer_avatar", item.optString("peer_avatar").ifBlank { item.optString("avatar", item.optString("avatar_url", "")) })
                    .put("relationship_status", "INCOMING_PENDING")
            )
        }
    }

    addRequest(dmData, incomingOnly = false)
    addRequest(friendsData, incomingOnly = true)
    ApiResult.Success(
        JSONObject()
            .put("items", combined)
            .put("request_count", combined.length())
    )
}
