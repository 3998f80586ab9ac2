// Stand-in for the app's server: the radio's control channel as net/PttClient.kt speaks it. The handshake
// with the ws_token, channels and their members, the talk floor and the relay of talk audio, private
// conversations, pokes, reactions, moderation and announcement dialogs, kept in memory. Its transports
// (WebSocket, direct TLS socket, UDP) are in RadioLinks.kt.
package id.landefen.stubs

import java.net.SocketAddress
import java.time.Instant
import java.util.HexFormat
import javax.crypto.Cipher
import org.json.JSONObject

const val PROTOCOL_VERSION = 5000
const val MAX_OPERATORS = 3
const val LAST_SPEAKERS = 3

/** What [Radio.refusal] answers when only the channel key is missing. */
private const val KEY_NEEDED = "key"

/** The least rank (see [Radio.rank]) each moderation action needs. */
private val actionRanks = mapOf(
    "silent" to 1, "hangup" to 1, "freeze_react" to 1, "unfreeze_react" to 1,
    "assign_op" to 2, "revoke_op" to 2, "block" to 2, "set_mod" to 3, "takeover_mod" to 3,
)

/** A client's control link: JSON messages and binary audio frames. */
interface Link {
    fun text(msg: JSONObject)
    fun binary(frame: ByteArray)
    /** Closes the link once what was sent before has gone out. */
    fun close()
}

/** Who holds the right to talk in a channel or private room, and who asked to hear when it is free. */
class Floor {
    var talker: Peer? = null
    val waiting = mutableSetOf<Peer>()
}

class PrivateRoom(val id: String, val channel: Int, val key: String, val owner: Int) {
    val members = mutableListOf<Peer>()
    /** Invited account id to the account id of the one who invited. */
    val invited = mutableMapOf<Int, Int>()
    val floor = Floor()
}

/** One client of the control channel; [account] is set once its ws_token is accepted. */
class Peer(val link: Link) {
    var account: Account? = null
    var session: Session? = null
    var channel = 0
    var room: PrivateRoom? = null
    var appVersion = ""
    var route = ""
    var location = ""
    var latency = 0
    var silent = false
    var battery = -1
    var charging = false
    var network = ""
    /** Channels this client gave the key of. */
    val unlocked = mutableSetOf<Int>()
    val udpToken = randomHex(16)
    val udpKey = randomHex(32)
    var udpAddress: SocketAddress? = null
    var udpReady = false
    /** Seqs of this talker's latest frames, so the copy of a frame that came the other way is dropped. */
    val heard = LinkedHashSet<Int>()

    val a get() = account!!
    val id get() = account?.id ?: 0

    fun send(vararg pairs: Pair<String, Any?>) = link.text(obj(*pairs))
}

class Radio(val store: Store) {
    /** Signed-in clients. */
    val peers = mutableListOf<Peer>()
    val rooms = mutableMapOf<String, PrivateRoom>()
    var udp: UdpRelay? = null
    private var roomSeq = 0
    private var pokeSeq = 0

    /** A signed-in client's messages by the key that names them; the first key a message has picks. */
    val handlers = linkedMapOf<String, Peer.(JSONObject) -> Unit>()

