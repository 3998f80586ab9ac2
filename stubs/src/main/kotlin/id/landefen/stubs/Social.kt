// Stand-in for the app's server: friends and direct messages (REST under /api/friends and
// /api/direct-messages, media at /api/dm-media, and the control channel's dm_send and dm_typing), kept in memory.
package id.landefen.stubs

import java.time.Instant

class Dm(val id: Int, val from: Int, val to: Int, val body: String, val type: String, val media: DmMedia?, val replyTo: Dm?) {
    val at: Instant = Instant.now()
    var read = false
    /** Accounts that deleted this message for themselves. */
    val deletedFor = mutableSetOf<Int>()
}

class DmMedia(val id: String, val owner: Int, val peer: Int, val mime: String, val bytes: ByteArray, val durationMs: Long?) {
    val token = randomHex(16)
}

class Social {
    /** Friend invites, from to to; a pair standing both ways is a friendship. */
    val invites = mutableSetOf<Pair<Int, Int>>()
    /** Blocks, by to whom. */
    val blocks = mutableSetOf<Pair<Int, Int>>()
    /** Message requests the recipient accepted or rejected, (recipient, sender) to accepted. */
    val requests = mutableMapOf<Pair<Int, Int>, Boolean>()
    val messages = mutableListOf<Dm>()
    val media = mutableMapOf<String, DmMedia>()
    /** Account to peer to the last message id it hid; the conversation is listed again after a newer one. */
    val hidden = mutableMapOf<Int, MutableMap<Int, Int>>()

    fun friends(a: Int, b: Int) = (a to b) in invites && (b to a) in invites

    fun status(me: Int, peer: Int) = when {
        (me to peer) in blocks -> "BLOCKED_BY_ME"
        (peer to me) in blocks -> "BLOCKED_BY_PEER"
        friends(me, peer) -> "FRIENDS"
        (me to peer) in invites -> "OUTGOING_PENDING"
        (peer to me) in invites -> "INCOMING_PENDING"
        else -> "NONE"
    }

    /** True while [from]'s messages to [to] wait for [to] to accept them. */
    fun pending(from: Int, to: Int) = !friends(from, to) && requests[to to from] != true && requests[from to to] != true &&
        messages.none { it.from == to && it.to == from }

    fun between(me: Int, peer: Int) = messages.filter {
        ((it.from == me && it.to == peer) || (it.from == peer && it.to == me)) && me !in it.deletedFor
    }

    fun unread(me: Int, peer: Int? = null) = messages.count { it.to == me && !it.read && (peer == null || it.from == peer) && me !in it.deletedFor }

    /** [me]'s unread counts as `dm_unread_by_peer` carries them: `[{peer, count}]`. */
    fun unreadByPeer(me: Int) = messages.filter { it.to == me && !it.read && me !in it.deletedFor }
        .groupingBy { it.from }.eachCount().map { (peer, count) -> obj("peer" to peer, "count" to count) }
}

/** A list row: who [id] is, and `online` with its `channel` while it has a live control connection. */
private fun card(store: Store, id: Int) = store.account(id).let { a ->
    val live = store.radio.peers.find { it.id == id }
    obj("peer_id" to id, "peer_name" to (a?.name ?: "Pengguna"), "peer_code" to a?.code, "peer_avatar" to a?.avatar?.ifBlank { null },
        "online" to (live != null), "channel" to live?.channel)
}

/** A message as history, dm and dm_sent carry it. */
fun dmJson(m: Dm, store: Store) = obj(
    "id" to m.id, "from" to m.from, "to" to m.to, "body" to m.body, "message_type" to m.type, "created_at" to m.at.toString(),
    "read" to m.read, "media_id" to m.media?.id, "media_url" to m.media?.let { "/api/dm-media/${it.id}" },
    "media_mime" to m.media?.mime, "media_duration_ms" to m.media?.durationMs, "reply_to_id" to m.replyTo?.id,
    "reply_to_body" to m.replyTo?.body, "reply_to_sender_name" to m.replyTo?.let { store.account(it.from)?.name },
    "reply_to_type" to m.replyTo?.type,
)

