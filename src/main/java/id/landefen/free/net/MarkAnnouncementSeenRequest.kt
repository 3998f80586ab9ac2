/*
 * Marks one announcement as seen by posting an empty authorized JSON body to a path built from its
 * id. The reply becomes Success, or an Error that carries the status or the network flag.
 */
package id.landefen.free.net

import org.json.JSONObject

/** Menandai pengumuman sebagai sudah dilihat. */
suspend fun markAnnouncementSeenRequest(token: String, announcementId: Long): ApiResult<Unit> {
    // A blank token returns a 401 without contacting the server.
    if (token.isBlank()) {
        // This text matches friendlyHttp(401), so callers see the same message as for a real 401
        // from the server.
        return ApiResult.Error("Sesi habis, silakan masuk ulang.", statusCode = 401)
    }
    // The body is an empty JSON object. A transport failure is flagged network = true.
    return when (val raw = RakomApi.postAuthorizedJson(
        "${ApiConfig.BASE_URL}/api/announcements/$announcementId/seen",
        token,
        JSONObject(),
    )) {
        is RakomApi.RawResponse.Failure -> ApiResult.Error(raw.message, network = true)
        is RakomApi.RawResponse.Body ->
            if (raw.isSuccess) ApiResult.Success(Unit)
            else ApiResult.Error(RakomApi.extractError(raw.json, raw.code), statusCode = raw.code)
    }
}
