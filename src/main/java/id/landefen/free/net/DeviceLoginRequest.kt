/*
 * Logs in by device, posting the Android ID to the device-login endpoint and passing any body to
 * RakomApi.parseLoginResponse.
 */
package id.landefen.free.net

import id.landefen.free.data.DeviceInfo
import org.json.JSONObject

internal suspend fun deviceLoginRequest(androidId: String, deviceInfo: DeviceInfo?): ApiResult<LoginResult> {
    if (androidId.isBlank()) return ApiResult.Error("Android ID tidak tersedia.")
    val payload = JSONObject().apply {
        put("android_id", androidId)
        // The same ID fills both android_id and device_id; device_label is added only when
        // deviceInfo is non-null.
        put("device_id", androidId)
        deviceInfo?.let { put("device_label", "${it.brand} ${it.model}") }
    }
    return when (val r = RakomApi.postJson(ApiConfig.DEVICE_LOGIN, payload)) {
        is RakomApi.RawResponse.Failure -> ApiResult.Error(r.message, network = true)
        is RakomApi.RawResponse.Body -> RakomApi.parseLoginResponse(r)
    }
}
