// Stand-in for the app's server (app-server.example): channel administration under /api/admin (the channel's
// profile, mode, lock, members, bans, logo and activity) and the user look-ups an admin makes, kept in memory.
// Changes reach the radio's clients as the control channel's own messages.
package id.landefen.stubs

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

private val ROLES = setOf("warga_channel", "staff_channel", "admin_channel")

/** Channel admins: the global admin and the channel's admin_channel members. */
private fun Channel.isAdmin(a: Account) = a.isAdmin || members[a.id] == "admin_channel"

private fun Req.channel(): Channel = params[0].toIntOrNull()?.let(store::channel) ?: fail(404, "Channel tidak ditemukan.")

/** The channel of the path, when the signed-in account is its admin; else 403. */
private fun Req.adminChannel(): Pair<Account, Channel> {
    val a = user
    val ch = channel()
    if (!ch.isAdmin(a)) fail(403, "Anda bukan admin channel ini.")
    return a to ch
}

private fun Req.target(key: String = "userId"): Account =
    (params.getOrNull(1)?.toIntOrNull() ?: body.optInt(key)).let(store::account) ?: fail(404, "Pengguna tidak ditemukan.")

private fun Req.log(ch: Channel, actor: Account, action: String, target: Account? = null, detail: JSONObject? = null) {
    ch.activity.add(0, obj("action" to action, "actorId" to actor.id, "actorName" to actor.name, "targetName" to target?.name,
        "channelNumber" to ch.number, "detail" to detail, "createdAt" to Instant.now().toString()))
}

private fun JSONObject.slice(keys: List<String>) = obj(*keys.map { it to opt(it) }.toTypedArray())

/** The channel in the keys parseAdminChannel reads. */
private fun Req.adminJson(ch: Channel, a: Account) = obj(
    "number" to ch.number, "name" to ch.name, "info" to ch.info, "mode" to ch.mode, "hasKey" to (ch.key != null),
    "hasPrivateTalkKey" to (ch.privateTalkKey != null), "keyVersion" to ch.keyVersion, "keyTtlDays" to ch.keyTtlDays,
    "isLocked" to ch.locked, "lockReason" to ch.lockReason, "maxUsers" to ch.maxUsers, "maxStaff" to MAX_STAFF,
    "region" to ch.region, "logoPath" to ch.logo, "onlineCount" to store.radio.peers.count { it.channel == ch.number },
    "bargeMode" to ch.bargeMode, "bargeSafeMs" to ch.bargeSafeMs, "bargeOverDuration" to ch.bargeOver,
    "reactionsEnabled" to ch.reactions, "canEditProfile" to ch.isAdmin(a),
)

private fun userRow(u: Account, store: Store) = obj(
    "id" to u.id, "name" to u.name, "email" to u.email, "code" to u.code, "role" to u.role, "isVerified" to u.verified,
    "channelRoles" to store.channels.mapNotNull { c -> c.members[u.id]?.let { obj("channelNumber" to c.number, "role" to it, "adminRank" to c.adminRank(u.id)) } },
)

/** "1", "2" ... for the channel's admins in their order; null for other members. */
private fun Channel.adminRank(id: Int) =
    members.filterValues { it == "admin_channel" }.keys.indexOf(id).takeIf { it >= 0 }?.let { "${it + 1}" }

private fun Req.everyone(vararg pairs: Pair<String, Any?>) = store.radio.peers.forEach { it.send(*pairs) }

private fun Req.profileChanged(ch: Channel) =
    everyone("chprofile_updated" to ch.number, "cname" to ch.name, "cinfo" to ch.info, "creactions" to if (ch.reactions) 1 else 0)

private fun Req.search(q: String, limit: Int) = store.accounts.filter {
    q.isEmpty() || it.name.contains(q, true) || it.email.contains(q, true) || it.code.contains(q)
}.take(limit).map { userRow(it, store) }

