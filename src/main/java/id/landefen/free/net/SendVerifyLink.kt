/*
 * Asks the profile service to email a verification link for the signed-in account and turns the
 * reply into an ApiResult, working on the IO dispatcher. A success holds either the
 * "__ALREADY_VERIFIED__" marker or the address the server reports. Server errors keep their status
 * code, and connection failures are flagged as network errors.
 */
package id.landefen.free.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun sendVerifyLink(accessToken: String, email: String?): ApiResult<String> = withContext(Dispatchers.IO) {
    // A blank token returns a 401-coded error without making any request.
    if (accessToken.isBlank()) return@withContext ApiResult.Error("Sesi habis.", statusCode = 401)
    try {
        val payload = JSONObject().apply {
            if (!email.isNullOrBlank()) put("email", email.trim())
        }
        val request = Request.Builder()
            .url("${ApiConfig.PROFILE}/send-verify-link")
            .addHeader("Authorization", "Bearer $accessToken")
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val response = RakomApi.client.newCall(request).execute()
        // A missing or unparsable body gives null json instead of throwing, so both branches below
        // still run.
        val json = response.body?.string()?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (response.isSuccessful) {
            if (json?.optBoolean("alreadyVerified", false) == true) {
                // Sentinel telling the caller the account is already verified
                ApiResult.Success("__ALREADY_VERIFIED__")
            } else {
                // If the server omits "email", the caller's untrimmed argument is returned, or ""
                // when that argument was null.
                ApiResult.Success(json?.optString("email", email ?: "") ?: "")
            }
        } else {
            ApiResult.Error(RakomApi.extractError(json, response.code), statusCode = response.code)
        }
    } catch (e: IOException) {
        // Only IOException is caught here. Other exceptions reach the caller.
        ApiResult.Error("Gagal mengirim link verifikasi. Periksa koneksi internet.", network = true)
    }
}