    init {
        handlers["ds"] = { heartbeat(this, it) }
        handlers["talk"] = { if (it.optString("talk") == "on") talkOn(this) else release(this, floorOf(this)) }
        handlers["wait_talk"] = { floorOf(this).let { f -> if (f.talker != null && f.talker !== this) f.waiting += this } }
        handlers["channel_key"] = { msg ->
            val ch = store.channel(msg.optInt("channel"))
            val uniq = msg.optString("uniq")
            if (ch != null && ch.key == msg.optString("channel_key").trim()) {
                unlocked += ch.number
                switch(this, ch.number, uniq)
            } else {
                send("chkey_failed" to msg.optInt("channel"), "uniq" to uniq, "toast" to "Key channel salah.")
            }
        }
        handlers["scan"] = { scan(this, it.optInt("channel", channel), it.optInt("dir") >= 0, it.optString("uniq")) }
        handlers["nav"] = { msg ->
            val numbers = store.channels.map { it.number }.sorted()
            val from = msg.optInt("from", channel)
            val next = if (msg.optString("nav") == "down") numbers.lastOrNull { it < from } ?: numbers.last()
            else numbers.firstOrNull { it > from } ?: numbers.first()
            switch(this, next, msg.optString("uniq"))
        }
        handlers["channels_list"] = { send("channels_list" to true, "items" to store.channels.sortedBy { it.number }.map { listItem(this, it) }) }
        handlers["channel"] = { switch(this, it.optInt("channel"), it.optString("uniq")) }
        handlers["latency_ms"] = {
            latency = it.optInt("latency_ms")
            toChannel(channel, obj("lat" to id, "ms" to latency))
        }
        handlers["silent"] = {
            silent = it.optBoolean("silent")
            toChannel(channel, obj("silent" to id, "on" to if (silent) 1 else 0))
        }
        handlers["name"] = { toChannel(channel, obj("name" to a.name, "i" to id)) }
        handlers["udp_ready"] = { udpReady = it.optBoolean("udp_ready") }
        handlers["private_start"] = { msg ->
            val key = msg.optString("key").trim()
            if (key.isEmpty()) {
                send("private_key_required" to true)
            } else {
                joinRoom(this, rooms.values.find { it.channel == channel && it.key == key }
                    ?: PrivateRoom("pv${++roomSeq}", channel, key, id).also { rooms[it.id] = it })
            }
        }
        handlers["private_invite"] = { msg ->
            val r = room
            val t = inChannel(channel, msg.optInt("target"))
            when {
                r == null -> send("private_failed" to true, "toast" to "Mulai percakapan privat dulu.")
                t == null || t.room != null -> send("private_failed" to true, "toast" to "Pengguna tidak bisa diundang.")
                else -> {
                    r.invited[t.id] = id
                    t.send("private_invite" to r.id, "from_id" to id, "from_name" to a.name, "channel" to channel)
                }
            }
        }
        handlers["private_accept"] = { msg ->
            val r = rooms[msg.optString("room")]
            if (r == null || r.channel != channel || r.invited.remove(id) == null) {
                send("private_failed" to true, "toast" to "Undangan sudah tidak berlaku.")
            } else {
                joinRoom(this, r)
            }
        }
        handlers["private_decline"] = { msg ->
            val r = rooms[msg.optString("room")]
            val by = r?.invited?.remove(id)
            peers.find { it.id == by }?.send("private_declined" to r!!.id, "name" to a.name)
        }
        handlers["private_leave"] = { leaveRoom(this) }
        handlers["poke"] = { msg ->
            val t = peers.find { it.id == msg.optInt("target") }
            if (t == null || t === this) {
                send("toast" to "Pengguna sedang tidak online.")
            } else {
                t.send("poke" to true, "from_id" to id, "from_name" to a.name, "notif_id" to ++pokeSeq)
                send("toast" to "Colekan terkirim ke ${t.a.name}.")
            }
        }
        handlers["dm_send"] = { sendDm(this, it) }
        handlers["dm_typing"] = { msg -> push(msg.optInt("to"), "dm_typing" to true, "from" to id, "typing" to msg.optBoolean("typing")) }
        handlers["react"] = { react(this, it) }
        handlers["announcement_seen"] = { store.seenAnnouncements += id to it.optLong("announcement_seen") }
        handlers["action"] = { moderate(this, it) }
        handlers["loc"] = {
            location = it.optString("loc")
            toChannel(channel, obj("uloc" to id, "l" to location))
        }
    }

    fun onText(peer: Peer, text: String): Unit = synchronized(store) {
        val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
        when {
            peer in peers -> handlers.entries.firstOrNull { msg.has(it.key) }?.value?.invoke(peer, msg)
            peer.account != null -> Unit
            msg.has("ws_token") -> login(peer, msg)
            msg.has("client") -> peer.send("lg" to 1)
        }
    }

    /** A talker's frame `[1][seq u16LE][opus]` from the control link or UDP, relayed with its speaker id. */
    fun onAudio(peer: Peer, frame: ByteArray): Unit = synchronized(store) {
        if (peer !in peers || frame.size < 4 || frame[0].toInt() != 1 || floorOf(peer).talker !== peer) return
        val seq = (frame[1].toInt() and 0xff) or ((frame[2].toInt() and 0xff) shl 8)
        if (!peer.heard.add(seq)) return
        if (peer.heard.size > 256) peer.heard.remove(peer.heard.first())
        val out = ByteArray(frame.size + 4)
        out[0] = 1
        for (i in 0..3) out[1 + i] = (peer.id ushr (8 * i)).toByte()
        frame.copyInto(out, 5, 1)
        for (listener in audience(peer)) {
            if (listener === peer) continue
            val to = listener.udpAddress
            if (listener.udpReady && to != null) udp?.send(to, udpKey(listener.udpKey, 2), out) else listener.link.binary(out)
        }
    }