/** Sends [pairs] to every live control connection of account [id]. */
fun Radio.push(id: Int, vararg pairs: Pair<String, Any?>) = peers.filter { it.id == id }.forEach { it.send(*pairs) }

private fun Req.peer(): Account = params[0].toIntOrNull()?.let(store::account) ?: fail(404, "Pengguna tidak ditemukan.")

private fun Req.friendEvent(event: String, me: Account, peer: Account) =
    store.radio.push(peer.id, "friend_event" to event, "peer_id" to me.id, "peer_name" to me.name,
        "relationship_status" to store.social.status(peer.id, me.id))

/** The control channel's `dm_send`: stores the message, answers dm_sent or dm_error, pushes dm to the recipient. */
fun Radio.sendDm(p: Peer, msg: org.json.JSONObject) {
    val s = store.social
    val localId = msg.optString("local_id")
    val to = store.account(msg.optInt("to"))
    val mediaId = msg.optString("media_id")
    val media = s.media[mediaId]?.takeIf { it.owner == p.id && it.token == msg.optString("upload_token") }
    val body = msg.optString("body").trim()
    val error = when {
        "dm" in p.a.denied -> "NOT_ALLOWED" to "Fitur pesan dinonaktifkan untuk akunmu."
        !p.a.dmCanSend -> "NO_DM_PRIVILEGE" to "Masa uji coba pesan habis."
        to == null || to.id == p.id -> "NOT_ALLOWED" to "Penerima tidak ditemukan."
        (p.id to to.id) in s.blocks || (to.id to p.id) in s.blocks -> "BLOCKED" to "Pesan tidak dapat dikirim."
        !to.dmEnabled -> "DM_DISABLED" to "Penerima menonaktifkan pesan."
        s.requests[to.id to p.id] == false -> "NOT_ALLOWED" to "Permintaan pesanmu ditolak."
        mediaId.isNotEmpty() && media == null -> "NOT_ALLOWED" to "Media tidak valid."
        body.isEmpty() && media == null -> "NOT_ALLOWED" to "Pesan kosong."
        peers.none { it.id == to.id } -> "PEER_OFFLINE" to "Penerima sedang offline."
        else -> null
    }
    if (error != null) return p.send("dm_error" to true, "local_id" to localId, "code" to error.first, "message" to error.second)
    val pending = s.pending(p.id, to!!.id)
    val m = Dm((s.messages.maxOfOrNull { it.id } ?: 0) + 1, p.id, to.id, body, msg.optString("message_type", "text"), media,
        s.messages.find { it.id == msg.optInt("reply_to_id") })
    s.messages += m
    p.send(*(dmJson(m, store).put("dm_sent", true).put("local_id", localId).put("request_pending", pending).toPairs()))
    push(to.id, *(dmJson(m, store).put("dm", true).put("from_name", p.a.name).put("from_avatar", p.a.avatar.ifBlank { null })
        .put("request_pending", pending).toPairs()))
    push(to.id, "dm_unread_peer" to p.id, "count" to s.unread(to.id, p.id))
    push(to.id, "dm_unread" to s.unread(to.id))
}

private fun org.json.JSONObject.toPairs() = keys().asSequence().map { it to opt(it) }.toList().toTypedArray()

