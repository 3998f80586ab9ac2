/*
 * Checks an email OTP against the protected verify-email endpoint, building and running the OkHttp
 * call directly on the IO dispatcher. A blank token returns a 401 error before any request, and an
 * IOException becomes a network error.
 */
package id.landefen.free.net

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * POST /api/profile/verify-email — validasi OTP.
 * Membutuhkan access token (endpoint dilindungi).
 */
internal suspend fun RakomApi.verifyEmail(
    accessToken: String,
    otp: String,
    email: String?
): ApiResult<Unit> = withContext(Dispatchers.IO) {
    if (accessToken.isBlank()) {
        return@withContext ApiResult.Error("Sesi habis.", statusCode = 401)
    }
    try {
        val body = JSONObject().put("otp", otp.trim()).apply {
            // The trimmed email is added only when a non-blank one is given; otherwise the body
            // carries just the OTP.
            if (!email.isNullOrBlank()) put("email", email.trim())
        }
        val request = Request.Builder()
            .url("${ApiConfig.PROFILE}/verify-email")
            .addHeader("Authorization", "Bearer $accessToken")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val response = client.newCall(request).execute()
        // A body that is not valid JSON becomes null here, so extractError still gets the status
        // code to work from.
        val json = response.body?.string()?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (response.isSuccessful) ApiResult.Success(Unit)
        else ApiResult.Error(extractError(json, response.code), statusCode = response.code)
    } catch (_: IOException) {
        ApiResult.Error("Gagal verifikasi. Periksa koneksi internet.", network = true)
    }
}