    /** A UDP packet: token, nonce, then AES-GCM text; a keepalive is echoed, audio goes to [onAudio]. */
    fun onUdp(from: SocketAddress, packet: ByteArray): Unit = synchronized(store) {
        if (packet.size < 16 + 12 + 16) return
        val token = HexFormat.of().formatHex(packet, 0, 16)
        val peer = peers.find { it.udpToken == token } ?: return
        val plain = runCatching {
            gcm(Cipher.DECRYPT_MODE, udpKey(peer.udpKey, 1), packet.copyOfRange(16, 28)).doFinal(packet, 28, packet.size - 28)
        }.getOrNull() ?: return
        peer.udpAddress = from
        when (plain.firstOrNull()?.toInt()) {
            0 -> udp?.send(from, udpKey(peer.udpKey, 2), plain)
            1 -> onAudio(peer, plain)
        }
    }

    fun closed(peer: Peer): Unit = synchronized(store) { if (peer in peers) drop(peer) }

    /** Sends [msg] to everyone in channel [number] but [except]. */
    fun toChannel(number: Int, msg: JSONObject, except: Peer? = null) =
        present(number).forEach { if (it !== except) it.link.text(msg) }

    /** Tells [peer] why it is moved and puts it in [ch], as a switch it did not ask for. */
    fun forceMove(peer: Peer, ch: Channel, reason: String) {
        peer.send("force_move" to ch.number, "reason" to reason)
        enter(peer, ch, "fm-${System.currentTimeMillis()}")
    }

    private fun present(number: Int) = peers.filter { it.channel == number }

    private fun inChannel(number: Int, id: Int) = peers.find { it.id == id && it.channel == number }

    private fun login(peer: Peer, msg: JSONObject) {
        val token = msg.optString("ws_token")
        val session = store.sessions.find { token.isNotEmpty() && it.ws == token }
        val a = session?.let { store.account(it.userId) }
        if (msg.optInt("version") < PROTOCOL_VERSION) {
            return peer.send("auth" to "upgrade", "message" to "Versi aplikasi terlalu lama. Mohon perbarui aplikasi.")
        }
        if (a == null) return peer.send("auth" to "failed")
        if (a.banReason != null) {
            peer.send("auth" to "exit", "title" to "Akun diblokir", "message" to "Akun Anda diblokir: ${a.banReason}", "reason" to "ACCOUNT_BLOCKED")
            return peer.link.close()
        }
        peers.filter { it.id == a.id }.forEach { old ->
            old.send("auth" to "relog", "reason" to "SESSION_REPLACED")
            drop(old)
            old.link.close()
        }
        peer.account = a
        peer.session = session
        peer.appVersion = msg.optString("app_version")
        peer.route = msg.optString("connection_route")
        peer.location = msg.optString("location").ifEmpty { a.locationText }
        deviceStatus(peer, msg)
        val ch = store.channel(msg.optInt("channel"))?.takeIf { refusal(peer, it) == null }
            ?: store.channels.sortedBy { it.number }.firstOrNull { refusal(peer, it) == null }
            ?: return peer.send("auth" to "exit", "title" to "Terputus", "message" to "Tidak ada channel yang bisa dimasuki.")
        peers += peer
        val offerUdp = udp != null
        peer.send(
            "auth" to "ok", "id" to peer.id, "channel" to ch.number, "code" to peer.a.code,
            "user_permissions" to obj("dm" to ("dm" !in peer.a.denied)),
            "udp_token" to peer.udpToken.takeIf { offerUdp }, "udp_key" to peer.udpKey.takeIf { offerUdp }, "udp_port" to udp?.port,
            "channel_numbers" to store.channels.map { it.number }.sorted(),
        )
        peer.send("dm_unread_by_peer" to store.social.unreadByPeer(peer.id))
        enter(peer, ch, null)
        announcements(store).filter { it.optString("mode") == "once" && (peer.id to it.getLong("id")) !in store.seenAnnouncements }
            .forEach {
                peer.send("announcement_dialog" to true, "aid" to it.getLong("id"), "title" to it.optString("title"),
                    "message" to it.optString("message"), "category" to it.optString("category"))
            }
    }

