/*
 * Builds LocationProvinceOption entries from the server's provinces array. The declared type is
 * ApiResult.Success, so every path, including exceptions and HTTP failures, returns province data
 * and callers never handle an Error.
 */
package id.landefen.free.net

import id.landefen.free.data.IndonesiaLocations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

// Falls back to the bundled province list whenever the server data can't be used.
internal suspend fun getPublicLocationOptions(): ApiResult.Success<List<LocationProvinceOption>> =
    withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("${ApiConfig.BASE_URL}/api/public/location-options?v=20260904.1")
                .get()
                .build()
            RakomApi.client.newCall(req).execute().use { res ->
                val body = res.body?.string().orEmpty()
                val json = body.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
                if (!res.isSuccessful || json == null) {
                    return@withContext ApiResult.Success(IndonesiaLocations.PROVINCES)
                }
                // A missing or non-array provinces key counts as empty, which leads to the
                // fallback below.
                val provinces = json.optJSONArray("provinces") ?: JSONArray()
                val parsed = buildList {
                    for (i in 0 until provinces.length()) {
                        // Rows that are not objects or have a blank name are skipped. A province
                        // with no usable cities is still kept, with an empty list. Example:
                        // [{"name":"A"},{"cities":[]}] yields one option "A" with no cities.
                        val row = provinces.optJSONObject(i) ?: continue
                        val name = row.optString("name")
                        if (name.isBlank()) continue
                        val citiesJson = row.optJSONArray("cities") ?: JSONArray()
                        val cities = buildList {
                            for (j in 0 until citiesJson.length()) {
                                // City entries that are not objects, or whose name is blank, are
                                // dropped without error.
                                val c = citiesJson.optJSONObject(j)?.optString("name").orEmpty()
                                if (c.isNotBlank()) add(c)
                            }
                        }
                        add(LocationProvinceOption(name, cities))
                    }
                }
                // The fallback also applies when the array exists but every row was skipped.
                if (parsed.isEmpty()) {
                    ApiResult.Success(IndonesiaLocations.PROVINCES)
                } else {
                    ApiResult.Success(parsed)
                }
            }
        } catch (_: Exception) {
            ApiResult.Success(IndonesiaLocations.PROVINCES)
        }
    }
