/*
 * Fetches the app's extra menu entries from the config endpoint and turns the extraMenus array
 * into an AppMenuConfig. Any thrown failure gives a no-argument AppMenuConfig instead.
 */
package id.landefen.free.net

import okhttp3.Request
import org.json.JSONObject

suspend fun fetchAppMenuConfig(): AppMenuConfig {
    return try {
        val req = Request.Builder()
            .url(ApiConfig.APP_CONFIG)
            .get()
            .build()
        RakomApi.client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A body that is not a JSON object becomes null here, so the result is an empty item
            // list rather than an exception.
            val json = runCatching { JSONObject(text) }.getOrNull()
            val arr = json?.optJSONArray("extraMenus")
            val items = buildList {
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        // Entries that are not objects are skipped. Missing fields take the
                        // defaults below, so an entry without type becomes external and one
                        // without id gets 0.
                        val o = arr.optJSONObject(i) ?: continue
                        add(ExtraMenuItem(
                            id = o.optLong("id"),
                            label = o.optString("label", ""),
                            type = o.optString("type", "external"),
                            url = o.optString("url", ""),
                            sortOrder = o.optInt("sortOrder", 0),
                        ))
                    }
                }
            }
            AppMenuConfig(items)
        }
    } catch (_: Exception) {
        AppMenuConfig()
    }
}
