/*
 * Uploads JPEG bytes as the logo of the channel with the given number, using an authorized
 * multipart POST, and returns the stored path. A blank token or an empty image is rejected before
 * any request is made. I/O failures get the network flag, and other exceptions give a plain Error.
 */
package id.landefen.free.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun RakomApi.uploadAdminChannelLogo(
    accessToken: String,
    jpegBytes: ByteArray,
    number: Int,
): ApiResult<String> = withContext(Dispatchers.IO) {
        if (accessToken.isBlank()) return@withContext ApiResult.Error("Sesi habis, silakan masuk ulang.", statusCode = 401)
        // An empty array returns an Error with no status code, and no request is sent.
        if (jpegBytes.isEmpty()) return@withContext ApiResult.Error("Gambar tidak valid.")
        try {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "logo.jpg", jpegBytes.toRequestBody("image/jpeg".toMediaType()))
                .build()
            val request = Request.Builder()
                .url("${ApiConfig.BASE_URL}/api/admin/channels/$number/logo")
                .addHeader("Authorization", "Bearer $accessToken").post(body).build()
            client.newCall(request).execute().use { res ->
                val json = res.body?.string().orEmpty().let { if (it.isBlank()) null else runCatching { JSONObject(it) }.getOrNull() }
                // Success needs both a 2xx status and a JSON body that parses; a 2xx reply with a
                // blank or non-JSON body becomes an Error, and a missing path key gives an empty
                // string.
                if (res.isSuccessful && json != null) ApiResult.Success(json.optString("path"))
                else ApiResult.Error(extractError(json, res.code), statusCode = res.code)
            }
        } catch (_: IOException) { ApiResult.Error("Gagal upload logo. Periksa koneksi internet.", network = true)
        } catch (_: Exception) { ApiResult.Error("Terjadi kesalahan saat upload logo.") }
    }
