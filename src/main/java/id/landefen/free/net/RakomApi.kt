/*
 * This is the HTTP layer for the app server's REST API. One shared OkHttpClient is used, and a
 * private send runs every POST on the IO dispatcher and turns the reply into a RawResponse.
 * Callers either post JSON through postJson or postAuthorizedJson and read the RawResponse
 * themselves, or they go through jsonResult. jsonResult folds a reply into ApiResult, using the
 * server's error text or a status text from friendlyHttp. Many members only forward to package
 * functions, with the token first and the arguments reordered. The parsers and the optNullable*
 * extensions turn JSON objects into models, mapping absent, JSON-null or blank fields to null.
 */
package id.landefen.free.net

import id.landefen.free.net.friendInvite as friendInviteBody
import id.landefen.free.net.friendRequests as friendRequestsBody
import id.landefen.free.net.friendStatus as friendStatusBody
import id.landefen.free.net.friendUnfriend as friendUnfriendBody
import id.landefen.free.net.friendsList as friendsListBody
import id.landefen.free.net.getAdminChannel as getAdminChannelBody
import id.landefen.free.net.getPageContent as getPageContentBody
import id.landefen.free.net.lastSpeakers as lastSpeakersBody
import id.landefen.free.net.refresh as refreshBody
import id.landefen.free.net.submitReport as submitReportBody
import id.landefen.free.net.swapChannelRanks as swapChannelRanksBody
import id.landefen.free.net.verifyResetOtp as verifyResetOtpBody
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * REST client of the app server. Most calls live in this package as extensions or top-level
 * bodies; the members here are the shared plumbing and the token-first entries the screens use.
 */
object RakomApi {