    private fun heartbeat(peer: Peer, msg: JSONObject) {
        val session = peer.session!!
        if (session !in store.sessions) {
            peer.send("auth" to "exit", "title" to "Sesi berakhir", "message" to "Silakan masuk kembali.",
                "reason" to (store.revoked[session.refresh] ?: "SESSION_ENDED"))
            drop(peer)
            return peer.link.close()
        }
        peer.send("dr" to msg.optLong("ds"))
        deviceStatus(peer, msg)
    }

    /** Battery `{percent, charging}` and network type from a heartbeat or the login, told to the channel when they change. */
    private fun deviceStatus(peer: Peer, msg: JSONObject) {
        msg.optJSONObject("bat")?.let { b ->
            val percent = b.optInt("percent", -1)
            val charging = b.optBoolean("charging")
            if (percent != peer.battery || charging != peer.charging) {
                peer.battery = percent
                peer.charging = charging
                toChannel(peer.channel, obj("bat" to peer.id, "p" to percent, "c" to if (charging) 1 else 0))
            }
        }
        msg.optString("nt").takeIf { it.isNotEmpty() && it != peer.network }?.let {
            peer.network = it
            toChannel(peer.channel, obj("net" to peer.id, "nt" to it))
        }
    }

    /** Why [peer] may not enter [ch]: null when it may, [KEY_NEEDED] when only the key is missing. */
    private fun refusal(peer: Peer, ch: Channel): String? {
        val a = peer.a
        val staff = a.isAdmin || ch.members.containsKey(a.id)
        return when {
            a.id in ch.blocked || a.id in ch.bans -> "Anda diblokir dari channel ${ch.number}."
            ch.locked && !staff -> "Channel ${ch.number} dikunci. ${ch.lockReason}".trim()
            ch.number != peer.channel && present(ch.number).size >= ch.maxUsers && !staff -> "Channel ${ch.number} penuh."
            ch.key != null && !staff && ch.number !in peer.unlocked -> KEY_NEEDED
            else -> null
        }
    }

    private fun switch(peer: Peer, number: Int, uniq: String) {
        val ch = store.channel(number) ?: return peer.send("chfail" to number, "toast" to "Channel $number tidak ada.")
        when (val why = refusal(peer, ch)) {
            null -> enter(peer, ch, uniq)
            KEY_NEEDED -> peer.send("chkey_required" to number, "uniq" to uniq, "cname" to ch.name)
            else -> peer.send("chfail" to number, "toast" to why)
        }
    }

    /** Moves to the next channel in the direction that has someone in it and can be entered without a key. */
    private fun scan(peer: Peer, from: Int, up: Boolean, uniq: String) {
        val numbers = store.channels.map { it.number }.sorted()
        val order = if (up) numbers.filter { it > from } + numbers.filter { it < from }
        else numbers.filter { it < from }.reversed() + numbers.filter { it > from }.reversed()
        val hit = order.mapNotNull(store::channel)
            .firstOrNull { ch -> refusal(peer, ch) == null && present(ch.number).any { it !== peer } }
            ?: return peer.send("chfail" to from, "toast" to "Tidak ada channel lain yang aktif.")
        enter(peer, hit, uniq)
    }

    /** Puts [peer] in [ch]: the switch confirmed (when it asked with [uniq]), then the members and the channel's state. */
    private fun enter(peer: Peer, ch: Channel, uniq: String?) {
        leave(peer)
        peer.channel = ch.number
        if (uniq != null) peer.send("channel" to ch.number, "uniq" to uniq)
        toChannel(ch.number, member(peer, ch), except = peer)
        present(ch.number).forEach { peer.link.text(member(it, ch)) }
        peer.send("chtitle" to ch.name, "cnum" to ch.number, "creactions" to if (ch.reactions) 1 else 0)
        if (ch.moderator > 0) peer.send("moderator" to ch.moderator, "cnum" to ch.number)
        peer.send("cap" to capability(peer, ch))
        ch.floor.talker?.let { peer.send("talk" to "on", "i" to it.id) }
    }

    private fun leave(peer: Peer) {
        val ch = store.channel(peer.channel) ?: return
        leaveRoom(peer)
        release(peer, ch.floor)
        ch.floor.waiting -= peer
        peer.channel = 0
        toChannel(ch.number, obj("part" to peer.id, "cnum" to ch.number))
        if (ch.moderator == peer.id) setModerator(ch, 0)
    }