fun Router.adminRoutes() {
    val base = "/api/admin/channels/{}"
    get(base) { r -> val (a, ch) = r.adminChannel(); reply(200, r.adminJson(ch, a)) }

    patch("$base/profile") { r ->
        val (a, ch) = r.adminChannel()
        val name = r.str("name").ifEmpty { fail(400, "Nama channel wajib diisi.") }
        if (name.length > 40 || r.str("info").length > 200) fail(400, "Nama maksimal 40 dan info maksimal 200 karakter.")
        val before = obj("name" to ch.name, "info" to ch.info, "reactionsEnabled" to ch.reactions)
        ch.name = name
        ch.info = r.str("info")
        ch.reactions = r.body.optBoolean("reactionsEnabled", ch.reactions)
        r.log(ch, a, "channel_profile", detail = obj("fields" to listOf("name", "info", "reactionsEnabled"), "before" to before,
            "after" to r.body.slice(listOf("name", "info", "reactionsEnabled"))))
        r.profileChanged(ch)
        ok("ok" to true)
    }
    patch("$base/reactions") { r ->
        val (a, ch) = r.adminChannel()
        ch.reactions = r.body.optBoolean("reactionsEnabled", ch.reactions)
        r.log(ch, a, "channel_reactions")
        r.profileChanged(ch)
        ok("ok" to true)
    }
    patch("$base/private-talk") { r ->
        val (a, ch) = r.adminChannel()
        val key = r.str("privateTalkKey")
        if (!r.body.optBoolean("clearPrivateTalkKey") && key.length < 4) fail(400, "Kunci bicara privat minimal 4 karakter.")
        ch.privateTalkKey = key.ifEmpty { null }
        r.log(ch, a, "channel_private_talk")
        ok("ok" to true)
    }
    patch("$base/mode") { r ->
        val (a, ch) = r.adminChannel()
        val mode = r.str("mode")
        // A regional channel is one with a region; its mode files it under the app's regional tab.
        if (mode != "public" && mode != "private" && (mode != "regional" || ch.region.isBlank())) fail(400, "Mode channel tidak dikenal.")
        val key = r.str("privateKey").ifEmpty { null }
        if (mode == "private" && key == null && ch.key == null) fail(400, "Kunci channel wajib diisi untuk mode privat.")
        val maxUsers = r.body.optInt("maxUsers", ch.maxUsers)
        if (maxUsers !in 1..1000) fail(400, "Batas pengguna harus 1 sampai 1000.")
        val before = obj("mode" to ch.mode, "maxUsers" to ch.maxUsers)
        ch.mode = mode
        ch.maxUsers = maxUsers
        if (mode != "private") ch.key = null else if (key != null) { ch.key = key; ch.keyVersion++ }
        ch.keyTtlDays = r.body.optInt("keyTtlDays", ch.keyTtlDays)
        ch.bargeMode = r.body.optString("bargeMode", ch.bargeMode)
        ch.bargeSafeMs = r.body.optInt("bargeSafeMs", ch.bargeSafeMs)
        ch.bargeOver = r.body.optBoolean("bargeOverDuration", ch.bargeOver)
        r.log(ch, a, "channel_mode", detail = obj("fields" to listOf("mode", "maxUsers"), "before" to before,
            "after" to obj("mode" to ch.mode, "maxUsers" to ch.maxUsers)))
        r.store.radio.peers.filter { it.channel == ch.number }.forEach {
            it.send("cbarge_mode" to ch.bargeMode, "cbarge_safe_ms" to ch.bargeSafeMs, "cbarge_over" to if (ch.bargeOver) 1 else 0)
        }
        ok("ok" to true)
    }
    post("$base/lock") { r ->
        val (a, ch) = r.adminChannel()
        ch.locked = r.body.optBoolean("locked")
        ch.lockReason = if (ch.locked) r.str("reason") else ""
        r.log(ch, a, if (ch.locked) "channel_lock" else "channel_unlock")
        if (ch.locked) r.everyone("channel_locked" to ch.number, "reason" to ch.lockReason)
        else r.everyone("channel_unlocked" to ch.number)
        val to = r.store.channels.firstOrNull { it !== ch && !it.locked && it.key == null }
        if (ch.locked && r.body.optBoolean("forceMove") && to != null) {
            r.store.radio.peers.filter { it.channel == ch.number && !it.a.isAdmin && it.id !in ch.members }
                .forEach { r.store.radio.forceMove(it, to, "Channel ${ch.number} dikunci. ${ch.lockReason}".trim()) }
        }
        ok("ok" to true)
    }
    post("$base/swap-ranks") { r ->
        val (a, ch) = r.adminChannel()
        val admins = ch.members.filterValues { it == "admin_channel" }.keys.toList()
        if (admins.size < 2) fail(400, "Channel butuh dua admin untuk ditukar.")
        ch.members.remove(admins[0])
        ch.members[admins[0]] = "admin_channel"
        r.log(ch, a, "swap_ranks")
        ok("ok" to true)
    }

    get("$base/members") { r ->
        val (_, ch) = r.adminChannel()
        reply(200, JSONArray(ch.members.mapNotNull { (id, role) ->
            r.store.account(id)?.let { obj("userId" to id, "name" to it.name, "email" to it.email, "code" to it.code, "role" to role, "adminRank" to ch.adminRank(id)) }
        }))
    }
    post("$base/members") { r ->
        val (a, ch) = r.adminChannel()
        val u = r.target()
        val role = r.str("role")
        if (role !in ROLES) fail(400, "Peran tidak dikenal.")
        if (role == "admin_channel" && !a.isAdmin) fail(403, "Hanya admin global yang dapat menambah admin channel.")
        if (role == "staff_channel" && ch.members.count { it.value == role && it.key != u.id } >= MAX_STAFF) fail(400, "Staff channel sudah penuh.")
        if (u.id in ch.bans) fail(400, "Pengguna ada di daftar hitam channel.")
        val from = ch.members[u.id] ?: "user"
        ch.members[u.id] = role
        r.log(ch, a, "member_role", u, obj("fromRole" to from, "toRole" to role, "role" to role))
        ok("ok" to true)
    }
    delete("$base/members/{}") { r ->
        val (a, ch) = r.adminChannel()
        val u = r.target()
        val role = ch.members[u.id] ?: fail(404, "Pengguna bukan anggota channel ini.")
        if (role == "admin_channel" && !a.isAdmin) fail(403, "Hanya admin global yang dapat menghapus admin channel.")
        ch.members -= u.id
        r.log(ch, a, "member_role", u, obj("fromRole" to role, "toRole" to "user"))
        ok("ok" to true)
    }

    get("$base/bans") { r ->
        val (_, ch) = r.adminChannel()
        reply(200, JSONArray(ch.bans.mapNotNull { (id, reason) ->
            r.store.account(id)?.let { obj("userId" to id, "name" to it.name, "email" to it.email, "code" to it.code, "reason" to reason) }
        }))
    }
    post("$base/bans") { r ->
        val (a, ch) = r.adminChannel()
        val u = r.target()
        if (ch.isAdmin(u)) fail(403, "Admin channel tidak dapat dimasukkan ke daftar hitam.")
        ch.bans[u.id] = r.str("reason")
        ch.members -= u.id
        r.log(ch, a, "channel_ban", u, obj("reason" to r.str("reason")))
        val to = r.store.channels.firstOrNull { it !== ch && !it.locked && it.key == null }
        if (to != null) r.store.radio.peers.filter { it.id == u.id && it.channel == ch.number }
            .forEach { r.store.radio.forceMove(it, to, "Anda diblokir dari channel ${ch.number}.") }
        ok("ok" to true)
    }

    post("$base/logo") { r ->
        val (a, ch) = r.adminChannel()
        val (mime, bytes) = r.parts()["file"] ?: fail(400, "Berkas wajib diisi.")
        if (bytes.isEmpty() || bytes.size > LOGO_MAX_BYTES) fail(413, "Ukuran logo maksimal 1 MB.")
        r.store.images.remove(ch.logo.removePrefix("/api/"))
        ch.logo = "/api/channels/logo/c${ch.number}_${System.currentTimeMillis()}.jpg"
        r.store.images[ch.logo.removePrefix("/api/")] = (mime ?: "image/jpeg") to bytes
        r.log(ch, a, "channel_logo")
        r.everyone("chlogo" to ch.logo, "cnum" to ch.number)
        ok("path" to ch.logo)
    }
    delete("$base/logo") { r ->
        val (a, ch) = r.adminChannel()
        if (ch.logo.isEmpty()) fail(404, "Channel belum punya logo.")
        r.store.images.remove(ch.logo.removePrefix("/api/"))
        ch.logo = ""
        r.log(ch, a, "channel_logo_delete")
        r.everyone("chlogo" to "", "cnum" to ch.number)
        ok("ok" to true)
    }

    get("$base/activity") { r ->
        val (_, ch) = r.adminChannel()
        val size = r.query("pageSize").toIntOrNull()?.coerceIn(1, 100) ?: 30
        val page = r.query("page").toIntOrNull()?.coerceAtLeast(1) ?: 1
        ok("rows" to ch.activity.drop((page - 1) * size).take(size), "total" to ch.activity.size)
    }
    get("$base/user-search") { r -> r.adminChannel(); ok("rows" to r.search(r.query("q"), 20)) }
    get("/api/admin/users") { r ->
        if (!r.user.isAdmin) fail(403, "Akses ditolak.")
        ok("rows" to r.search(r.query("q"), r.query("pageSize").toIntOrNull() ?: 20))
    }

    /** Channel admins and the global admin may look at any account's links and activity. */
    val looker = { r: Req -> r.user.also { a -> if (!a.isAdmin && r.store.channels.none { it.members[a.id] == "admin_channel" }) fail(403, "Akses ditolak.") } }
    get("/api/users/{}/linked") { r ->
        looker(r)
        val u = r.target()
        val devices = r.store.devices.filterValues { it == u.id }.keys + r.store.sessions.filter { it.userId == u.id }.mapNotNull { it.androidId }
        val linked = (r.store.devices.filterKeys { it in devices }.values + r.store.sessions.filter { it.androidId in devices }.map { it.userId })
            .toSet() - u.id
        ok("accounts" to linked.mapNotNull(r.store::account).map {
            obj("id" to it.id, "name" to it.name, "code" to it.code, "role" to it.role, "isBanned" to (it.banReason != null), "matchedBy" to "android")
        })
    }
    get("/api/users/{}/activity") { r ->
        looker(r)
        val u = r.target()
        val size = r.query("pageSize").toIntOrNull()?.coerceIn(1, 100) ?: 30
        val page = r.query("page").toIntOrNull()?.coerceAtLeast(1) ?: 1
        val rows = r.store.channels.flatMap { it.activity }.filter { it.optInt("actorId") == u.id }.sortedByDescending { it.optString("createdAt") }
        ok("rows" to rows.drop((page - 1) * size).take(size))
    }
}

const val MAX_STAFF = 10
private const val LOGO_MAX_BYTES = 1024 * 1024
