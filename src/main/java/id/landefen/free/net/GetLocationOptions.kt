/*
 * Loads the province and city hierarchy through a bearer-authenticated GET and turns it into a
 * list of LocationProvinceOption. The body is read once as a string inside use, so the response is
 * closed on every path. A body that is blank or is not valid JSON counts as a failure even when
 * the status is 2xx. Failures carry the response code. Provinces without a name are dropped, and
 * each province keeps only its non-blank city names.
 */
package id.landefen.free.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** Sumber daftar hierarki wilayah: `GET /api/profile/location-options`. */
suspend fun RakomApi.getLocationOptions(accessToken: String): ApiResult<List<LocationProvinceOption>> {
    return withContext(Dispatchers.IO) {
        if (accessToken.isBlank()) return@withContext ApiResult.Error("Sesi habis, silakan masuk ulang.", statusCode = 401)
        try {
            val req = Request.Builder()
                .url("${ApiConfig.PROFILE}/location-options")
                .addHeader("Authorization", "Bearer $accessToken")
                .get()
                .build()
            RakomApi.client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // Both a blank body and a parse failure leave json null, so the check below treats
                // them the same way.
                val json = body.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
                if (!resp.isSuccessful || json == null) {
                    return@withContext ApiResult.Error(RakomApi.extractError(json, resp.code), statusCode = resp.code)
                }
                val provArr = json.optJSONArray("provinces") ?: JSONArray()
                val provinces = buildList {
                    for (i in 0 until provArr.length()) {
                        val p = provArr.optJSONObject(i) ?: continue
                        val name = p.optString("name")
                        // A province is skipped only when its name is blank. A province with no
                        // valid cities is still added, with an empty list.
                        if (name.isBlank()) continue
                        val cityArr = p.optJSONArray("cities") ?: JSONArray()
                        val cities = buildList {
                            for (j in 0 until cityArr.length()) {
                                // A null entry or a missing "name" gives an empty string, which is
                                // then filtered out. For example, cities [{"name":"X"},{}] becomes
                                // ["X"].
                                val c = cityArr.optJSONObject(j)?.optString("name").orEmpty()
                                if (c.isNotBlank()) add(c)
                            }
                        }
                        add(LocationProvinceOption(name, cities))
                    }
                }
                ApiResult.Success(provinces)
            }
        } catch (e: IOException) {
            // Only this path sets network. It covers failures while connecting or while reading
            // the body.
            ApiResult.Error("Gagal memuat daftar lokasi. Periksa koneksi internet.", network = true)
        } catch (e: Exception) {
            ApiResult.Error("Terjadi kesalahan saat memuat daftar lokasi.")
        }
    }
}
