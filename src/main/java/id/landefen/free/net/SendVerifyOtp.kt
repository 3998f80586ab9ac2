/*
 * Asks the profile service to send a verification OTP for the signed-in account on the IO
 * dispatcher, and maps the reply to an ApiResult. A success holds either "__ALREADY_VERIFIED__" or
 * an email address. Failures keep the HTTP status, or are flagged as network errors when the
 * connection fails.
 */
package id.landefen.free.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun sendVerifyOtp(accessToken: String, email: String?): ApiResult<String> = withContext(Dispatchers.IO) {
    // A blank token ends the call early with a 401 status, before any network use.
    if (accessToken.isBlank()) return@withContext ApiResult.Error("Sesi habis.", statusCode = 401)
    try {
        val payload = JSONObject().apply {
            // The "email" key is left out entirely when no usable address is given.
            if (!email.isNullOrBlank()) put("email", email.trim())
        }
        val request = Request.Builder()
            .url("${ApiConfig.PROFILE}/send-verify-otp")
            .addHeader("Authorization", "Bearer $accessToken")
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val response = RakomApi.client.newCall(request).execute()
        // Unparsable JSON becomes null, so extractError and the success branch must both accept a
        // null object.
        val json = response.body?.string()?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (response.isSuccessful) {
            if (json?.optBoolean("alreadyVerified", false) == true) {
                // Sentinel telling the caller the account is already verified
                ApiResult.Success("__ALREADY_VERIFIED__")
            } else {
                // A reply without "email" falls back to the argument as passed, untrimmed.
                ApiResult.Success(json?.optString("email", email ?: "") ?: "")
            }
        } else {
            ApiResult.Error(RakomApi.extractError(json, response.code), statusCode = response.code)
        }
    } catch (e: IOException) {
        // Only I/O failures become network errors. Parse and other runtime errors propagate.
        ApiResult.Error("Gagal mengirim OTP. Periksa koneksi internet.", network = true)
    }
}
