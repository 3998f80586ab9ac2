// Stand-in for the app's server: the signed-in account's profile and settings, the control channel
// token, reports and announcements marked seen. Every route here needs a live bearer token.
package id.landefen.stubs

import java.time.Instant
import java.util.Base64
import org.json.JSONObject

const val NAME_CHANGE_LIMIT = 3
const val AVATAR_MAX_BYTES = 2 * 1024 * 1024

private val dataUri = Regex("^data:(image/(png|jpeg|jpg|webp));base64,(.+)$", RegexOption.DOT_MATCHES_ALL)
private val customIdShape = Regex("^[A-Za-z0-9_]{3,16}$")

/** Location keys as update-location sends them, to the profile keys they are kept under. */
private val manualKeys = mapOf(
    "real_full_address" to "real_full_address", "real_province_name" to "real_province", "real_city_name" to "real_city",
    "real_district_name" to "real_district", "real_village_name" to "real_village", "real_latitude" to "real_latitude",
    "real_longitude" to "real_longitude", "real_accuracy" to "real_accuracy",
)
private val deviceKeys = mapOf(
    "full_address" to "full_address", "district_name" to "real_district", "village_name" to "real_village",
    "latitude" to "latitude", "longitude" to "longitude", "accuracy" to "real_accuracy",
)

fun nameChangesLeft(a: Account) = if (a.isAdmin) -1 else (NAME_CHANGE_LIMIT - a.nameChanges).coerceAtLeast(0)

/** GET /api/profile: the account and its location keys. */
fun profileJson(a: Account): JSONObject = JSONObject(a.location.toString()).apply {
    put("email", a.email); put("name", a.name); put("bio", a.bio); put("picture", a.avatar)
    put("role", a.role); put("code", a.code); put("is_verified", a.verified); put("needs_location", a.needsLocation)
    put("dm_enabled", a.dmEnabled)
    put("dm_can_send", a.dmCanSend)
    a.dmTrialExpireAt?.let { put("dm_trial_state", if (isFuture(it)) "active" else "expired"); put("dm_trial_expire_at", it) }
    put("custom_id_active", a.customIdActive); put("custom_id_lifetime", a.customIdLifetime)
    put("custom_id_can_set", a.customIdActive); a.customIdExpireAt?.let { put("custom_id_expire_at", it) }
    put("name_change_limit", NAME_CHANGE_LIMIT); put("name_change_unlimited", a.isAdmin)
    put("name_change_remaining", nameChangesLeft(a))
}

fun Req.checkPassword(a: Account, key: String) {
    if (a.password == null || a.password != body.optString(key)) fail(400, "Kata sandi salah.")
}

/** An email that is well formed and not another account's. */
fun Req.freeEmail(a: Account, email: String): String {
    if (!emailShape.matches(email)) fail(400, "Format email tidak valid.")
    if (store.account(email)?.let { it !== a } == true) fail(409, "Email sudah dipakai akun lain.")
    return email
}

