/*
 * Fetches a direct-message media file as raw bytes using a bearer token. The given address is
 * resolved against the API base, and any URL whose scheme, host or port differs from that base is
 * refused. Validation failures, HTTP errors, empty bodies and caught exceptions all come back as
 * ApiResult.Error instead of being thrown.
 */
package id.landefen.free.net

import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * GET unduh media DM; hanya diizinkan dari skema, host, dan port server API.
 */
internal suspend fun dmDownloadMediaBody(accessToken: String, mediaUrl: String): ApiResult<ByteArray> {
    if (accessToken.isBlank()) {
        return ApiResult.Error("Sesi habis, silakan masuk ulang.", statusCode = 401)
    }
    if (mediaUrl.isBlank()) {
        return ApiResult.Error("Media tidak tersedia.")
    }
    return try {
        val api = ApiConfig.BASE_URL.toHttpUrlOrNull() ?: return ApiResult.Error("Alamat server tidak valid.")
        val url = when {
            // Absolute URLs are parsed as given. Anything else is treated as a path from the base
            // origin's root, so "media/a.jpg" and "/media/a.jpg" resolve to the same URL.
            mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://") -> {
                mediaUrl.toHttpUrlOrNull()
            }
            else -> api.resolve("/" + mediaUrl.trimStart('/'))
        } ?: return ApiResult.Error("Alamat media tidak valid.")
        // The port is compared as well, so the same host on another port is rejected before the
        // Authorization header is ever attached.
        if (url.scheme != api.scheme || url.host != api.host || url.port != api.port) {
            return ApiResult.Error("Alamat media tidak diizinkan.")
        }

        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $accessToken")
            .get()
            .build()

        RakomApi.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                return ApiResult.Error(
                    message = "Media tidak dapat dimuat.",
                    statusCode = response.code,
                )
            }
            val body = response.body ?: return ApiResult.Error("Media kosong.", statusCode = response.code)
            val bytes = RakomApi.readDmMediaBodyCapped(body)
            // A zero-length body is reported the same way as a missing one.
            if (bytes.isEmpty()) return ApiResult.Error("Media kosong.", statusCode = response.code)
            ApiResult.Success(bytes)
        }
    } catch (_: RakomApi.DmMediaTooLargeException) {
        ApiResult.Error("Media terlalu besar.")
    } catch (e: IOException) {
        ApiResult.Error("Gagal memuat media. Periksa koneksi internet.", network = true)
    } catch (_: Exception) {
        ApiResult.Error("Media tidak dapat dimuat.")
    }
}
