/*
 * Sends a Google ID token plus optional device fields as JSON on the IO dispatcher, then maps a
 * transport failure to ApiResult.Error or passes the body to parseLoginResponse.
 */
package id.landefen.free.net

import id.landefen.free.data.DeviceInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Login Google via POST /api/auth/google  body: { "id_token": ... } plus
 * device fields (android_id, device_id, device_label).
 */
suspend fun RakomApi.googleLogin(
    idToken: String,
    deviceInfo: DeviceInfo?,
): ApiResult<LoginResult> = withContext(Dispatchers.IO) {
    val body = JSONObject().apply {
        put("id_token", idToken)
        // With null deviceInfo only id_token is sent.
        deviceInfo?.let {
            put("android_id", it.androidId)
            // Both fields carry androidId.
            put("device_id", it.androidId)
            put("device_label", "${it.brand} ${it.model}")
        }
    }
    // Failures keep only their message.
    when (val raw = postJson(ApiConfig.GOOGLE_LOGIN, body)) {
        is RakomApi.RawResponse.Failure -> ApiResult.Error(message = raw.message)
        is RakomApi.RawResponse.Body -> parseLoginResponse(raw)
    }
}
