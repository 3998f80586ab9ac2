// Stand-in for the app's server (app-server.example): its accounts, sessions, one-time codes, stored
// images and content, kept in memory and seeded from seed.json at start.
package id.landefen.stubs

import java.security.SecureRandom
import java.time.Instant
import org.json.JSONObject

private val random = SecureRandom()

/** [bytes] random bytes as lowercase hex, so 32 bytes give 64 characters. */
fun randomHex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

fun randomDigits(n: Int): String = (1..n).map { random.nextInt(10) }.joinToString("")

fun log(message: String) = println("[stub] $message")

/** True when [iso] is an ISO-8601 instant still in the future. */
fun isFuture(iso: String?): Boolean = runCatching { Instant.parse(iso).isAfter(Instant.now()) }.getOrDefault(false)

class Account(
    val id: Int,
    var name: String,
    var email: String,
    /** Null for an account that has no password. */
    var password: String?,
    var role: String,
    var code: String,
    var verified: Boolean,
    /** The reason an account is banned; null when it is not. */
    var banReason: String? = null,
) {
    var bio = ""
    var avatar = ""
    var dmEnabled = true
    /** Profile location keys (location_mode, city, province, real_* ...), sent as they are. */
    var location = JSONObject()
    var customIdExpireAt: String? = null
    var customIdLifetime = false
    var dmTrialExpireAt: String? = null
    var nameChanges = 0
    var appealStatus = "none"
    /** Features an admin turned off for this account (`user_permissions` sends them as false). */
    val denied = mutableSetOf<String>()

    val isAdmin get() = role == "admin" || role == "admin_global"
    val customIdActive get() = customIdLifetime || isFuture(customIdExpireAt)
    /** Sending direct messages takes an admin, an active custom id or a running DM trial. */
    val dmCanSend get() = isAdmin || customIdActive || isFuture(dmTrialExpireAt)
    val needsLocation get() = location.optString("city").isBlank() && location.optString("location_text").isBlank()
    val locationText get() = location.optString("location_text")
}

/** One signed-in client. [viaDevice] marks a session opened by the device binding of [androidId]. */
class Session(val userId: Int, val androidId: String?, val viaDevice: Boolean) {
    var access = ""
    var refresh = ""
    var ws = ""
    var accessExpires: Instant = Instant.EPOCH

    fun rotate() {
        access = "at_" + randomHex(24)
        refresh = "rt_" + randomHex(32)
        ws = "ws_" + randomHex(24)
        accessExpires = Instant.now().plusSeconds(Store.ACCESS_TTL_SECONDS)
    }
}

class Channel(
    val number: Int,
    var name: String,
    var info: String,
    var mode: String,
    var key: String?,
    var maxUsers: Int,
    var region: String,
    /** Account id to channel role (warga_channel, staff_channel, admin_channel). */
    val members: MutableMap<Int, String>,
) {
    var locked = false
    var lockReason = ""
    var reactions = true
    var privateTalkKey: String? = null
    var keyVersion = 1
    var keyTtlDays = 0
    var bargeMode = "free"
    var bargeSafeMs = 120_000
    var bargeOver = true
    /** The logo's URL path (`/api/channels/logo/...`); empty when it has none. */
    var logo = ""
    /** Account id to the reason it is on the channel's ban list. */
    val bans = mutableMapOf<Int, String>()
    /** The channel's administration log, newest first (`/api/admin/channels/{n}/activity` rows). */
    val activity = mutableListOf<JSONObject>()

    // The radio's state of the channel (see Radio), kept while the server runs.
    val floor = Floor()
    val operators = mutableSetOf<Int>()
    /** The account id of the channel's moderator; 0 when it has none. */
    var moderator = 0
    val silenced = mutableSetOf<Int>()
    /** Accounts blocked from the channel by its moderation. */
    val blocked = mutableSetOf<Int>()
    /** Account id to the time (ms) its reactions stay frozen. */
    val frozen = mutableMapOf<Int, Long>()
    /** The last speakers, newest first, with when they spoke. */
    val lastSpeakers = mutableListOf<Pair<Int, Instant>>()
}

class Otp(val code: String, val email: String, val expiresAt: Long)

class DeviceCode(
    val code: String,
    val token: String,
    val requestId: String,
    val androidId: String,
    val label: String,
    val kind: String,
    val expiresAt: Long,
) {
    var approvedBy: Int? = null
}