    private fun drop(peer: Peer) {
        leave(peer)
        peers -= peer
    }

    private fun member(p: Peer, ch: Channel) = obj(
        "join" to p.id, "name" to p.a.name, "code" to p.a.code, "info" to p.a.bio, "l" to p.location,
        "iv" to p.a.verified, "de" to if (p.a.dmEnabled) 1 else 0, "h" to p.a.avatar, "lt" to p.latency,
        "sl" to if (p.silent) 1 else 0, "pr" to if (p.room != null) 1 else 0, "op" to (p.id in ch.operators),
        "silenced" to (p.id in ch.silenced), "ur" to p.a.role, "cr" to (ch.members[p.id] ?: "user"),
        "av" to p.appVersion, "crt" to p.route, "bt" to p.battery, "bc" to if (p.charging) 1 else 0, "nt" to p.network,
        "cnum" to ch.number,
    )

    private fun listItem(p: Peer, ch: Channel) = obj(
        "n" to ch.number, "nm" to ch.name, "i" to ch.info, "md" to ch.mode, "lk" to ch.locked, "mx" to ch.maxUsers,
        "cnt" to present(ch.number).size, "mb" to ch.members.containsKey(p.id), "pk" to (ch.key != null), "rg" to ch.region,
    )

    private fun floorOf(p: Peer) = p.room?.floor ?: store.channel(p.channel)!!.floor

    /** Who hears [p]: its private room, or those in its channel who are in no room. */
    private fun audience(p: Peer) = p.room?.members ?: present(p.channel).filter { it.room == null }

    private fun talkOn(p: Peer) {
        val ch = store.channel(p.channel)!!
        val floor = floorOf(p)
        val holder = floor.talker
        when {
            p.room == null && p.id in ch.silenced -> p.send("tres" to 0, "toast" to "Anda sedang dibungkam di channel ini.")
            holder != null && holder !== p -> p.send("tres" to 1, "toast" to "Channel sedang dipakai ${holder.a.name}.")
            else -> {
                floor.talker = p
                p.send("tres" to 2, "unverified_limit" to !p.a.verified)
                if (holder == null) audience(p).forEach { if (it !== p) it.send("talk" to "on", "i" to p.id) }
                if (p.room == null) {
                    ch.lastSpeakers.removeAll { it.first == p.id }
                    ch.lastSpeakers.add(0, p.id to Instant.now())
                    if (ch.lastSpeakers.size > LAST_SPEAKERS) ch.lastSpeakers.removeLast()
                }
            }
        }
    }

    private fun release(p: Peer, floor: Floor) {
        if (floor.talker !== p) return
        floor.talker = null
        audience(p).forEach { if (it !== p) it.send("talk" to "off", "i" to p.id) }
        floor.waiting.forEach { it.send("toast" to "Channel sudah kosong, silakan bicara.") }
        floor.waiting.clear()
    }

    private fun joinRoom(p: Peer, r: PrivateRoom) {
        if (p.room === r) return
        leaveRoom(p)
        release(p, store.channel(p.channel)!!.floor)
        p.room = r
        r.members += p
        r.members.forEach { it.send("private_joined" to true, "room" to r.id, "owner" to r.owner, "members" to r.members.map(Peer::id)) }
        toChannel(p.channel, obj("private_status" to p.id, "on" to 1, "room" to r.id))
    }

    private fun leaveRoom(p: Peer) {
        val r = p.room ?: return
        release(p, r.floor)
        r.members -= p
        p.room = null
        p.send("private_left" to true)
        toChannel(p.channel, obj("private_status" to p.id, "on" to 0, "room" to r.id))
        if (r.members.isEmpty()) rooms -= r.id
    }

    private fun react(p: Peer, msg: JSONObject) {
        val ch = store.channel(p.channel)!!
        val kind = msg.optString("react")
        val t = inChannel(ch.number, msg.optInt("target"))
        val frozenFor = (ch.frozen[p.id] ?: 0L) - System.currentTimeMillis()
        when {
            !ch.reactions -> p.send("react_err" to true, "toast" to "Reaksi dimatikan di channel ini.")
            frozenFor > 0 -> p.send("react_err" to true, "toast" to "Reaksi Anda dibekukan ${(frozenFor + 59_999) / 60_000} menit lagi.")
            t == null || t === p -> p.send("react_err" to true, "toast" to "Pengguna tidak ada di channel ini.")
            else -> {
                t.send("react" to kind, "name" to p.a.name)
                p.send("react_ok" to kind, "target" to t.id)
            }
        }
    }

