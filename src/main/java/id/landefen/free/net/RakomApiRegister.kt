/*
 * Builds a registration body from normalised form input and posts it to REGISTER with postJson. It
 * maps a successful JSON reply into a RegisterResult. Every field is read with an opt getter, so
 * missing keys become empty strings or false. Unlike refresh, none of its errors carries a network
 * flag or status code.
 */
package id.landefen.free.net

import id.landefen.free.data.DeviceInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun RakomApi.register(
        name: String, email: String, password: String,
        countryCode: String, province: String, city: String,
        foreignCityId: Long?, deviceInfo: DeviceInfo?
    ): ApiResult<RegisterResult> = withContext(Dispatchers.IO) {
        val reg = JSONObject().apply {
            put("name", name.trim())
            put("email", email.trim().lowercase())
            put("password", password)
            // " id " becomes "ID", and a blank value falls back to "ID".
            put("country_code", countryCode.trim().uppercase().ifBlank { "ID" })
            put("province_name", province)
            put("city_name", city)
            // A null, zero or negative id leaves the key out entirely.
            if (foreignCityId != null && foreignCityId > 0L) put("foreign_city_id", foreignCityId)
            if (deviceInfo != null) {
                put("android_id", deviceInfo.androidId)
                // The same androidId is sent under both keys.
                put("device_id", deviceInfo.androidId)
                // Brand and model are joined by one space, such as "Acme X1".
                put("device_label", "${deviceInfo.brand} ${deviceInfo.model}")
            }
        }
        when (val res = postJson(ApiConfig.REGISTER, reg)) {
            is RakomApi.RawResponse.Failure -> ApiResult.Error(res.message)
            is RakomApi.RawResponse.Body -> {
                val j = res.json
                if (res.isSuccess && j != null) {
                    ApiResult.Success(
                        RegisterResult(
                            email = j.optString("email"), name = j.optString("name"),
                            isVerified = j.optBoolean("is_verified", false),
                            locationText = j.optString("location_text"),
                            accessToken = j.optString("access_token"),
                            refreshToken = j.optString("refresh_token"),
                            wsToken = j.optString("ws_token"),
                            accessExpiresAt = j.optString("access_expires_at")
                        )
                    )
                } else {
                    // Only the message is kept here, and the status code is dropped.
                    ApiResult.Error(extractError(res.json, res.code))
                }
            }
        }
    }