class Store(val seed: JSONObject) {
    val accounts = mutableListOf<Account>()
    val channels = mutableListOf<Channel>()
    val sessions = mutableListOf<Session>()
    /** Refresh tokens of sessions ended for good, with the code the refresh call answers. */
    val revoked = mutableMapOf<String, String>()
    /** Android id to the account that device signs in to. */
    val devices = mutableMapOf<String, Int>()
    val otps = mutableMapOf<String, Otp>()
    val deviceCodes = mutableListOf<DeviceCode>()
    /** Stored images by URL path below /api/ ("profile/avatar/x.png", "channels/bg/y.png"). */
    val images = mutableMapOf<String, Pair<String, ByteArray>>()
    val reports = mutableListOf<JSONObject>()
    val appeals = mutableListOf<JSONObject>()
    val seenAnnouncements = mutableSetOf<Pair<Int, Long>>()
    /** The direct-socket listeners GET /api/servers lists (`{t:"TS", o, r, h, p}`); the control channel adds them. */
    val servers = mutableListOf<JSONObject>()
    /** The control channel's clients and rooms; its state per channel is kept in [Channel]. */
    val radio by lazy { Radio(this) }
    val social = Social()

    init {
        seed.getJSONArray("accounts").forEach { a ->
            a as JSONObject
            accounts += Account(
                a.getInt("id"), a.getString("name"), a.getString("email").lowercase(), a.optString("password").ifBlank { null },
                a.optString("role", "user"), a.getString("code"), a.optBoolean("verified"), a.optString("banned").ifBlank { null },
            ).apply {
                location = a.optJSONObject("location") ?: JSONObject()
                customIdExpireAt = a.optString("customIdExpireAt").ifBlank { null }
                customIdLifetime = a.optBoolean("customIdLifetime")
                dmTrialExpireAt = a.optString("dmTrialExpireAt").ifBlank { null }
                a.optJSONArray("denied")?.forEach { denied += it.toString() }
            }
        }
        seed.getJSONArray("channels").forEach { c ->
            c as JSONObject
            val members = mutableMapOf<Int, String>()
            c.optJSONArray("members")?.forEach { m -> m as JSONObject; members[m.getInt("user")] = m.getString("role") }
            channels += Channel(
                c.getInt("number"), c.getString("name"), c.optString("info"), c.optString("mode", "public"),
                c.optString("key").ifBlank { null }, c.optInt("maxUsers", 200), c.optString("region"), members,
            ).apply {
                locked = c.optBoolean("locked")
                lockReason = c.optString("lockReason")
                reactions = c.optBoolean("reactions", true)
            }
        }
    }

    fun channel(number: Int) = channels.find { it.number == number }

    fun account(email: String) = accounts.find { it.email == email.trim().lowercase() }
    fun account(id: Int) = accounts.find { it.id == id }

    fun open(account: Account, androidId: String?, viaDevice: Boolean = false): Session {
        if (!androidId.isNullOrBlank()) devices[androidId] = account.id
        return Session(account.id, androidId?.ifBlank { null }, viaDevice).also { it.rotate(); sessions += it }
    }

    /** The session of a live access token; an expired or replaced one gives null. */
    fun byAccess(token: String) = sessions.find { it.access == token && it.accessExpires.isAfter(Instant.now()) }

    fun end(session: Session, code: String? = null) {
        sessions -= session
        if (code != null) revoked[session.refresh] = code
    }

    /** Makes a 6-digit code for [key], replacing any earlier one, and prints it so a person can type it in. */
    fun makeOtp(key: String, email: String): String {
        val code = randomDigits(6)
        otps[key] = Otp(code, email, System.currentTimeMillis() + OTP_TTL_MS)
        log("OTP $key for $email: $code")
        return code
    }

    fun checkOtp(key: String, code: String): Otp? =
        otps[key]?.takeIf { it.code == code.trim() && it.expiresAt > System.currentTimeMillis() }

    companion object {
        const val ACCESS_TTL_SECONDS = 15 * 60L
        const val OTP_TTL_MS = 10 * 60_000L

        fun fromResource(): Store =
            Store(JSONObject(Store::class.java.getResourceAsStream("/seed.json")!!.bufferedReader().readText()))
    }
}
