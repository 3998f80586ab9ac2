/*
 * Asks the server to forget a device by its Android ID and maps the raw response to an ApiResult.
 */
package id.landefen.free.net

import org.json.JSONObject

suspend fun forgetDevice(androidId: String): ApiResult<Unit> {
    // A blank ID sends no request and still reports success.
    if (androidId.isBlank()) return ApiResult.Success(Unit)
    val res = RakomApi.postJson(
        ApiConfig.DEVICE_LOGIN_FORGET,
        JSONObject().put("android_id", androidId),
    )
    return when (res) {
        is RakomApi.RawResponse.Body -> if (res.isSuccess) {
            ApiResult.Success(Unit)
        } else {
            // Rejected requests keep their HTTP code, and transport failures are flagged as
            // network errors.
            ApiResult.Error(RakomApi.extractError(res.json, res.code), statusCode = res.code)
        }
        is RakomApi.RawResponse.Failure -> ApiResult.Error(res.message, network = true)
    }
}