fun Router.socialRoutes() {
    get("/api/friends") { r ->
        val me = r.user.id
        val s = r.store.social
        val ids = s.invites.filter { it.second == me }.map { it.first }
        ok("items" to ids.map { id ->
            card(r.store, id).put("relationship_status", s.status(me, id))
        })
    }
    get("/api/friends/{}/status") { r -> ok("status" to r.store.social.status(r.user.id, r.peer().id)) }
    post("/api/friends/{}/invite") { r ->
        val (me, peer) = r.user to r.peer()
        val s = r.store.social
        if (me.id == peer.id) fail(400, "Tidak bisa berteman dengan diri sendiri.")
        if (s.status(me.id, peer.id).startsWith("BLOCKED")) fail(403, "Pengguna tidak dapat diundang.")
        val accepting = (peer.id to me.id) in s.invites
        s.invites += me.id to peer.id
        r.friendEvent(if (accepting) "accepted" else "invite", me, peer)
        ok("status" to s.status(me.id, peer.id))
    }
    post("/api/friends/{}/cancel") { r ->
        val (me, peer) = r.user to r.peer()
        val s = r.store.social
        if (s.friends(me.id, peer.id)) fail(409, "Kalian sudah berteman.")
        val cancelled = s.invites.remove(me.id to peer.id)
        if (!cancelled && !s.invites.remove(peer.id to me.id)) fail(404, "Tidak ada undangan pertemanan.")
        r.friendEvent(if (cancelled) "cancelled" else "rejected", me, peer)
        ok("status" to s.status(me.id, peer.id))
    }
    delete("/api/friends/{}") { r ->
        val (me, peer) = r.user to r.peer()
        val s = r.store.social
        if (!s.friends(me.id, peer.id)) fail(404, "Kalian tidak berteman.")
        s.invites -= me.id to peer.id
        s.invites -= peer.id to me.id
        r.friendEvent("removed", me, peer)
        ok("status" to "NONE")
    }

    val dm = "/api/direct-messages"
    get("$dm/conversations") { r ->
        val me = r.user.id
        val s = r.store.social
        val hidden = s.hidden[me].orEmpty()
        val items = s.messages.filter { (it.from == me || it.to == me) && me !in it.deletedFor }
            .groupBy { if (it.from == me) it.to else it.from }
            .filter { (peer, list) -> list.last().id > (hidden[peer] ?: 0) }
            .map { (peer, list) ->
                card(r.store, peer).put("last_message", dmJson(list.last(), r.store))
                    .put("unread_count", s.unread(me, peer)).put("request_pending", s.pending(peer, me) && list.all { it.to == me })
            }.sortedByDescending { it.getJSONObject("last_message").getInt("id") }
        ok("items" to items, "total_unread" to s.unread(me))
    }
    get("$dm/requests") { r ->
        val me = r.user.id
        val s = r.store.social
        val ids = s.messages.filter { it.to == me && me !in it.deletedFor }.map { it.from }.distinct()
            .filter { s.pending(it, me) && s.requests[me to it] == null }
        ok("items" to ids.map { card(r.store, it).put("relationship_status", "INCOMING_PENDING") })
    }
    get("$dm/blocks") { r ->
        val me = r.user.id
        ok("items" to r.store.social.blocks.filter { it.first == me }.map { card(r.store, it.second) })
    }
    post("$dm/delete-all-for-me") { r ->
        val me = r.user.id
        r.store.social.messages.filter { it.from == me || it.to == me }.forEach { it.deletedFor += me }
        ok("ok" to true)
    }
    post("$dm/hide-all") { r ->
        val me = r.user.id
        val s = r.store.social
        s.messages.filter { it.from == me || it.to == me }.forEach { s.hidden.getOrPut(me, ::mutableMapOf)[if (it.from == me) it.to else it.from] = it.id }
        ok("ok" to true)
    }
    post("$dm/messages/{}/report") { r ->
        val me = r.user.id
        val m = r.store.social.messages.find { it.id == r.params[0].toIntOrNull() && it.to == me } ?: fail(404, "Pesan tidak ditemukan.")
        if (r.str("reason").isEmpty()) fail(400, "Alasan laporan wajib diisi.")
        r.store.reports += obj("message_id" to m.id, "reporter" to me, "reason" to r.str("reason"), "detail" to r.str("detail"))
        ok("ok" to true)
    }
    get("$dm/{}") { r ->
        val (me, peer) = r.user.id to r.peer().id
        val s = r.store.social
        val limit = r.query("limit").toIntOrNull()?.coerceIn(1, 100) ?: 30
        val before = r.query("before_id").toIntOrNull() ?: Int.MAX_VALUE
        val older = s.between(me, peer).filter { it.id < before }
        val status = s.status(me, peer)
        ok("items" to older.takeLast(limit).map { dmJson(it, r.store) }, "has_more" to (older.size > limit),
            "relationship_status" to status, "blocked_by_me" to (status == "BLOCKED_BY_ME"),
            "blocked_by_peer" to (status == "BLOCKED_BY_PEER"), "request_pending" to s.pending(peer, me))
    }
    get("$dm/{}/presence") { r ->
        r.user
        val peer = r.peer()
        ok("peer_id" to peer.id, "online" to r.store.radio.peers.any { it.id == peer.id }, "dm_enabled" to peer.dmEnabled)
    }
    post("$dm/{}/read") { r ->
        val (me, peer) = r.user.id to r.peer().id
        val s = r.store.social
        val unread = s.messages.filter { it.to == me && it.from == peer && !it.read }
        unread.forEach { it.read = true }
        if (unread.isNotEmpty()) r.store.radio.push(peer, "dm_read" to true, "by" to me)
        ok("unread_count" to 0, "total_unread" to s.unread(me))
    }
    // Answers a message request, or a friend invite (accepting one makes the two friends).
    val answer = { r: Req, accept: Boolean ->
        val (user, account) = r.user to r.peer()
        val (me, peer) = user.id to account.id
        val s = r.store.social
        val invited = (peer to me) in s.invites && !s.friends(me, peer)
        if (!invited && (!s.pending(peer, me) || s.messages.none { it.from == peer && it.to == me })) fail(404, "Tidak ada permintaan pesan.")
        s.requests[me to peer] = accept
        if (invited) {
            if (accept) s.invites += me to peer else s.invites -= peer to me
            r.friendEvent(if (accept) "accepted" else "rejected", user, account)
        }
        if (accept) r.store.radio.push(peer, "dm_request_accepted" to true, "by" to me)
        ok("ok" to true, "status" to if (accept) "accepted" else "rejected")
    }
    post("$dm/{}/request/accept") { r -> answer(r, true) }
    post("$dm/{}/request/reject") { r -> answer(r, false) }
    post("$dm/{}/block") { r ->
        val (me, peer) = r.user.id to r.peer().id
        if (me == peer) fail(400, "Tidak bisa memblokir diri sendiri.")
        r.store.social.blocks += me to peer
        ok("ok" to true, "blocked" to true)
    }
    delete("$dm/{}/block") { r ->
        val (me, peer) = r.user.id to r.peer().id
        if (!r.store.social.blocks.remove(me to peer)) fail(404, "Pengguna tidak diblokir.")
        ok("ok" to true, "blocked" to false)
    }
    post("$dm/{}/delete-for-me") { r ->
        val (me, peer) = r.user.id to r.peer().id
        r.store.social.between(me, peer).forEach { it.deletedFor += me }
        ok("ok" to true)
    }
    post("$dm/{}/media") { r ->
        val (me, peer) = r.user.id to r.peer().id
        val parts = r.parts()
        val kind = parts["kind"]?.second?.decodeToString()
        val (mime, bytes) = parts["file"] ?: fail(400, "Berkas wajib diisi.")
        if (kind != "image" && kind != "audio") fail(400, "Jenis media tidak didukung.")
        if (bytes.isEmpty() || bytes.size > DM_MEDIA_MAX_BYTES) fail(413, "Ukuran media tidak valid.")
        val duration = parts["duration_ms"]?.second?.decodeToString()?.toLongOrNull()?.takeIf { kind == "audio" }
        val media = DmMedia(randomHex(12), me, peer, mime ?: "application/octet-stream", bytes, duration)
        r.store.social.media[media.id] = media
        ok("media_id" to media.id, "upload_token" to media.token, "media_url" to "/api/dm-media/${media.id}",
            "media_mime" to media.mime, "duration_ms" to duration)
    }
    get("/api/dm-media/{}") { r ->
        val me = r.user.id
        val m = r.store.social.media[r.params[0]]?.takeIf { me == it.owner || me == it.peer } ?: fail(404, "Media tidak ditemukan.")
        image(m.mime, m.bytes)
    }
}

const val DM_MEDIA_MAX_BYTES = 12 * 1024 * 1024
