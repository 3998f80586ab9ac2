/*
 * Looks up cities of a non-Indonesian country by name and returns the valid rows as
 * InternationalCityOption values. Invalid input short-circuits to an empty success, so no request
 * is made. The request goes through RakomApi's shared client with no authorization header, and the
 * body is parsed here.
 */
package id.landefen.free.net

import java.io.IOException
import java.util.Locale

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun searchInternationalCities(
    countryCode: String,
    query: String
): ApiResult<List<InternationalCityOption>> {
    // Locale.ROOT keeps uppercasing independent of the device language, so 'id' always becomes
    // 'ID' for the check below.
    val iso2 = countryCode.trim().uppercase(Locale.ROOT)
    val cleanQuery = query.trim()
    // Only non-Indonesian two-letter country codes with a non-blank query are looked up.
    if (iso2.length != 2 || iso2 == "ID" || cleanQuery.isBlank()) {
        return ApiResult.Success(emptyList())
    }

    return try {
        // The HttpUrl builder percent-encodes the query parameters; if the configured address
        // cannot be parsed, the function returns an error without sending anything.
        val url = ApiConfig.INTERNATIONAL_CITIES
            .toHttpUrlOrNull()
            ?.newBuilder()
            ?.addQueryParameter("country", iso2)
            ?.addQueryParameter("q", cleanQuery)
            ?.build()
            ?: return ApiResult.Error("Alamat layanan kota tidak valid.")

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        RakomApi.client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty().takeIf { it.isNotBlank() }?.let {
                runCatching { JSONObject(it) }.getOrNull()
            }
            // A 2xx reply whose body is not JSON is still an error, carrying the HTTP status.
            if (!response.isSuccessful || body == null) {
                return ApiResult.Error(RakomApi.extractError(body, response.code), statusCode = response.code)
            }
            val rows = body.optJSONArray("cities") ?: JSONArray()
            val cities = buildList {
                for (index in 0 until rows.length()) {
                    val row = rows.optJSONObject(index) ?: continue
                    val geonameId = row.optLong("id")
                    val name = row.optString("name").trim()
                    // optLong yields 0 for a missing id, so rows with no positive id or no name
                    // are dropped.
                    if (geonameId <= 0 || name.isBlank()) continue
                    add(
                        InternationalCityOption(
                            id = geonameId,
                            name = name,
                            admin1Code = row.optString("admin1Code")
                        )
                    )
                }
            }
            ApiResult.Success(cities)
        }
    } catch (_: IOException) {
        ApiResult.Error("Gagal memuat daftar kota. Periksa koneksi internet.", network = true)
    } catch (_: Exception) {
        ApiResult.Error("Gagal memuat daftar kota.")
    }
}
