// Stand-in for the app's server: public content without a token (servers, banners, menus, pages,
// announcements, location and city options) and the avatar and channel-logo images it stored.
package id.landefen.stubs

import org.json.JSONArray
import org.json.JSONObject

fun provinces(store: Store) = store.seed.getJSONArray("provinces").map { p ->
    p as JSONObject
    obj("name" to p.getString("name"), "cities" to p.getJSONArray("cities").map { obj("name" to it) })
}

fun announcements(store: Store) = store.seed.getJSONArray("announcements").map { it as JSONObject }

private fun menus(store: Store) = store.seed.getJSONArray("menus").map { it as JSONObject }

fun Router.publicRoutes() {
    get("/api/servers") { r -> reply(200, JSONArray(r.store.servers)) }

    get("/api/banners") { r -> reply(200, r.store.seed.getJSONObject("banners")) }

    get("/api/app-config") { r ->
        ok("extraMenus" to menus(r.store).map { m -> obj(*listOf("id", "label", "type", "url", "sortOrder").map { it to m.opt(it) }.toTypedArray()) })
    }

    get("/api/app-config/menus/{}/content") { r ->
        val m = menus(r.store).find { it.getLong("id").toString() == r.params[0] } ?: fail(404, "Konten tidak tersedia.")
        ok("label" to m.getString("label"), "content" to m.optString("content"))
    }

    get("/api/pages/{}") { r ->
        val page = r.store.seed.getJSONObject("pages").optJSONObject(r.params[0]) ?: fail(404, "Halaman tidak ditemukan.")
        ok("title" to page.getString("title"), "content" to page.getString("content"))
    }

    get("/api/announcements/public") { r ->
        // The client sends no token here; with one, "seen" tells what that account marked seen.
        val userId = r.session?.userId
        ok("items" to announcements(r.store).map { a ->
            JSONObject(a.toString()).put("seen", userId != null && (userId to a.getLong("id")) in r.store.seenAnnouncements)
        })
    }

    get("/api/public/location-options") { r -> ok("provinces" to provinces(r.store)) }

    get("/api/public/city-options") { r ->
        val country = r.query("country").uppercase()
        val q = r.query("q")
        if (country.length != 2 || q.isEmpty()) fail(400, "Negara dan nama kota wajib diisi.")
        ok("cities" to r.store.seed.getJSONArray("cities").map { it as JSONObject }
            .filter { it.getString("country") == country && it.getString("name").contains(q, ignoreCase = true) }
            .map { obj("id" to it.getLong("id"), "name" to it.getString("name"), "admin1Code" to it.optString("admin1Code")) })
    }

    val stored = { r: Req, folder: String ->
        r.store.images["$folder/${r.params[0]}"]?.let { (mime, bytes) -> image(mime, bytes) } ?: fail(404, "Gambar tidak ditemukan.")
    }
    get("/api/profile/avatar/{}") { r -> stored(r, "profile/avatar") }
    get("/api/channels/bg/{}") { r -> stored(r, "channels/bg") }
    get("/api/channels/logo/{}") { r -> stored(r, "channels/logo") }
}
