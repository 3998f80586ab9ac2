/*
 * Builds the login JSON body and posts it without an access token through RakomApi.postJson. A
 * transport failure becomes an ApiResult.Error with the failure's message. Any HTTP reply, whether
 * success or not, goes to RakomApi.parseLoginResponse.
 */
package id.landefen.free.net

import id.landefen.free.data.DeviceInfo
import org.json.JSONObject

// ================= LOGIN =================

suspend fun loginRequest(
    email: String,
    password: String,
    deviceInfo: DeviceInfo? = null,
): ApiResult<LoginResult> {
    val body = JSONObject().apply {
        // The email is trimmed and lowercased before sending. The password is sent unchanged.
        put("email", email.trim().lowercase())
        put("password", password)
        if (deviceInfo != null) {
            put("android_id", deviceInfo.androidId)
            // The same androidId is sent under both keys.
            put("device_id", deviceInfo.androidId)
            // Brand and model are joined by one space to form the label.
            put("device_label", "${deviceInfo.brand} ${deviceInfo.model}")
        }
    }
    // Unlike the logout and announcement calls, a Failure here is not flagged network = true.
    return when (val raw = RakomApi.postJson(ApiConfig.LOGIN, body)) {
        is RakomApi.RawResponse.Failure -> ApiResult.Error(raw.message)
        is RakomApi.RawResponse.Body -> RakomApi.parseLoginResponse(raw)
    }
}