fun Router.profileRoutes() {
    get("/api/profile") { r -> reply(200, profileJson(r.user)) }

    get("/api/ws-token") { r ->
        r.user
        val s = r.session!!
        s.ws = "ws_" + randomHex(24)
        ok("ws_token" to s.ws)
    }

    post("/api/profile/update-name") { r ->
        val a = r.user
        val name = r.str("name")
        when {
            name.isEmpty() -> fail(400, "Nama tidak boleh kosong.")
            name.length > 32 -> fail(400, "Nama maksimal 32 karakter.")
            name != a.name && nameChangesLeft(a) == 0 -> fail(403, "Batas ganti nama sudah habis.")
        }
        if (name != a.name) { a.name = name; a.nameChanges++ }
        ok("name" to a.name, "name_change_remaining" to nameChangesLeft(a))
    }

    post("/api/profile/update-bio") { r ->
        val a = r.user
        val bio = r.str("bio")
        if (bio.length > 160) fail(400, "Bio maksimal 160 karakter.")
        a.bio = bio
        ok("bio" to a.bio)
    }

    post("/api/profile/upload-avatar") { r ->
        val a = r.user
        val m = dataUri.find(r.body.optString("image")) ?: fail(400, "Format gambar tidak didukung.")
        val bytes = runCatching { Base64.getMimeDecoder().decode(m.groupValues[3]) }.getOrNull()
            ?.takeIf { it.isNotEmpty() } ?: fail(400, "Gambar tidak valid.")
        if (bytes.size > AVATAR_MAX_BYTES) fail(413, "Ukuran gambar maksimal 2 MB.")
        r.store.images.remove("profile/avatar/${a.avatar}")
        a.avatar = "u${a.id}_${System.currentTimeMillis()}.${m.groupValues[2].replace("jpeg", "jpg")}"
        r.store.images["profile/avatar/${a.avatar}"] = m.groupValues[1] to bytes
        ok("picture" to a.avatar)
    }

    post("/api/profile/delete-avatar") { r ->
        val a = r.user
        r.store.images.remove("profile/avatar/${a.avatar}")
        a.avatar = ""
        ok("ok" to true)
    }

    post("/api/profile/update-location") { r ->
        val a = r.user
        val manual = r.str("mode") == "manual"
        val province = r.str("province_name")
        val city = r.str("city_name")
        if (manual && city.isEmpty()) fail(400, "Pilih provinsi dan kota.")
        val text = r.str("text").ifEmpty { listOf(city, province).filter { it.isNotEmpty() }.joinToString(", ") }
        val loc = obj(
            "location_mode" to if (manual) "manual" else "real",
            "province" to province.ifEmpty { null }, "city" to city.ifEmpty { null }, "location_text" to text.ifEmpty { null },
            "country" to if (manual) r.str("country_code").uppercase().ifEmpty { "ID" } else null,
        )
        (if (manual) manualKeys else deviceKeys).forEach { (sent, kept) -> r.body.opt(sent)?.let { loc.put(kept, it) } }
        if (!manual && text.isEmpty() && !loc.has("latitude")) fail(400, "Lokasi belum terbaca.")
        a.location = loc
        ok("ok" to true, "location_text" to a.locationText)
    }

    get("/api/profile/location-options") { r -> r.user; ok("provinces" to provinces(r.store)) }

    put("/api/profile/dm-enabled") { r ->
        val a = r.user
        if (!r.body.has("enabled")) fail(400, "Nilai enabled wajib diisi.")
        a.dmEnabled = r.body.optBoolean("enabled")
        ok("dm_enabled" to a.dmEnabled)
    }

    post("/api/profile/custom-id") { r ->
        val a = r.user
        val id = r.str("custom_id")
        when {
            !a.customIdActive -> fail(403, "ID Khusus belum aktif untuk akun ini.")
            !customIdShape.matches(id) -> fail(400, "ID Khusus 3-16 huruf, angka atau garis bawah.")
            r.store.accounts.any { it !== a && it.code.equals(id, ignoreCase = true) } -> fail(409, "ID Khusus sudah dipakai.")
        }
        a.code = id
        ok("code" to a.code)
    }

    val sendVerify = { r: Req ->
        val a = r.user
        if (a.verified) {
            ok("alreadyVerified" to true, "email" to a.email)
        } else {
            val email = r.freeEmail(a, r.str("email").lowercase().ifEmpty { a.email })
            r.store.makeOtp("verify:${a.id}", email)
            ok("email" to email)
        }
    }
    post("/api/profile/send-verify-link", sendVerify)
    post("/api/profile/send-verify-otp", sendVerify)

    post("/api/profile/verify-email") { r ->
        val a = r.user
        if (a.verified) return@post ok("alreadyVerified" to true, "email" to a.email)
        val otp = r.store.checkOtp("verify:${a.id}", r.str("otp")) ?: fail(400, "Kode OTP salah atau kedaluwarsa.")
        val email = r.str("email").lowercase()
        if (email.isNotEmpty() && email != otp.email) fail(400, "Kode OTP bukan untuk email ini.")
        a.email = r.freeEmail(a, otp.email)
        a.verified = true
        r.store.otps.remove("verify:${a.id}")
        ok("ok" to true, "email" to a.email, "is_verified" to true)
    }

    post("/api/profile/change-password") { r ->
        val a = r.user
        r.checkPassword(a, "old_password")
        val password = r.body.optString("new_password")
        if (password.length < MIN_PASSWORD) fail(400, "Kata sandi minimal $MIN_PASSWORD karakter.")
        a.password = password
        ok("ok" to true)
    }

    post("/api/profile/change-email") { r ->
        val a = r.user
        val email = r.str("new_email").lowercase()
        if (email == a.email) fail(400, "Email baru sama dengan email sekarang.")
        r.store.makeOtp("change:${a.id}", r.freeEmail(a, email))
        ok("ok" to true, "email" to email)
    }

    post("/api/profile/confirm-change-email") { r ->
        val a = r.user
        val otp = r.store.checkOtp("change:${a.id}", r.str("otp")) ?: fail(400, "Kode OTP salah atau kedaluwarsa.")
        a.email = r.freeEmail(a, otp.email)
        a.verified = true
        r.store.otps.remove("change:${a.id}")
        ok("email" to a.email)
    }

    post("/api/profile/delete-account") { r ->
        val a = r.user
        r.checkPassword(a, "password")
        r.store.accounts -= a
        r.store.sessions.filter { it.userId == a.id }.forEach { r.store.end(it, "USER_DELETED") }
        r.store.devices.values.removeAll { it == a.id }
        r.store.channels.forEach { it.members.remove(a.id) }
        r.store.images.remove("profile/avatar/${a.avatar}")
        log("deleted account ${a.email}")
        ok("ok" to true)
    }

    post("/api/reports") { r ->
        val a = r.user
        val target = r.body.optInt("targetId")
        val reason = r.str("reason")
        when {
            r.store.account(target) == null -> fail(404, "Pengguna tidak ditemukan.")
            target == a.id -> fail(400, "Tidak bisa melaporkan diri sendiri.")
            reason.isEmpty() -> fail(400, "Pilih alasan laporan.")
        }
        val report = obj(
            "id" to r.store.reports.size + 1, "reporterId" to a.id, "targetId" to target, "reason" to reason,
            "channel" to r.body.optInt("channel"), "detail" to r.str("detail").ifEmpty { null }, "createdAt" to Instant.now().toString(),
        )
        r.store.reports += report
        log("report $report")
        reply(201, obj("ok" to true, "id" to report.getInt("id")))
    }

    post("/api/announcements/{}/seen") { r ->
        val a = r.user
        val id = r.params[0].toLongOrNull()
        if (announcements(r.store).none { it.getLong("id") == id }) fail(404, "Pengumuman tidak ditemukan.")
        r.store.seenAnnouncements += a.id to id!!
        ok("ok" to true)
    }
}
