/*
 * Saves the user's location with a JSON POST to the profile update-location endpoint, on the IO
 * dispatcher, and maps the reply to ApiResult<Unit>. The mode picks the key set: "manual" sends
 * real_-prefixed keys and any other mode sends plain ones. Blank strings, null or 0.0 coordinates
 * and non-positive accuracy are left out.
 */
package id.landefen.free.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun RakomApi.updateLocation(
    accessToken: String,
    mode: String,
    countryCode: String,
    provinceName: String,
    cityName: String,
    foreignCityId: Long?,
    fullAddress: String,
    realProvinceName: String,
    realCityName: String,
    districtName: String,
    villageName: String,
    latitude: Double?,
    longitude: Double?,
    accuracy: Int?,
    text: String,
): ApiResult<Unit> = withContext(Dispatchers.IO) {
        // A blank token returns a 401 Error with no network call, so callers can treat it like a
        // server rejection of the session.
        if (accessToken.isBlank()) return@withContext ApiResult.Error("Sesi habis, silakan masuk ulang.", statusCode = 401)

        val payload = JSONObject().apply {
            put("mode", mode)
            // In manual mode province_name and city_name are always sent, even when blank, and
            // every other field is optional; the real_ keys describe the actual place alongside
            // the chosen one.
            if (mode == "manual") {
                if (countryCode.isNotBlank()) put("country_code", countryCode)
                put("province_name", provinceName)
                put("city_name", cityName)
                // The id is sent only when it is positive, so null, 0 and -1 all leave out
                // foreign_city_id.
                if (foreignCityId != null && foreignCityId > 0) put("foreign_city_id", foreignCityId)
                if (fullAddress.isNotBlank()) put("real_full_address", fullAddress)
                if (realProvinceName.isNotBlank()) put("real_province_name", realProvinceName)
                if (realCityName.isNotBlank()) put("real_city_name", realCityName)
                if (districtName.isNotBlank()) put("real_district_name", districtName)
                if (villageName.isNotBlank()) put("real_village_name", villageName)
                // Exactly 0.0 counts as no fix: latitude 0.0 with longitude 106.8 sends only
                // real_longitude.
                if (latitude != null && latitude != 0.0) put("real_latitude", latitude)
                if (longitude != null && longitude != 0.0) put("real_longitude", longitude)
                if (accuracy != null && accuracy > 0) put("real_accuracy", accuracy)
            } else {
                // Other modes ignore countryCode and foreignCityId and make every key optional;
                // text is sent only in this branch.
                if (provinceName.isNotBlank()) put("province_name", provinceName)
                if (cityName.isNotBlank()) put("city_name", cityName)
                if (text.isNotBlank()) put("text", text)
                if (fullAddress.isNotBlank()) put("full_address", fullAddress)
                if (districtName.isNotBlank()) put("district_name", districtName)
                if (villageName.isNotBlank()) put("village_name", villageName)
                if (latitude != null && latitude != 0.0) put("latitude", latitude)
                if (longitude != null && longitude != 0.0) put("longitude", longitude)
                if (accuracy != null && accuracy > 0) put("accuracy", accuracy)
            }
        }

        val request = Request.Builder()
            .url("${ApiConfig.PROFILE}/update-location")
            .addHeader("Authorization", "Bearer $accessToken")
            .post(payload.toString().toRequestBody(JSON))
            .build()

        try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty().ifBlank { null }
                val json = body?.let { runCatching { JSONObject(it) }.getOrNull() }
                // Any 2xx status counts as saved, whatever the body holds.
                if (response.isSuccessful) {
                    ApiResult.Success(Unit)
                } else {
                    ApiResult.Error(
                        extractError(json, response.code),
                        statusCode = response.code,
                    )
                }
            }
        } catch (_: IOException) {
            // IOException is caught before Exception, so network is set only for I/O
            // failures.
            ApiResult.Error("Gagal simpan lokasi. Periksa koneksi internet.", network = true)
        } catch (_: Exception) {
            // Other exceptions thrown during the call or while handling the response give an Error
            // without the network flag.
            ApiResult.Error("Terjadi kesalahan saat menyimpan lokasi.")
        }
    }