    /** 5 global admin, 4 channel admin, 3 channel staff, 2 moderator, 1 operator, 0 anyone else. */
    private fun rank(ch: Channel, id: Int): Int = when {
        store.account(id)?.isAdmin == true -> 5
        ch.members[id] == "admin_channel" -> 4
        ch.members[id] == "staff_channel" -> 3
        ch.moderator == id -> 2
        id in ch.operators -> 1
        else -> 0
    }

    private fun capability(p: Peer, ch: Channel): JSONObject {
        val r = rank(ch, p.id)
        return obj(
            "canAssignOp" to (r >= 2), "canSetModerator" to (r >= 3), "canTakeoverModerator" to (r >= 3 && ch.moderator != p.id),
            "canSilent" to (r >= 1), "canHangup" to (r >= 1), "canBlock" to (r >= 2), "canFreezeReaction" to (r >= 1),
            "maxOp" to MAX_OPERATORS, "opCount" to ch.operators.size,
        )
    }

    private fun capabilities(ch: Channel) = present(ch.number).forEach { it.send("cap" to capability(it, ch)) }

    private fun moderationState(ch: Channel, id: Int) = toChannel(
        ch.number, obj("mstate" to id, "op" to (id in ch.operators), "silenced" to (id in ch.silenced), "cnum" to ch.number),
    )

    private fun setModerator(ch: Channel, id: Int) {
        ch.moderator = id
        toChannel(ch.number, obj("moderator" to id, "cnum" to ch.number))
        capabilities(ch)
    }

    private fun moderate(p: Peer, msg: JSONObject) {
        val ch = store.channel(p.channel)!!
        val action = msg.optString("action")
        val need = actionRanks[action] ?: return
        val r = rank(ch, p.id)
        if (r < need) return p.send("mod_error" to "Anda tidak berhak melakukan tindakan ini.")
        if (action == "takeover_mod") return setModerator(ch, p.id)
        val t = inChannel(ch.number, msg.optInt("target")) ?: return p.send("mod_error" to "Pengguna tidak ada di channel ini.")
        if (rank(ch, t.id) >= r) return p.send("mod_error" to "Tidak bisa menindak pengguna dengan peran setara atau lebih tinggi.")
        when (action) {
            "assign_op" -> {
                if (ch.operators.size >= MAX_OPERATORS) return p.send("mod_error" to "Operator sudah penuh (maksimal $MAX_OPERATORS).")
                ch.operators += t.id
                moderationState(ch, t.id)
                capabilities(ch)
            }
            "revoke_op" -> {
                ch.operators -= t.id
                moderationState(ch, t.id)
                capabilities(ch)
            }
            "set_mod" -> setModerator(ch, t.id)
            "silent" -> {
                if (msg.optBoolean("on")) ch.silenced += t.id else ch.silenced -= t.id
                if (t.id in ch.silenced) release(t, ch.floor)
                moderationState(ch, t.id)
            }
            "hangup" -> {
                release(t, floorOf(t))
                toChannel(ch.number, obj("hangup" to t.id))
            }
            "block" -> {
                ch.blocked += t.id
                ch.operators -= t.id
                val elsewhere = store.channels.sortedBy { it.number }.firstOrNull { it !== ch && refusal(t, it) == null }
                if (elsewhere != null) {
                    forceMove(t, elsewhere, "Anda diblokir dari channel ${ch.number}.")
                } else {
                    t.send("fc" to 1)
                    drop(t)
                    t.link.close()
                }
            }
            "freeze_react" -> {
                val minutes = msg.optInt("duration", 5).coerceIn(1, 24 * 60)
                ch.frozen[t.id] = System.currentTimeMillis() + minutes * 60_000L
                t.send("react_frozen" to 1, "minutes" to minutes)
            }
            "unfreeze_react" -> {
                ch.frozen -= t.id
                t.send("react_frozen" to 0)
            }
        }
    }
}

fun Router.radioRoutes() {
    get("/api/channels/{}/last-speakers") { r ->
        r.user
        val ch = r.params[0].toIntOrNull()?.let(r.store::channel) ?: fail(404, "Channel tidak ditemukan.")
        ok("items" to ch.lastSpeakers.map { (id, at) -> obj("user_id" to id, "name" to r.store.account(id)?.name, "at" to at.toString()) })
    }
}
