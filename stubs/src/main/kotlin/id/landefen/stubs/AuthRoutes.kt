// Stand-in for the app's server: sign-in without a token (login, register, refresh, logout, email
// checks, password reset, ban appeals, device login and the number-code flow). /api/auth/google is a
// sign-in service here, so it refuses.
package id.landefen.stubs

val emailShape = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

const val MIN_PASSWORD = 6
const val DEVICE_CODE_TTL_S = 300

fun Req.email() = str("email").lowercase()

/** The android_id the client sent (it sends the same value as device_id). */
fun Req.androidId() = str("android_id").ifBlank { str("device_id") }

/** The reply read after login, register, device login and an approved number code. */
fun loginReply(a: Account, s: Session) = obj(
    "ok" to true, "email" to a.email, "name" to a.name, "is_verified" to a.verified,
    "location_text" to a.locationText, "needs_location" to a.needsLocation, "picture" to a.avatar,
    "access_token" to s.access, "refresh_token" to s.refresh, "ws_token" to s.ws,
    "access_expires_at" to s.accessExpires.toString(),
)

/** The account of the email and password sent; wrong ones fail. */
fun Req.credentials(): Account {
    val a = store.account(email()) ?: fail(404, "Email belum terdaftar.", "code" to "EMAIL_NOT_FOUND", "email" to email())
    if (a.password == null || a.password != body.optString("password")) {
        fail(401, "Email atau kata sandi salah.", "code" to "INVALID_CREDENTIALS")
    }
    return a
}

fun blocked(a: Account): Nothing = fail(
    403, "Akun Anda diblokir: ${a.banReason}",
    "code" to "ACCOUNT_BLOCKED", "blocked" to true, "email" to a.email, "appeal_status" to a.appealStatus,
)

fun Req.signIn(a: Account, androidId: String?, viaDevice: Boolean = false) =
    if (a.banReason != null) blocked(a) else reply(200, loginReply(a, store.open(a, androidId, viaDevice)))

/** A number code still waiting, by its 6 digits. */
fun Store.pendingCode(code: String) =
    deviceCodes.find { it.code == code && it.expiresAt > System.currentTimeMillis() }

