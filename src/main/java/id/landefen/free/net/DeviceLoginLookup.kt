package id.landefen.free.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Mengecek apakah Android ID perangkat terikat ke account.
 *
 * Endpoint: POST `/api/device-login/lookup`, body `{"android_id": "..."}`.
 * Response: `{ "found": true, "name": "...", "code": "..." }`.
 *
 * Kalau androidId kosong, perangkat tidak ditemukan, atau response tidak sukses,
 * helper return [ApiResult.Success] dgn `value == null`. [ApiResult.Error] hanya
 * untuk network failure.
 */
suspend fun deviceLoginLookup(androidId: String): ApiResult<DeviceLoginCandidate?> = withContext(Dispatchers.IO) {
    if (androidId.isBlank()) {
        // Tidak ada Android ID untuk dicari — return sukses null supaya UI tidak blocking.
        return@withContext ApiResult.Success(null)
    }
    val body = JSONObject().put("android_id", androidId)
    when (val raw = RakomApi.postJson(ApiConfig.DEVICE_LOGIN_LOOKUP, body)) {
        is RakomApi.RawResponse.Failure ->
            ApiResult.Error(raw.message, network = true)
        is RakomApi.RawResponse.Body -> {
            val json = raw.json
            // Any non-success status, unparsable body, or missing or false "found" collapses to
            // Success(null), so a server error looks the same as "not found".
            if (!raw.isSuccess || json == null || !json.optBoolean("found", false)) {
                ApiResult.Success(null)
            } else {
                // Missing name or code become empty strings, so a found candidate can still carry
                // blank fields.
                ApiResult.Success(
                    DeviceLoginCandidate(
                        name = json.optString("name", ""),
                        code = json.optString("code", ""),
                    )
                )
            }
        }
    }
}
