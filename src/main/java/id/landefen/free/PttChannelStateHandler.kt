package id.landefen.free

import id.landefen.free.data.PttConnectionState
import id.landefen.free.data.UserDataStore
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi
import org.json.JSONObject

/**
 * Dipanggil saat kanal atau status koneksi berubah.
 * Mengosongkan info PTT terakhir, lalu memuatnya ulang dari API saat terhubung.
 */
class PttChannelStateHandler(private val activity: MainActivity) {
    /**
     * Both values arrive together from PttStateObserver, so one handler run always sees a matching
     * channel and connection state.
     */
    suspend operator fun invoke(pair: Pair<Int, PttConnectionState>) {
        val ch = pair.first
        val state = pair.second
        
        // The old speakers are cleared and shown before the check, so a negative channel or a lost
        // connection never shows the previous channel's speakers.
        activity.frontLastPttChannel = ch
        activity.frontLastPttNames = emptyList()
        activity.updateFrontLastPtt()
        
        if (ch >= 0 && state == PttConnectionState.CONNECTED) {
            // Refresh daftar pembicara terakhir dari API (maksimal 3 user_id yang valid)
            val token = UserDataStore(activity).getAccessToken() ?: ""
            val result = RakomApi.lastSpeakers(token, ch)
            if (result is ApiResult.Success) {
                val items = (result.data as JSONObject).optJSONArray("items")
                // Only the first three items are read, and a missing user_id or one that is not
                // positive is dropped, so fewer than three may remain.
                activity.frontLastPttNames = (0 until minOf(items?.length() ?: 0, 3)).mapNotNull { idx ->
                    items?.optJSONObject(idx)?.optInt("user_id")?.takeIf { it > 0 }
                }
                activity.updateFrontLastPtt()
            }
        }
    }
}