fun Router.authRoutes() {
    post("/api/login") { r -> r.signIn(r.credentials(), r.androidId()) }

    post("/api/register") { r ->
        val name = r.str("name")
        val email = r.email()
        val password = r.body.optString("password")
        val country = r.str("country_code").uppercase().ifBlank { "ID" }
        val province = r.str("province_name")
        val city = r.str("city_name")
        when {
            name.isEmpty() -> fail(400, "Nama wajib diisi.")
            !emailShape.matches(email) -> fail(400, "Format email tidak valid.")
            password.length < MIN_PASSWORD -> fail(400, "Kata sandi minimal $MIN_PASSWORD karakter.")
            city.isEmpty() || (country == "ID" && province.isEmpty()) -> fail(400, "Pilih provinsi dan kota.")
            r.store.account(email) != null -> fail(409, "Email sudah terdaftar.")
        }
        val id = (r.store.accounts.maxOfOrNull { it.id } ?: 0) + 1
        var code = (100000 + id).toString()
        while (r.store.accounts.any { it.code == code }) code = randomDigits(7)
        val a = Account(id, name, email, password, "user", code, verified = false)
        a.location = obj(
            "location_mode" to "manual", "country" to country, "province" to province, "city" to city,
            "location_text" to listOf(city, province).filter { it.isNotEmpty() }.joinToString(", "),
        )
        r.store.accounts += a
        log("registered ${a.email} as id ${a.id}")
        r.store.makeOtp("verify:${a.id}", a.email)
        r.signIn(a, r.androidId())
    }

    post("/api/refresh") { r ->
        val token = r.str("refresh_token")
        when (r.store.revoked[token]) {
            "POC_UNLINKED" -> fail(401, "Perangkat ini sudah dilepas dari akun.", "code" to "POC_UNLINKED")
            "USER_DELETED" -> fail(401, "Akun sudah dihapus.", "code" to "USER_DELETED")
        }
        val s = r.store.sessions.find { it.refresh == token }
            ?: fail(401, "Sesi tidak valid, silakan masuk ulang.", "code" to "REFRESH_INVALID")
        s.rotate()
        ok("access_token" to s.access, "refresh_token" to s.refresh, "ws_token" to s.ws, "access_expires_at" to s.accessExpires.toString())
    }

    post("/api/logout") { r ->
        r.store.sessions.find { it.refresh == r.str("refresh_token") }?.let { r.store.end(it) }
        ok("ok" to true)
    }

    post("/api/check-email") { r ->
        val a = r.store.account(r.email())
        ok("exists" to (a != null), "hasPassword" to a?.let { it.password != null })
    }

    post("/api/resend-verification") { r ->
        val a = r.credentials()
        if (a.verified) fail(409, "Email sudah terverifikasi.")
        r.store.makeOtp("verify:${a.id}", a.email)
        ok("ok" to true, "email" to a.email)
    }

    post("/api/forgot-password") { r ->
        val a = r.store.account(r.email()) ?: fail(404, "Email belum terdaftar.")
        r.store.makeOtp("reset:${a.id}", a.email)
        ok("ok" to true)
    }

    post("/api/verify-reset-otp") { r ->
        val a = r.store.account(r.email()) ?: fail(404, "Email belum terdaftar.")
        r.store.checkOtp("reset:${a.id}", r.str("otp")) ?: fail(400, "Kode OTP salah atau kedaluwarsa.")
        ok("ok" to true)
    }

    post("/api/reset-password") { r ->
        val a = r.store.account(r.email()) ?: fail(404, "Email belum terdaftar.")
        r.store.checkOtp("reset:${a.id}", r.str("otp")) ?: fail(400, "Kode OTP salah atau kedaluwarsa.")
        val password = r.body.optString("password")
        if (password.length < MIN_PASSWORD) fail(400, "Kata sandi minimal $MIN_PASSWORD karakter.")
        a.password = password
        r.store.otps.remove("reset:${a.id}")
        ok("ok" to true)
    }

    post("/api/ban-appeals") { r ->
        val a = r.credentials()
        val message = r.str("message")
        when {
            a.banReason == null -> fail(400, "Akun Anda tidak diblokir.")
            a.appealStatus == "pending" -> fail(409, "Banding sudah dikirim. Tunggu peninjauan admin.", "appeal_status" to "pending")
            message.isEmpty() -> fail(400, "Tulis alasan banding.")
        }
        a.appealStatus = "pending"
        r.store.appeals += obj("userId" to a.id, "message" to message, "createdAt" to java.time.Instant.now().toString())
        log("ban appeal from ${a.email}: $message")
        ok("ok" to true, "appeal_status" to a.appealStatus)
    }

    post("/api/auth/google") { fail(503, "Login Google tidak tersedia di server ini.") }

    post("/api/device-login") { r ->
        val androidId = r.androidId()
        val a = r.store.devices[androidId]?.let(r.store::account) ?: fail(404, "Perangkat ini belum terhubung ke akun.")
        r.signIn(a, androidId, viaDevice = true)
    }

    post("/api/device-login/lookup") { r ->
        val a = r.store.devices[r.str("android_id")]?.let(r.store::account)
        if (a == null) ok("found" to false) else ok("found" to true, "name" to a.name, "code" to a.code)
    }

    post("/api/device-login/forget") { r ->
        val androidId = r.str("android_id")
        r.store.devices.remove(androidId)
        r.store.sessions.filter { it.viaDevice && it.androidId == androidId }.forEach { r.store.end(it, "POC_UNLINKED") }
        ok("ok" to true)
    }

    post("/api/auth/device-code/create") { r ->
        val androidId = r.androidId()
        if (androidId.isEmpty()) fail(400, "Android ID tidak tersedia.")
        val now = System.currentTimeMillis()
        r.store.deviceCodes.removeAll { it.expiresAt <= now }
        var code = randomDigits(6)
        while (r.store.deviceCodes.any { it.code == code }) code = randomDigits(6)
        val dc = DeviceCode(code, randomHex(32), randomHex(32), androidId, r.str("device_label"), r.str("client_kind"),
            now + DEVICE_CODE_TTL_S * 1000L)
        r.store.deviceCodes += dc
        log("number code $code for ${dc.label.ifEmpty { androidId }}")
        ok("code" to code, "device_token" to dc.token, "expires_in" to DEVICE_CODE_TTL_S, "interval" to 3)
    }

    post("/api/auth/device-code/poll") { r ->
        val dc = r.store.deviceCodes.find { it.token == r.str("device_token") } ?: fail(404, "Kode tidak ditemukan.")
        if (dc.expiresAt <= System.currentTimeMillis()) {
            r.store.deviceCodes -= dc
            fail(410, "Kode kedaluwarsa. Buat kode baru.")
        }
        val a = dc.approvedBy?.let(r.store::account)
        if (a == null) {
            reply(202, obj("status" to "pending"))
        } else {
            r.store.deviceCodes -= dc
            r.signIn(a, dc.androidId, viaDevice = true)
        }
    }

    post("/api/auth/device-code/inspect") { r ->
        r.user
        val dc = r.store.pendingCode(r.str("code")) ?: fail(404, "Kode tidak ditemukan atau kedaluwarsa.")
        if (dc.approvedBy != null) fail(409, "Kode sudah dipakai.")
        ok("request_id" to dc.requestId, "code" to dc.code, "device_label" to dc.label, "client_kind" to dc.kind)
    }

    post("/api/auth/device-code/approve") { r ->
        val u = r.user
        val dc = r.store.pendingCode(r.str("code"))?.takeIf { it.requestId == r.str("request_id") }
            ?: fail(404, "Kode tidak ditemukan atau kedaluwarsa.")
        if (dc.approvedBy != null) fail(409, "Kode sudah dipakai.")
        dc.approvedBy = u.id
        log("number code ${dc.code} approved by ${u.email}")
        ok("ok" to true)
    }

    post("/api/auth/device-code/cancel") { r ->
        r.store.deviceCodes.removeAll { it.token == r.str("device_token") }
        ok("ok" to true)
    }
}