    /**
     * Every call here shares this client, so all requests use one OkHttp connection pool and
     * dispatcher. TlsCompat.apply sees the builder before build(). Timeouts are 15 s to connect
     * and 20 s per read.
     */
    val client: OkHttpClient = TlsCompat.apply(
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS),
    ).build()

    /**
     * The media type for every JSON body in this object, and the one the multipart upload does not
     * use.
     */
    val JSON = "application/json; charset=utf-8".toMediaType()

    /** A reply with its status (json is null for a blank or non-object body), or no reply at all. */
    sealed class RawResponse {
        // The status is kept even for errors, so callers can branch on code. json stays null when
        // the text is blank or is not a JSON object, for example an HTML error page or a top-level
        // array.
        data class Body(val code: Int, val json: JSONObject?) : RawResponse() {
            /**
             * Only 200 to 299 count as success. Every other code, including 3xx, goes down the
             * error path.
             */
            val isSuccess: Boolean get() = code in 200..299
        }
        // Produced only when the call throws IOException, so it never has a status. The message is
        // a fixed user-facing text, not the exception's text.
        data class Failure(val message: String) : RawResponse()
    }

    /**
     * Thrown by readDmMediaBodyCapped when a media body goes past MAX_DM_MEDIA_BYTES. It carries
     * no message.
     */
    class DmMediaTooLargeException : Exception()

    /**
     * 12 × 1024 × 1024 = 12,582,912 bytes, the cap on one downloaded DM media body.
     */
    private const val MAX_DM_MEDIA_BYTES = 12 * 1024 * 1024

    /**
     * Unauthenticated JSON POST, used by login and logout. No Authorization header is added.
     */
    suspend fun postJson(url: String, body: JSONObject): RawResponse = send(url, null, body.toString().toRequestBody(JSON))

    /**
     * Same as postJson but with a Bearer header. The token is not checked here, so callers that
     * refuse a blank token check it before calling, as markAnnouncementSeenRequest and dmUpload
     * do.
     */
    suspend fun postAuthorizedJson(url: String, accessToken: String, body: JSONObject): RawResponse =
        send(url, accessToken, body.toString().toRequestBody(JSON))

    /**
     * Runs the blocking execute() on Dispatchers.IO, so the suspend callers may be on the main
     * thread. The body is read fully as text, use closes the response, and the status is kept
     * whatever it is.
     */
    private suspend fun send(url: String, accessToken: String?, body: RequestBody): RawResponse = withContext(Dispatchers.IO) {
        // A null token sends no Authorization header. An empty string would still send the Bearer
        // prefix with nothing after it.
        val request = Request.Builder().url(url).post(body)
            .apply { accessToken?.let { header("Authorization", "Bearer $it") } }
            .build()
        // Only IOException becomes a Failure. A malformed URL already throws from Request.Builder
        // before the try.
        try {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // Blank text gives json = null without a parse attempt, and unparseable text also
                // gives null through runCatching. Callers must therefore handle a 2xx with null
                // json.
                RawResponse.Body(response.code, text.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() })
            }
        } catch (e: IOException) {
            // The exception text is dropped, so every transport error shows this one message.
            RawResponse.Failure("Gagal terhubung ke server. Periksa koneksi internet.")
        }
    }

    /** The server's `error` (or `message`) text, else a text for the status. */
    fun extractError(json: JSONObject?, code: Int): String =
        (json?.optNullableString("error") ?: json?.optNullableString("message")) ?: friendlyHttp(code)

    /**
     * Maps a status to a fixed text. Codes of 0 or below get the same text as a transport Failure.
     * For example, 503 falls in the 500..599 range, while 418 falls to else and gives the text
     * with HTTP 418.
     */
    fun friendlyHttp(code: Int): String = when (code) {
        in Int.MIN_VALUE..0 -> "Gagal terhubung ke server. Periksa koneksi internet."
        400 -> "Permintaan tidak valid."
        401 -> "Sesi habis, silakan masuk ulang."
        403 -> "Akses ditolak."
        404 -> "Data tidak ditemukan."
        409 -> "Data sudah terdaftar."
        413 -> "Ukuran data terlalu besar."
        429 -> "Terlalu banyak permintaan. Coba lagi nanti."
        in 500..599 -> "Server sedang bermasalah. Coba lagi nanti."
        else -> "Terjadi kesalahan (HTTP $code)."
    }

    /** Reply of login, device-login and Google login. */
    fun parseLoginResponse(raw: RawResponse.Body): ApiResult<LoginResult> {
        val j = raw.json
        // A 2xx with no JSON object is treated as an error too. extractError then falls back to
        // friendlyHttp, so an empty 200 gives the else text with HTTP 200.
        if (!raw.isSuccess || j == null) {
            // unverified and blocked are true only when the JSON holds true for them. email,
            // appeal_status and code stay null when they are absent or blank, and the raw status
            // travels along as statusCode.
            return ApiResult.Error(
                extractError(j, raw.code),
                unverified = j?.optBoolean("unverified") == true,
                blocked = j?.optBoolean("blocked") == true,
                email = j?.optNullableString("email"),
                appealStatus = j?.optNullableString("appeal_status"),
                statusCode = raw.code,
                code = j?.optNullableString("code"),
            )
        }
        // On success, missing string keys become empty strings through optString, not null, and
        // the two booleans default to false. For example, a reply without refresh_token gives an
        // empty refreshToken.
        return ApiResult.Success(
            LoginResult(
                email = j.optString("email"),
                name = j.optString("name"),
                isVerified = j.optBoolean("is_verified", false),
                locationText = j.optString("location_text"),
                accessToken = j.optString("access_token"),
                refreshToken = j.optString("refresh_token"),
                wsToken = j.optString("ws_token"),
                accessExpiresAt = j.optString("access_expires_at"),
                avatarPath = j.optString("picture"),
                needsLocation = j.optBoolean("needs_location", false),
            )
        )
    }

    /**
     * Almost every field here is nullable, so absent, JSON-null and blank values stay null. Only
     * needs_location and the name-change fields get defaults: limit 3, unlimited false and
     * remaining -1. real_accuracy and dm_trial_days are read as Long and cut to Int, so a
     * fractional 12.7 becomes 12.
     */
    fun parseServerProfile(j: JSONObject): ServerProfile = ServerProfile(
        email = j.optNullableString("email"),
        name = j.optNullableString("name"),
        bio = j.optNullableString("bio"),
        avatarPath = j.optNullableString("picture"),
        locationText = j.optNullableString("location_text"),
        city = j.optNullableString("city"),
        province = j.optNullableString("province"),
        country = j.optNullableString("country"),
        latitude = j.optNullableDouble("latitude"),
        longitude = j.optNullableDouble("longitude"),
        fullAddress = j.optNullableString("full_address"),
        locationMode = j.optNullableString("location_mode"),
        realLatitude = j.optNullableDouble("real_latitude"),
        realLongitude = j.optNullableDouble("real_longitude"),
        realFullAddress = j.optNullableString("real_full_address"),
        realCity = j.optNullableString("real_city"),
        realProvince = j.optNullableString("real_province"),
        realDistrict = j.optNullableString("real_district"),
        realVillage = j.optNullableString("real_village"),
        realAccuracy = j.optNullableLong("real_accuracy")?.toInt(),
        role = j.optNullableString("role"),
        code = j.optNullableString("code"),
        isVerified = j.optNullableBoolean("is_verified"),
        needsLocation = j.optBoolean("needs_location", false),
        dmEnabled = j.optNullableBoolean("dm_enabled"),
        dmCanSend = j.optNullableBoolean("dm_can_send"),
        dmTrialState = j.optNullableString("dm_trial_state"),
        dmTrialDays = j.optNullableLong("dm_trial_days")?.toInt(),
        dmTrialExpireAt = j.optNullableString("dm_trial_expire_at"),
        customIdActive = j.optNullableBoolean("custom_id_active"),
        customIdExpireAt = j.optNullableString("custom_id_expire_at"),
        customIdLifetime = j.optNullableBoolean("custom_id_lifetime"),
        customIdCanSet = j.optNullableBoolean("custom_id_can_set"),
        nameChangeLimit = j.optInt("name_change_limit", 3),
        nameChangeUnlimited = j.optBoolean("name_change_unlimited", false),
        nameChangeRemaining = j.optInt("name_change_remaining", -1),
    )

    /**
     * A missing items array yields an empty list, and entries that are not objects are skipped by
     * mapNotNull. mode defaults to "once" and seen to false. id becomes 0 when it is missing.
     */
    fun parseAnnouncementItems(j: JSONObject): List<AnnouncementItem> {
        val arr = j.optJSONArray("items") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            AnnouncementItem(
                id = it.optLong("id"),
                title = it.optString("title"),
                message = it.optString("message"),
                category = it.optString("category"),
                createdAt = it.optString("createdAt"),
                seen = it.optBoolean("seen", false),
                mode = it.optString("mode", "once"),
            )
        }
    }

    /**
     * Absent fields get defaults, among them number 0, mode "public", maxStaff 10, talkRole "all",
     * bargeMode "free", bargeSafeMs 120000, and bargeOverDuration and reactionsEnabled true. Only
     * the subscription date and status can be null.
     */
    fun parseAdminChannel(j: JSONObject): AdminChannel = AdminChannel(
        number = j.optInt("number"),
        name = j.optString("name"),
        info = j.optString("info"),
        mode = j.optString("mode", "public"),
        hasKey = j.optBoolean("hasKey", false),
        hasPrivateTalkKey = j.optBoolean("hasPrivateTalkKey", false),
        keyVersion = j.optInt("keyVersion", 0),
        keyTtlDays = j.optInt("keyTtlDays", 0),
        isLocked = j.optBoolean("isLocked", false),
        lockReason = j.optString("lockReason"),
        maxUsers = j.optInt("maxUsers", 0),
        maxStaff = j.optInt("maxStaff", 10),
        region = j.optString("region"),
        logoPath = j.optString("logoPath"),
        onlineCount = j.optInt("onlineCount", 0),
        subscriptionExpireAt = j.optNullableString("subscriptionExpireAt"),
        subscriptionStatus = j.optNullableString("subscriptionStatus"),
        subscriptionLifetime = j.optBoolean("subscriptionLifetime", false),
        talkRole = j.optString("talkRole", "all"),
        bargeMode = j.optString("bargeMode", "free"),
        bargeSafeMs = j.optInt("bargeSafeMs", 120000),
        bargeOverDuration = j.optBoolean("bargeOverDuration", true),
        reactionsEnabled = j.optBoolean("reactionsEnabled", true),
        canEditProfile = j.optBoolean("canEditProfile", false),
        profileIdentityLocked = j.optBoolean("profileIdentityLocked", false),
    )

    /** ISO-8601 time (with or without a fraction of any length) to epoch ms; 0 when it can't be read. */
    fun parseIsoMs(text: String): Long {
        // The fraction is cut or padded to the milliseconds that SSS reads.
        val ms = text.replace(Regex("""\.(\d+)""")) { "." + it.groupValues[1].padEnd(3, '0').take(3) }
        // Patterns are tried in order, fraction first and then none, and the first that parses
        // wins. For example, a fraction .123456 was cut to .123 and .5 padded to .500 above, so
        // both match the first pattern. XXX takes Z or an offset such as +07:00.
        for (pattern in arrayOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX")) {
            // A fresh SimpleDateFormat is made for each attempt, because that class keeps mutable
            // state and is not thread-safe.
            val format = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            // parse throws ParseException when nothing matches, and that is caught here so the
            // next pattern is tried. It also accepts text that carries on after a match.
            runCatching { format.parse(ms) }.getOrNull()?.let { return it.time }
        }
        // 0 means no pattern matched, which includes blank text.
        return 0L
    }

    /**
     * Reads a media response into memory. It fails fast on a declared length over the cap, and
     * otherwise counts bytes as they stream in, so a body of unknown length is still stopped. For
     * example, a 13 MiB chunked body throws once the total passes 12,582,912.
     */
    fun readDmMediaBodyCapped(body: ResponseBody): ByteArray {
        // contentLength() is -1 when the length is unknown. That passes this check and leaves the
        // limit to the loop below.
        if (body.contentLength() > MAX_DM_MEDIA_BYTES) throw DmMediaTooLargeException()
        val out = ByteArrayOutputStream()
        body.byteStream().use { input ->
            val buf = ByteArray(16 * 1024)
            // Reads in 16 KiB chunks until read returns -1 at end of stream.
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                // The check runs after each write, so at most one chunk past the cap is held
                // before the throw. A body of exactly the cap is accepted.
                if (out.size() > MAX_DM_MEDIA_BYTES) throw DmMediaTooLargeException()
            }
        }
        // The stream is already closed by use, and the bytes are returned whole.
        return out.toByteArray()
    }

    // ---- direct messages ----

    suspend fun dmRequests(accessToken: String): ApiResult<JSONObject> = jsonResult(
        getAuthorized("${ApiConfig.BASE_URL}/api/direct-messages/requests", accessToken),
    )

    /**
     * These forwarders take the token first. The package functions they call take the peer id
     * first and the token second, so only the order changes.
     */
    suspend fun dmAcceptRequest(accessToken: String, peerId: Int) = id.landefen.free.net.dmAcceptRequest(peerId, accessToken)
    suspend fun dmRejectRequest(accessToken: String, peerId: Int) = dmRejectRequestBody(peerId, accessToken)
    suspend fun dmBlock(accessToken: String, peerId: Int) = id.landefen.free.net.dmBlock(peerId, accessToken)
    /**
     * Wrapped in withContext(Dispatchers.IO) so the DELETE to the block path runs off the caller's
     * thread.
     */
    suspend fun dmUnblock(accessToken: String, peerId: Int) = withContext(Dispatchers.IO) {
        deleteAuthorizedJsonRequest(accessToken, "${ApiConfig.BASE_URL}/api/direct-messages/$peerId/block")
    }
    suspend fun dmMarkRead(accessToken: String, peerId: Int) = dmMarkReadBody(peerId, accessToken)
    suspend fun dmPresence(accessToken: String, peerId: Int) = dmPresenceBody(peerId, accessToken)
    /**
     * Arguments are reordered, because the body function takes limit before beforeId. A null
     * beforeId with limit 30 asks for the default page.
     */
    suspend fun dmHistory(accessToken: String, peerId: Int, beforeId: Int? = null, limit: Int = 30) =
        dmHistoryBody(accessToken, peerId, limit, beforeId)
    /**
     * The download runs on the IO dispatcher.
     */
    suspend fun dmDownloadMedia(accessToken: String, mediaUrl: String) = withContext(Dispatchers.IO) {
        dmDownloadMediaBody(accessToken, mediaUrl)
    }
    suspend fun dmDeleteAllConversationsForMe(accessToken: String) = id.landefen.free.net.dmDeleteAllConversationsForMe(accessToken)

    /**
     * The reply handling matches markAnnouncementSeenRequest: any 2xx is Success whatever the
     * body, and a transport failure is flagged network. Unlike that call, there is no blank-token
     * check here.
     */
    suspend fun dmDeleteConversationForMe(accessToken: String, peerId: Int): ApiResult<Unit> =
        when (val raw = postAuthorizedJson("${ApiConfig.BASE_URL}/api/direct-messages/$peerId/delete-for-me", accessToken, JSONObject())) {
            is RawResponse.Body -> if (raw.isSuccess) ApiResult.Success(Unit)
                else ApiResult.Error(extractError(raw.json, raw.code), statusCode = raw.code)
            is RawResponse.Failure -> ApiResult.Error(raw.message, network = true)
        }

    /** Reports one message; a blank detail is left out. */
    suspend fun dmReport(accessToken: String, messageId: Int, reason: String, detail: String?): ApiResult<JSONObject> {
        // reason is sent as given. detail is trimmed and only added when it is not blank.
        val payload = JSONObject().put("reason", reason)
        if (!detail.isNullOrBlank()) payload.put("detail", detail.trim())
        return jsonResult(postAuthorizedJson("${ApiConfig.BASE_URL}/api/direct-messages/messages/$messageId/report", accessToken, payload))
    }

    /** Uploads an image for a message to [peerId]; the reply carries `media_id` and `upload_token`. */
    suspend fun dmUploadImage(accessToken: String, peerId: Int, bytes: ByteArray, mime: String) =
        dmUpload(accessToken, peerId, "image", bytes, mime, "image.${mime.substringAfter('/')}", null)

    /** Uploads a voice note; the reply also carries the server's `duration_ms`. */
    suspend fun dmUploadAudio(accessToken: String, peerId: Int, bytes: ByteArray, durationMs: Long) =
        dmUpload(accessToken, peerId, "audio", bytes, "audio/mp4", "voice.m4a", durationMs)

    /**
     * Builds a multipart form with kind and the file part, and for audio also duration_ms. It
     * sends the form through send with the bearer token and reads the reply with jsonResult. The
     * image file name comes from the MIME subtype, so image/jpeg gives image.jpeg.
     */
    private suspend fun dmUpload(
        accessToken: String, peerId: Int, kind: String, bytes: ByteArray, mime: String, fileName: String, durationMs: Long?,
    ): ApiResult<JSONObject> = withContext(Dispatchers.IO) {
        // A blank token returns a 401 before any bytes are sent, with the same text as
        // friendlyHttp(401).
        if (accessToken.isBlank()) return@withContext ApiResult.Error("Sesi habis, silakan masuk ulang.", statusCode = 401)
        // duration_ms is only added when durationMs is non-null, which the shown callers pass only
        // for audio.
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("kind", kind)
            .addFormDataPart("file", fileName, bytes.toRequestBody(mime.toMediaType()))
            .apply { durationMs?.let { addFormDataPart("duration_ms", it.toString()) } }
            .build()
        // Goes straight to send because the body is multipart rather than JSON.
        jsonResult(send("${ApiConfig.BASE_URL}/api/direct-messages/$peerId/media", accessToken, form))
    }

    /**
     * Success needs both a 2xx and a JSON object. A 2xx with a blank or non-object body becomes an
     * Error with the HTTP text for that code, so 204 gives the else text with HTTP 204.
     */
    private fun jsonResult(raw: RawResponse): ApiResult<JSONObject> = when (raw) {
        is RawResponse.Body -> raw.json?.takeIf { raw.isSuccess }?.let { ApiResult.Success(it) }
            ?: ApiResult.Error(extractError(raw.json, raw.code), statusCode = raw.code)
        is RawResponse.Failure -> ApiResult.Error(raw.message, network = true)
    }

    /**
     * Adapts a (status, json) pair to the same rules by wrapping it as a Body.
     */
    private fun jsonResult(reply: Pair<Int, JSONObject?>): ApiResult<JSONObject> = jsonResult(RawResponse.Body(reply.first, reply.second))

    // ---- friends, channels, account ----

    suspend fun friendsList(accessToken: String) = friendsListBody(accessToken)
    suspend fun friendRequests(accessToken: String) = friendRequestsBody(accessToken)
    /**
     * The friend functions take the peer id first, so only the argument order changes here.
     */
    suspend fun friendInvite(accessToken: String, peerId: Int) = friendInviteBody(peerId, accessToken)
    suspend fun friendStatus(accessToken: String, peerId: Int) = friendStatusBody(peerId, accessToken)
    suspend fun friendUnfriend(accessToken: String, peerId: Int) = friendUnfriendBody(peerId, accessToken)
    suspend fun friendCancel(accessToken: String, peerId: Int) = id.landefen.free.net.friendCancel(peerId, accessToken)

    /**
     * The channel number goes before the token in the body call.
     */
    suspend fun lastSpeakers(accessToken: String, channel: Int) = lastSpeakersBody(channel, accessToken)

    /**
     * Forwards to getAdminChannel, so the same request is reachable under both names.
     */
    suspend fun getChannel(accessToken: String, number: Int) = getAdminChannel(accessToken, number)

    /**
     * Each array element becomes a ChannelMemberEntry. role defaults to "warga_channel", and
     * adminRank is null when it is missing or blank.
     */
    suspend fun getChannelRoster(accessToken: String, number: Int) =
        getAuthorizedArray("${ApiConfig.BASE_URL}/api/admin/channels/$number/members", accessToken) {
            ChannelMemberEntry(
                userId = it.optInt("userId"),
                name = it.optString("name"),
                email = it.optString("email"),
                code = it.optString("code"),
                role = it.optString("role", "warga_channel"),
                adminRank = it.optNullableString("adminRank"),
            )
        }

    /**
     * The access token is nullable here, unlike most calls in this object.
     */
    suspend fun refresh(refreshToken: String, accessToken: String?) = refreshBody(refreshToken, accessToken)
    suspend fun verifyResetOtp(email: String, otp: String) = verifyResetOtpBody(email, otp)
    suspend fun getPageContent(key: String) = getPageContentBody(key)
    suspend fun submitReport(accessToken: String, targetId: Int, reason: String, channel: Int, detail: String) =
        submitReportBody(accessToken, targetId, reason, channel, detail)
    suspend fun getProfile(accessToken: String) = id.landefen.free.net.getProfile(accessToken)
    suspend fun getPublicLocationOptions() = id.landefen.free.net.getPublicLocationOptions()
    suspend fun forgotPassword(email: String) = id.landefen.free.net.forgotPassword(email)
    suspend fun resetPassword(email: String, otp: String, newPassword: String) = resetPasswordRequest(email, otp, newPassword)
    /**
     * The body call takes no token and is wrapped in the IO dispatcher.
     */
    suspend fun fetchMenuItemContent(menuId: Long) = withContext(Dispatchers.IO) { id.landefen.free.net.fetchMenuItemContent(menuId) }
    suspend fun sendVerifyLink(accessToken: String, email: String?) = id.landefen.free.net.sendVerifyLink(accessToken, email)
    /**
     * Delegates to markAnnouncementSeenRequest with the token first, so its blank-token 401 check
     * applies.
     */
    suspend fun markAnnouncementSeen(accessToken: String, announcementId: Long) = markAnnouncementSeenRequest(accessToken, announcementId)

    // ---- channel administration ----

    suspend fun getAdminChannel(accessToken: String, number: Int) = getAdminChannelBody(accessToken, number)
    /**
     * The channel number goes before the token in the body call.
     */
    suspend fun swapChannelRanks(accessToken: String, number: Int) = swapChannelRanksBody(number, accessToken)
    suspend fun setAdminChannelLock(accessToken: String, number: Int, locked: Boolean, reason: String, forceMove: Boolean) =
        id.landefen.free.net.setAdminChannelLock(accessToken, number, locked, reason, forceMove)
    suspend fun searchAdminUsers(accessToken: String, query: String, channelNumber: Int?) =
        id.landefen.free.net.searchAdminUsers(accessToken, query, channelNumber)
    /**
     * The delete runs on the IO dispatcher.
     */
    suspend fun deleteAdminChannelLogo(accessToken: String, number: Int) = withContext(Dispatchers.IO) {
        deleteAdminChannelLogoRequest(accessToken, number)
    }
    /**
     * Pages start at 1, with 30 entries each by default.
     */
    suspend fun listChannelActivity(accessToken: String, number: Int, page: Int = 1, pageSize: Int = 30) =
        listChannelActivityRequest(accessToken, number, page, pageSize)
    /**
     * The argument order changes to userId, reason, number and then token.
     */
    suspend fun addChannelBan(accessToken: String, number: Int, userId: Int, reason: String) =
        id.landefen.free.net.addChannelBan(userId, reason, number, accessToken)
    suspend fun addChannelMember(accessToken: String, number: Int, userId: Int, role: String) =
        id.landefen.free.net.addChannelMember(userId, role, number, accessToken)
    /**
     * DELETE on the member path, run on IO. It uses deleteAuthorizedRequest, not the Json variant
     * that dmUnblock uses.
     */
    suspend fun removeChannelMember(accessToken: String, number: Int, userId: Int) = withContext(Dispatchers.IO) {
        deleteAuthorizedRequest(accessToken, "${ApiConfig.BASE_URL}/api/admin/channels/$number/members/$userId")
    }

    /**
     * Every patch call names a sub-resource as its third argument: profile, reactions,
     * private-talk or mode. Each sends a JSON body built here.
     */
    suspend fun updateAdminChannelProfile(accessToken: String, number: Int, name: String, info: String, reactionsEnabled: Boolean) =
        patchAdminChannel(accessToken, number, "profile",
            JSONObject().put("name", name).put("info", info).put("reactionsEnabled", reactionsEnabled))

    /**
     * Sends only the reactions flag, without the profile's name and info.
     */
    suspend fun updateAdminChannelReactions(accessToken: String, number: Int, enabled: Boolean) =
        patchAdminChannel(accessToken, number, "reactions", JSONObject().put("reactionsEnabled", enabled))

    /** Sets the private-talk key, or removes it when [clear] is true. */
    suspend fun updateAdminChannelPrivateTalk(accessToken: String, number: Int, key: String, clear: Boolean) =
        patchAdminChannel(accessToken, number, "private-talk",
            JSONObject().put("privateTalkKey", if (clear) "" else key).put("clearPrivateTalkKey", clear))

    /** A blank [privateKey] keeps the channel's current key. */
    suspend fun updateAdminChannelMode(
        accessToken: String, number: Int, mode: String, maxUsers: Int, privateKey: String, keyTtlDays: Int,
        bargeMode: String, bargeSafeMs: Int, bargeOverDuration: Boolean,
    ) = patchAdminChannel(accessToken, number, "mode", JSONObject().apply {
        // mode, maxUsers and keyTtlDays are always sent.
        put("mode", mode); put("maxUsers", maxUsers); put("keyTtlDays", keyTtlDays)
        // The key field is left out entirely rather than sent empty.
        if (privateKey.isNotBlank()) put("privateKey", privateKey)
        // The barge settings are always sent, so they are written whenever the mode is changed.
        put("bargeMode", bargeMode); put("bargeSafeMs", bargeSafeMs); put("bargeOverDuration", bargeOverDuration)
    })
}

/** A string value, or null when the key is absent, JSON null or blank. */
internal fun JSONObject.optNullableString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

/**
 * Only an absent key or JSON null gives null. A present but non-numeric value gives 0 from
 * optLong.
 */
internal fun JSONObject.optNullableLong(key: String): Long? = if (isNull(key)) null else optLong(key)

/** The int value when it is above 0, else null. */
internal fun JSONObject.optPositiveInt(key: String): Int? = optInt(key, 0).takeIf { it > 0 }

/**
 * The NaN that optDouble returns for a non-numeric value is turned into null.
 */
private fun JSONObject.optNullableDouble(key: String): Double? = if (isNull(key)) null else optDouble(key).takeIf { !it.isNaN() }

/**
 * Only an absent key or JSON null gives null. optBoolean reads true, false and their string forms,
 * and anything else gives false.
 */
private fun JSONObject.optNullableBoolean(key: String): Boolean? = if (isNull(key)) null else optBoolean(key)
