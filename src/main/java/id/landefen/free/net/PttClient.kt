/*
 * Speaks a push-to-talk protocol of JSON messages and binary audio frames to a server, over an
 * OkHttp WebSocket or a TLS TCP socket chosen by the endpoint, and reports what it decodes through
 * the Callbacks interface. connect() opens the transport and sends a hello. A later "lg" message
 * triggers sendLoginPayload, and an auth "ok" reply sets loggedIn, selfId and currentChannel and
 * may start a UDP audio transport. On the direct socket, outgoing frames are queued and a single
 * writer thread sends them, serving control frames before audio. Incoming text goes to dispatch,
 * where the first matching key wins, and binary audio from any path is deduplicated per speaker
 * and sequence before onAudioFrame. Volatile flags such as intentionalClose and loggedIn are
 * shared by the caller, the reader and writer threads, and OkHttp's listener.
 */
package id.landefen.free.net

import android.os.SystemClock
import android.util.Base64
import android.util.Log
import id.landefen.free.data.AnnouncementDialog
import id.landefen.free.data.ChannelInfo
import id.landefen.free.data.ChannelMember
import id.landefen.free.data.DisplayTextSanitizer
import id.landefen.free.data.ModerationCapability
import id.landefen.free.data.PrivateConversationInvite
import id.landefen.free.data.PttConnectionState
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.concurrent.thread
import kotlin.math.min
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Client protokol untuk server PTT.
 * Mendukung WebSocket (WSS) dan DirectSocket (SSL raw TCP) berdasarkan endpoint.
 */
class PttClient(
    private val wsToken: String,
    private val initialChannel: Int,
    private val endpoint: PttEndpoint = PttEndpoint.WebSocket(WS_URL),
    private val callbacks: Callbacks,
    private val deviceId: String = "",
    private val androidId: String = "",
    private val deviceLabel: String = "",
    private val deviceInfo: JSONObject? = null,
    private val loginLocation: JSONObject? = null,
    private val deviceStatusProvider: () -> JSONObject? = { null },
) {

    // Every decoded event lands here. Calls come from the direct-socket reader thread, the OkHttp
    // listener, or the UDP transport's callbacks, so implementations should not assume they are on
    // the UI thread.
    interface Callbacks {
        /**
         * Fed only by setState: CONNECTING from connect(), AUTHORIZING once a socket is open,
         * CONNECTED on auth ok, ERROR on auth failed and OFFLINE from disconnect(). In this class
         * message is always null.
         */
        fun onStateChange(state: PttConnectionState, message: String?)
        /**
         * Called after auth "ok". channel is the server's "channel" value, or initialChannel when
         * that key is absent, and userCode is "" when "code" is missing.
         */
        fun onAuthOk(selfId: Int, channel: Int, userCode: String)
        fun onAuthFailed()
        /**
         * Reached from a top-level "upgrade" or "need_update" message, from auth "upgrade", or
         * from a WebSocket failure or close whose reason text matches isUpdateRequiredHint.
         */
        fun onUpdateRequired(message: String)
        /**
         * On the direct socket this fires at most once per connect(), guarded by
         * connectionLostReported, even if both reader and writer fail. Auth "retry" also reports
         * it directly, using the server's message.
         */
        fun onConnectionLost(reason: String?)
        /**
         * reasonCode is null for "fc". For auth exit and for "notice" it is the server's non-blank
         * "reason". For auth relog it is "reason" or SESSION_REPLACED.
         */
        fun onForceClose(title: String, message: String, reasonCode: String? = null)
        /**
         * From "force_move". currentChannel is not changed here; only a channel+uniq message
         * updates it.
         */
        fun onForceMove(channel: Int, reason: String?)
        fun onCodeUpdate(newCode: String)
        fun onProfileChanged(reason: String)
        /**
         * Fired only for a message carrying both "channel" and "uniq", after currentChannel has
         * been updated.
         */
        fun onChannelChanged(channel: Int)
        fun onChannelFailed(channel: Int, toast: String?)
        fun onChannelKeyRequired(channel: Int, uniq: String, channelName: String)
        fun onChannelKeyFailed(channel: Int, uniq: String, toast: String)
        fun onLatency(ms: Int)
        /**
         * Two sources feed this: local send-queue pressure through maybeApplyLocalRateHint, which
         * reports transitions at most once per 2 s, and the server's "rate" key, where 0 means
         * low.
         */
        fun onRateHint(low: Boolean)
        fun onMemberModerationState(id: Int, isOperator: Boolean, isSilenced: Boolean)
        fun onCapabilityChanged(capability: ModerationCapability)
        fun onForceHangup(targetId: Int)
        /**
         * frames is the raw base64 text from JSON key "a" (overlay false) or "b" (overlay true).
         * It is not decoded here.
         */
        fun onAudio(speakerId: Int, frames: String, overlay: Boolean)
        /** Audio biner (opus) dari jalur DS/WS/UDP. */
        fun onAudioFrame(speakerId: Int, opus: ByteArray, seq: Int, overlay: Boolean)
        /**
         * From "talk" messages. talking is true only when the value is exactly "on", and the
         * speaker id comes from "i".
         */
        fun onTalk(speakerId: Int, talking: Boolean)
        /** tres=2 berarti OK. */
        fun onTalkResponse(code: Int, overlay: Boolean = false, unverifiedLimit: Boolean = false)
        /**
         * Both "barge_end" and "sundul_off" end up in onBargeEnded, while "sundul" also carries
         * the barger's name.
         */
        fun onBargeStart(bargerId: Int)
        fun onBargeEnded(bargerId: Int)
        fun onBargedBy(bargerId: Int, bargerName: String)
        /**
         * channel comes from "cnum" and is -1 when the server omits it, as in onMemberLeft.
         */
        fun onMemberJoin(member: ChannelMember, channel: Int = -1)
        fun onMemberLeft(id: Int, channel: Int = -1)
        fun onMemberName(id: Int, name: String)
        fun onMemberAvatar(id: Int, avatarPath: String)
        fun onMemberLocation(id: Int, location: String)
        fun onMemberLatency(id: Int, ms: Int)
        /**
         * percent is -1 when "p" is missing. charging accepts either 1 or true.
         */
        fun onMemberBattery(id: Int, percent: Int, charging: Boolean)
        fun onMemberNetworkType(id: Int, type: String)
        fun onMemberSilent(id: Int, silent: Boolean)
        fun onMemberCode(id: Int, code: String)
        fun onMemberVerified(id: Int, verified: Boolean)
        fun onVerified(verified: Boolean)
        fun onToast(message: String)
        fun onAnnouncementDialog(dialog: AnnouncementDialog)
        fun onChannelTitle(name: String, channel: Int = -1)
        fun onChannelGrace(grace: Boolean)
        fun onChannelLockChanged(channel: Int, locked: Boolean, reason: String)
        fun onChannelLogoUpdated(channel: Int, logoPath: String)
        /**
         * Konfigurasi barge channel: mode terproteksi, batas aman (ms), dan apakah
         * overtime diizinkan.
         */
        fun onChannelBargeConfig(protected: Boolean, safeMs: Int, overtimeAllowed: Boolean)
        /**
         * Can arrive from a bare "creactions" key in the fall-through branch of dispatch, or
         * alongside "chtitle".
         */
        fun onChannelReactionsEnabled(enabled: Boolean)
        fun onChannelNumbers(numbers: List<Int>)
        /**
         * The list is sorted by channel number before delivery.
         */
        fun onChannelsList(channels: List<ChannelInfo>)
        fun onChannelProfileUpdated(channel: Int, name: String, info: String, reactionsEnabled: Boolean)
        fun onPoke(fromId: Int, fromName: String, notifId: Int = 0)
        /**
         * This and the direct-message callbacks below have empty default bodies, so implementers
         * need only override the ones they use.
         */
        fun onFriendEvent(event: String, peerId: Int, peerName: String, status: String) {}
        fun onMemberDmEnabled(id: Int, enabled: Boolean)
        /**
         * Fired only when "dm" is present and true. Blank media_url and media_mime become null,
         * and message_type defaults to "text".
         */
        fun onDmMessage(
            peerId: Int,
            peerName: String,
            peerAvatar: String?,
            body: String,
            id: Int,
            createdAt: String,
            messageType: String,
            mediaId: String? = null,
            mediaUrl: String? = null,
            mediaMime: String? = null,
            mediaDurationMs: Long? = null,
            replyToId: Int? = null,
            replyToBody: String? = null,
            replyToSenderName: String? = null,
            replyToType: String? = null,
            requestPending: Boolean = false
        ) {}
        /**
         * localId is the value passed to sendDirectMessage, which lets the caller match the
         * server's confirmation to its pending message.
         */
        fun onDmSent(
            localId: String,
            messageId: Int,
            to: Int,
            createdAt: String,
            messageType: String,
            mediaId: String? = null,
            mediaUrl: String? = null,
            mediaMime: String? = null,
            mediaDurationMs: Long? = null,
            replyToId: Int? = null,
            replyToBody: String? = null,
            replyToSenderName: String? = null,
            replyToType: String? = null,
            requestPending: Boolean = false
        ) {}
        /**
         * code defaults to "ERROR" and message to a generic failure text when the server omits
         * them. localId identifies the failed send.
         */
        fun onDmError(localId: String, code: String, message: String) {}
        fun onDmUnread(total: Int) {}
        fun onDmUnreadPeer(peerId: Int, count: Int) {}
        /**
         * Built from an array of {peer, count} objects. A repeated peer keeps its last count, and
         * a missing peer id becomes key 0.
         */
        fun onDmUnreadByPeer(map: Map<Int, Int>) {}
        fun onDmRead(by: Int) {}
        fun onDmRequestAccepted(by: Int) {}
        fun onDmTyping(peerId: Int, typing: Boolean) {}

        fun onReaction(kind: String, fromName: String = "")
        fun onReactionSent(kind: String, targetId: Int)
        fun onReactionFailed(message: String)
        /**
         * frozen is true only when "react_frozen" equals 1. minutes defaults to 0.
         */
        fun onReactionFrozen(frozen: Boolean, minutes: Int = 0)
        fun onPrivateConversationInvite(invite: PrivateConversationInvite)
        fun onPrivateConversationJoined(roomId: String, ownerId: Int, members: List<Int>)
        fun onPrivateConversationLeft()
        fun onPrivateConversationFailed(message: String)
        /**
         * Shared by the "private_status" and "private_member" messages. active is true when "on"
         * is 1 or true.
         */
        fun onPrivateConversationMember(
            userId: Int,
            active: Boolean,
            roomId: String,
        )

        /**
         * Dipanggil saat login berhasil dan saat server mengirim `user_permissions`.
         * [denied] = kumpulan key izin yang bernilai false untuk akun ini.
         */
        fun onUserPermissionsChanged(denied: Set<String>)

        /** Hint kualitas jaringan (loss/jitter) dari server. */
        fun onNetworkProtection(lossPercent: Int, jitterMs: Int) {}

        /**
         * Only non-negative ids arrive here, and only for the current channel or for messages
         * without "cnum".
         */
        fun onModeratorChanged(moderatorId: Int)

        fun onModerationError(message: String)
    }

    /** Who started call mode; named only by the older callback set in Callbacks.kt. */
    enum class CallModeInitiator

    // Wall-clock time of the last inbound control-path traffic (WebSocket text or binary, a
    // direct-socket line or audio frame) or of the socket opening. 0 means nothing has been heard
    // since connect().
    @Volatile
    private var lastMessageAt: Long = 0L

    // elapsedRealtime of the oldest unanswered heartbeat. heartbeat() sets it only when it is 0,
    // so repeated heartbeats keep the first send time, and any "dr" reply clears it.
    @Volatile
    private var heartbeatPendingSince: Long = 0L

    /** Latensi heartbeat in-flight; 0 bila belum ada heartbeat menunggu echo. */
    fun inflightLatencyMs(): Int {
        // Read once into a local, because another thread may clear the field between the check and
        // the subtraction. For example, a send at 10_000 and a current time of 10_350 gives 350.
        val since = heartbeatPendingSince
        if (since <= 0L) return 0
        return (SystemClock.elapsedRealtime() - since).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
    }

    // The last state passed to setState. Nothing else writes it.
    @Volatile
    private var state: PttConnectionState = PttConnectionState.OFFLINE

    // Set only for the WebSocket endpoint, and nulled by disconnect and abortForReconnect. While
    // it is null, WebSocket sends return false.
    private var ws: WebSocket? = null

    // Created by startUdpIfOffered after auth ok, and replaced or nulled through closeUdp.
    @Volatile
    private var udp: UdpAudioTransport? = null

    // Set by disconnect, abortForReconnect and auth exit/retry, and reset by connect(). While
    // true, the reader and writer loops stop and connection-loss reports are suppressed.
    @Volatile
    private var intentionalClose = false

    // Only auth "ok" sets this true. It gates most outgoing requests and all incoming binary
    // audio, and every close, failure and non-ok auth clears it.
    @Volatile
    private var loggedIn = false

    // The server-assigned id from auth ok. Audio from this speaker is dropped on every receive
    // path.
    @Volatile
    private var selfId = 0

    // Updated by auth ok and by channel+uniq replies. It filters mstate and moderator messages,
    // and serves as the default channel for invites and logo updates.
    @Volatile
    private var currentChannel = initialChannel

    // Supplies the "ti" value of talk-on requests, starting at 1 and rising on every talkOn call.
    private val talkSeq = AtomicInteger(1)

    val isLoggedIn: Boolean get() = loggedIn

    /** true bila transport UDP sudah siap. */
    val isUdpActive: Boolean
        get() = udp?.isReady == true

    // Returns the age of the fresher of the two inbound paths. If neither has heard anything, it
    // falls back to the time since connect(). Example: control last heard 5 s ago and UDP 200 ms
    // ago gives 200. It returns 0 after an intentional close or before any connect.
    fun millisSinceLastMessage(): Long {
        if (intentionalClose) return 0L
        val now = System.currentTimeMillis()
        // Ada dua kanal keep-alive: DS (WS/TCP) dan UDP (audio). Jika UDP masih
        // menerima paket dari server, HP tidak boleh disebut mati hanya karena DS sunyi.
        val controlAge = if (lastMessageAt == 0L) Long.MAX_VALUE else (now - lastMessageAt).coerceAtLeast(0L)
        // A missing UDP transport counts as never heard, so min() then picks the control age.
        val udpAge = udp?.millisSinceLastServerPacket() ?: Long.MAX_VALUE
        val age = min(controlAge, udpAge)
        if (age != Long.MAX_VALUE) return age
        // Both ages are unknown here, so the time elapsed since connect() is used, or 0 if connect
        // was never called.
        return connectStartedAt.takeIf { it != 0L }?.let { (now - it).coerceAtLeast(0L) } ?: 0L
    }

    // Wall-clock start of the current connect(); used only as the fallback age in
    // millisSinceLastMessage.
    @Volatile
    private var connectStartedAt: Long = 0L
    // Outgoing 16-bit audio sequence for sendAudioBatch. It wraps after 65535 back to 0.
    private var txSeq = 0

    // A one-shot guard shared by the direct-socket reader and writer threads, so only the first
    // one to fail calls onConnectionLost. connect() resets it.
    @Volatile
    private var connectionLostReported = false

    private var dsSocket: SSLSocket? = null
    private var dsThread: Thread? = null

    // The direct-socket output stream. Writes and close happen under dsWriteLock. While it is
    // null, sendRaw and sendDirectSocketAudio refuse to queue anything on the direct socket.
    @Volatile
    private var dsOutput: OutputStream? = null

    private var dsWriterThread: Thread? = null

    // Cleared by cleanupDirectSocket so the writer loop exits on its next poll timeout or
    // interrupt.
    @Volatile
    private var dsWriterRunning = false

    // Unbounded, so control frames are never dropped. The writer drains this before the audio
    // queue.
    private val dsControlQueue = LinkedBlockingQueue<ByteArray>()
    // Bounded to DS_AUDIO_QUEUE_LIMIT frames. When it is full, senders discard the oldest frame to
    // make room for the newest.
    private val dsAudioQueue = LinkedBlockingQueue<ByteArray>(DS_AUDIO_QUEUE_LIMIT)
    // Serializes the writer's write-and-flush with the close in cleanupDirectSocket, so the stream
    // is not closed mid-write.
    private val dsWriteLock = Any()
    // Counts audio frames dropped on both the WebSocket and direct-socket paths. Nothing in this
    // class resets it.
    private val dsDroppedAudioFrames = AtomicInteger(0)

    // These three accessors expose queue depth and drops for diagnostics; they do not change
    // state.
    fun pendingControlFrames(): Int = dsControlQueue.size
    fun pendingAudioFrames(): Int = dsAudioQueue.size
    fun droppedAudioFrames(): Int = dsDroppedAudioFrames.get()

    // Resets every per-connection flag before opening the transport, so a previous intentional
    // close or loss report does not silence the new session.
    fun connect() {
        intentionalClose = false
        connectionLostReported = false
        lastMessageAt = 0L
        heartbeatPendingSince = 0L
        connectStartedAt = System.currentTimeMillis()
        // CONNECTING is reported before the transport starts, so listeners always see it before
        // AUTHORIZING.
        setState(PttConnectionState.CONNECTING, null)
        when (val route = endpoint) {
            is PttEndpoint.WebSocket -> connectWebSocket(route.url)
            is PttEndpoint.DirectSocket -> connectDirectSocket(route.host, route.port)
        }
    }

    // Asynchronous: OkHttp later calls Listener.onOpen, which sends the hello, or onFailure.
    private fun connectWebSocket(url: String) {
        Log.i(TAG, "WS connecting: $url")
        val request = Request.Builder().url(url).build()
        // Uses the shared companion client, so every instance shares its timeouts, ping interval
        // and TLS settings.
        ws = client.newWebSocket(request, Listener())
    }

    /**
     * Buka DirectSocket (SSL raw TCP) di thread terpisah.
     */
    private fun connectDirectSocket(host: String, port: Int) {
        Log.i(TAG, "DS connecting: $host:$port")
        // The direct-socket session runs on this daemon thread from start to end: open the socket,
        // start the writer, send the hello, read until EOF or an error, then clean up in finally.
        dsThread = thread(isDaemon = true, name = "PttDsClient") {
            try {
                val socket = openDirectSocket(host, port)
                dsSocket = socket
                // The stream is published under the write lock so the writer and
                // cleanupDirectSocket see the same value.
                synchronized(dsWriteLock) {
                    dsOutput = socket.getOutputStream()
                }
                // Must follow the dsOutput assignment and come before sendRaw. sendRaw refuses to
                // queue while dsOutput is null, and it only queues bytes, so without a running
                // writer the hello would never leave.
                startDirectSocketWriter()
                lastMessageAt = System.currentTimeMillis()
                setState(PttConnectionState.AUTHORIZING, null)

                val hello = buildClientHello().toString()
                // Goes through the control queue, so the writer thread sends it, not this thread.
                sendRaw(hello)

                // Blocks here for the whole session. It returns normally on end of stream or when
                // intentionalClose is set, and throws on read errors or bad framing.
                readDirectSocketFrames(socket)
                // This point is reached only on a normal end of the read loop. The server closing
                // the stream counts as a loss unless the close was intentional.
                loggedIn = false
                if (!intentionalClose && !connectionLostReported) {
                    connectionLostReported = true
                    Log.w(TAG, "DS closed: ${endpoint.label}")
                    callbacks.onConnectionLost("ds-closed")
                }
            } catch (t: Throwable) {
                // Catches resolve, connect and handshake failures as well as read and framing
                // errors, and reports each the same way.
                loggedIn = false
                Log.w(TAG, "DS failure: ${t.javaClass.simpleName}: ${t.message}")
                if (!intentionalClose && !connectionLostReported) {
                    connectionLostReported = true
                    callbacks.onConnectionLost(t.message)
                }
            } finally {
                // Always runs, so queues are cleared and the writer stopped however the session
                // ended.
                cleanupDirectSocket()
            }
        }
    }

    /** Coba tiap alamat hasil resolve sampai salah satu berhasil, dalam batas waktu total. */
    private fun openDirectSocket(host: String, port: Int): SSLSocket {
        // Tries each resolved address in order within a 20 s overall budget. Each TCP connect
        // waits at most min(7 s, remaining budget). Example: if the first address uses 15 s, the
        // second gets a 5 s connect timeout. The budget is checked only before each attempt, so a
        // handshake may run up to its own 8 s timeout past it.
        val addresses = try {
            InetAddress.getAllByName(host)
        } catch (t: Exception) {
            throw IOException("DS resolve gagal untuk $host: ${t.message}", t)
        }
        if (addresses.isEmpty()) throw IOException("DS resolve kosong untuk $host")

        val factory = TlsCompat.legacySocketFactoryOrNull()
            ?: SSLSocketFactory.getDefault() as SSLSocketFactory
        // An SSLSocket made from a factory does not check the hostname by itself, so the
        // platform's HTTPS verifier is applied after the handshake.
        val verifier = HttpsURLConnection.getDefaultHostnameVerifier()
        val deadline = System.currentTimeMillis() + DS_TOTAL_CONNECT_BUDGET_MS
        var last: Exception? = null

        for (address in addresses) {
            // disconnect() can cancel between address attempts.
            if (intentionalClose) throw IOException("DS dibatalkan")
            val remaining = deadline - System.currentTimeMillis()
            // Once the budget is used up, no further address is tried, and the last recorded
            // failure is thrown below.
            if (remaining <= 0L) break
            var raw: Socket? = null
            var tls: SSLSocket? = null
            try {
                val connectTimeout = minOf(DS_CONNECT_TIMEOUT_MS.toLong(), remaining).toInt()
                raw = Socket().apply {
                    tcpNoDelay = true
                    keepAlive = true
                    connect(InetSocketAddress(address, port), connectTimeout)
                }
                // autoClose true makes closing the TLS socket also close the underlying TCP
                // socket.
                tls = factory.createSocket(raw, host, port, true) as SSLSocket
                tls.tcpNoDelay = true
                // The read timeout bounds the handshake only. It is reset to 0 after verification
                // so idle reads never time out; liveness comes from heartbeats instead.
                tls.soTimeout = DS_HANDSHAKE_TIMEOUT_MS
                tls.startHandshake()
                if (!verifier.verify(host, tls.session)) {
                    throw SSLPeerUnverifiedException("DS hostname verification failed: $host")
                }
                tls.soTimeout = 0
                Log.i(TAG, "DS connected via ${address.hostAddress}:$port")
                return tls
            } catch (e: Exception) {
                // Each failed address closes its partial sockets, and its exception is kept so the
                // final throw carries the most recent cause.
                last = e
                Log.w(TAG, "DS gagal ke ${address.hostAddress}:$port — ${e.javaClass.simpleName}: ${e.message}")
                try { tls?.close() } catch (_: Exception) { }
                try { raw?.close() } catch (_: Exception) { }
            }
        }
        throw last ?: IOException("DS tidak bisa terhubung ke $host:$port")
    }

    private fun startDirectSocketWriter() {
        dsWriterRunning = true
        dsWriterThread = thread(isDaemon = true, name = "PttDsWriter") {
            while (dsWriterRunning && !intentionalClose) {
                // Antrean kontrol didahulukan; audio dikirim hanya saat antrean kontrol kosong.
                val frame = try {
                    // Polls control first for up to 20 ms, then audio for up to 20 ms. A control
                    // frame that arrives during the audio wait is sent on the next pass, at most
                    // about 20 ms later.
                    dsControlQueue.poll(20, TimeUnit.MILLISECONDS)
                        ?: dsAudioQueue.poll(20, TimeUnit.MILLISECONDS)
                        ?: continue
                } catch (_: InterruptedException) {
                    // An interrupt comes from cleanupDirectSocket, which has already cleared
                    // dsWriterRunning, so the loop condition ends the thread.
                    continue
                }
                try {
                    synchronized(dsWriteLock) {
                        // cleanupDirectSocket has nulled the stream, so the thread ends and the
                        // polled frame is discarded.
                        val out = dsOutput ?: return@thread
                        out.write(frame)
                        out.flush()
                    }
                } catch (t: Throwable) {
                    loggedIn = false
                    // Closing the socket also makes the reader thread's blocked read fail. The
                    // shared connectionLostReported flag keeps the loss reported only once.
                    closeDirectSocket()
                    if (!intentionalClose && !connectionLostReported) {
                        connectionLostReported = true
                        callbacks.onConnectionLost(t.message)
                    }
                    return@thread
                }
            }
        }
    }

    fun disconnect() {
        // intentionalClose is set first so the threads and listener callbacks that fire as sockets
        // close stay silent instead of reporting a loss.
        intentionalClose = true
        loggedIn = false
        closeUdp()
        runCatching { ws?.cancel() }
        ws = null
        cleanupDirectSocket()
        setState(PttConnectionState.OFFLINE, null)
    }

    /** Tutup koneksi untuk reconnect tanpa membersihkan antrean DS dan tanpa mengubah state. */
    fun abortForReconnect() {
        // intentionalClose keeps the reader and listener from reporting the resulting close as a
        // connection loss.
        intentionalClose = true
        loggedIn = false
        closeUdp()
        runCatching { ws?.cancel() }
        ws = null
        // Closing the socket unblocks the direct-socket reader's read, which then leaves its loop
        // on the reader thread.
        closeDirectSocket()
    }

    private fun closeDirectSocket() {
        try { dsSocket?.close() } catch (_: Exception) { }
    }

    // Called from disconnect and from the reader thread's finally, so every step tolerates
    // already-null fields. The running flag and queues are cleared before the interrupt so the
    // writer cannot pick up another frame, and the stream is closed under the lock so it cannot
    // interrupt a write.
    private fun cleanupDirectSocket() {
        dsWriterRunning = false
        dsControlQueue.clear()
        dsAudioQueue.clear()
        try { dsWriterThread?.interrupt() } catch (_: Exception) { }
        dsWriterThread = null
        synchronized(dsWriteLock) {
            try { dsOutput?.close() } catch (_: Exception) { }
            dsOutput = null
        }
        closeDirectSocket()
        dsSocket = null
        dsThread = null
    }

    fun talkOn(): Boolean {
        // Opens an 800 ms window in which shouldMirrorControlAudio returns true, so the start of
        // each talk burst also goes over the control path.
        redundancyWarmupUntil = System.currentTimeMillis() + 800L
        udp?.setRealtimeActive(true)
        // Every call consumes a new "ti", even if the send then fails.
        val ti = talkSeq.getAndIncrement()
        // The result comes from the transport's send. On the direct socket it is true whenever the
        // output exists, since the frame is only queued.
        return send(JSONObject().put("talk", "on").put("ti", ti))
    }

    fun talkOff() {
        // The off request is sent before UDP realtime mode is turned off.
        send(JSONObject().put("talk", "off"))
        udp?.setRealtimeActive(false)
    }

    /** Minta antrean talk ke server. */
    fun requestTalkSlot() {
        if (!loggedIn) return
        send(JSONObject().put("wait_talk", true))
    }

    // Tries UDP first. Both endpoint kinds support sequenced control audio, so every frame also
    // goes over the control path whether or not UDP accepted it. The caller's seq is used here,
    // unlike sendAudioBatch, which uses txSeq.
    fun sendAudio(opus: ByteArray, seq: Int) {
        if (!loggedIn || opus.isEmpty()) return
        val transport = udp
        val udpSent = transport?.let { it.isReady && it.send(opus, seq) } == true
        if (udpSent && supportsSequencedControlAudio) {
            sendSequencedControlAudio(opus, seq)
            return
        }
        if (udpSent) return
        sendSequencedControlAudio(opus, seq)
    }

    // WebSocket frames are [op][seq low][seq high][opus]; for seq 0x1234 the header is 01 34 12.
    // The direct socket wraps the same payload in an 0xFF length header through
    // sendDirectSocketAudio.
    private fun sendSequencedControlAudio(opus: ByteArray, seq: Int): Boolean {
        return when (endpoint) {
            is PttEndpoint.DirectSocket -> sendDirectSocketAudio(opus, seq)
            is PttEndpoint.WebSocket -> {
                val frame = ByteArray(3 + opus.size)
                frame[0] = BIN_OP_AUDIO_PRIMARY.toByte()
                frame[1] = (seq and 0xff).toByte()
                frame[2] = ((seq ushr 8) and 0xff).toByte()
                System.arraycopy(opus, 0, frame, 3, opus.size)
                sendBinary(frame)
            }
            else -> {
                val b64 = Base64.encodeToString(opus, Base64.NO_WRAP)
                send(JSONObject().put("a", b64), false)
            }
        }
    }

    // True for both endpoint variants, so control-path audio is always available as a fallback or
    // mirror.
    private val supportsSequencedControlAudio: Boolean
        get() = endpoint is PttEndpoint.DirectSocket || endpoint is PttEndpoint.WebSocket

    /** Kirim batch audio frame per frame lewat UDP, dengan salinan jalur kontrol bila perlu. */
    fun sendAudioBatch(frames: List<ByteArray>) {
        // The mirroring decision is made once per batch. Each frame takes the next txSeq, and the
        // UDP copy and any control copy share that seq so a receiver can drop the duplicate, as
        // deliverIncomingAudio does for inbound audio.
        if (!loggedIn || frames.isEmpty()) return
        val transport = udp
        // Salinan jalur kontrol dikirim saat UDP gagal atau saat jaringan dinilai buruk.
        val mirrorControl = supportsSequencedControlAudio && shouldMirrorControlAudio(transport)
        for (frame in frames) {
            val seq = txSeq
            val udpSent = transport?.let { it.isReady && it.send(frame, seq) } == true
            // A frame is sent over the control path when UDP did not take it, or when mirroring is
            // on for the whole batch.
            if (!udpSent || mirrorControl) {
                sendSequencedControlAudio(frame, seq)
            }
            txSeq = (txSeq + 1) and 0xffff
        }
    }

    // Wall-clock end of the talk-start mirroring window set by talkOn.
    @Volatile
    private var redundancyWarmupUntil = 0L

    // Mirrors when any of three rules holds: still within the talk-start window, server-reported
    // loss at least 3 %, or jitter at least 55 ms. Example: loss 2 and jitter 54 do not trigger
    // mirroring, but loss 3 alone does.
    private fun shouldMirrorControlAudio(transport: UdpAudioTransport?): Boolean {
        val now = System.currentTimeMillis()
        if (now <= redundancyWarmupUntil) return true
        val bad = remoteLossPercent >= 3 || remoteJitterMs >= 55
        if (bad) return true
        // Jika server berhenti mengirim paket UDP sejenak, kirim salinan sampai UDP pulih.
        // Mirroring starts once UDP has heard nothing from the server for 1800 ms or more. With no
        // transport this is false, but every frame then fails the UDP send and takes the control
        // path anyway.
        return transport?.millisSinceLastServerPacket()?.let { it in 1800..Long.MAX_VALUE } ?: false
    }

    // Last values from the server's "net_hint", clamped to 0..100 percent and 0..500 ms in
    // dispatch.
    @Volatile
    private var remoteLossPercent = 0

    @Volatile
    private var remoteJitterMs = 0

    private fun sendBatchViaControl(frames: List<ByteArray>) {
        if (frames.isEmpty()) return
        when (endpoint) {
            is PttEndpoint.DirectSocket -> {
                for (f in frames) {
                    sendDirectSocketAudio(f, txSeq)
                    txSeq = (txSeq + 1) and 0xffff
                }
            }
            is PttEndpoint.WebSocket -> {
                for (f in frames) {
                    val frame = ByteArray(3 + f.size)
                    frame[0] = BIN_OP_AUDIO_PRIMARY.toByte()
                    frame[1] = (txSeq and 0xff).toByte()
                    frame[2] = ((txSeq ushr 8) and 0xff).toByte()
                    System.arraycopy(f, 0, frame, 3, f.size)
                    sendBinary(frame)
                    txSeq = (txSeq + 1) and 0xffff
                }
            }
            else -> {
                val sb = StringBuilder()
                for (f in frames) {
                    sb.append(Base64.encodeToString(f, Base64.NO_WRAP))
                    sb.append('-')
                    txSeq = (txSeq + 1) and 0xffff
                }
                send(JSONObject().put("a", sb.toString()), false)
            }
        }
    }

    // Not gated on loggedIn. currentChannel changes only when the server answers with a
    // channel+uniq message; the uniq here is time-based, e.g. "ch-<millis>".
    fun changeChannel(channel: Int): Boolean = send(
        JSONObject()
            .put("channel", channel)
            .put("uniq", "ch-${System.currentTimeMillis()}"),
    )

    // Pass the uniq received in onChannelKeyRequired. A blank uniq is replaced with a time-based
    // "key-<millis>" value.
    fun submitChannelKey(channel: Int, uniq: String, key: String): Boolean {
        if (!loggedIn) return false
        return send(
            JSONObject()
                .put("channel_key", key)
                .put("channel", channel)
                .put("uniq", uniq.ifBlank { "key-${System.currentTimeMillis()}" }),
        )
    }

    // A negative dir sends "down"; zero or positive sends "up".
    fun navChannel(from: Int, dir: Int): Boolean {
        if (!loggedIn) return false
        return send(
            JSONObject()
                .put("nav", if (dir < 0) "down" else "up")
                .put("from", from)
                .put("uniq", "nav-${System.currentTimeMillis()}"),
        )
    }

    // Not gated on loggedIn. dir is sent unchanged, and the reply arrives as a channel change or
    // failure message.
    fun scanChannel(fromChannel: Int, dir: Int): Boolean {
        return send(
            JSONObject()
                .put("channel", fromChannel)
                .put("uniq", "scan-${System.currentTimeMillis()}")
                .put("scan", true)
                .put("dir", dir),
        )
    }

    // "ds" carries this device's elapsedRealtime. When a "dr" reply arrives, dispatch subtracts
    // its value from the current time to get the latency. The local loss and jitter snapshot and
    // the device status ride along in the same message.
    fun heartbeat(): Boolean {
        if (!loggedIn) return false
        val now = SystemClock.elapsedRealtime()
        lastHeartbeatSentAt = now
        // Only the first unanswered heartbeat sets the pending time, so inflightLatencyMs grows
        // across missed replies.
        if (heartbeatPendingSince == 0L) heartbeatPendingSince = now
        val health = AudioNetworkHealth.snapshot()
        val payload = JSONObject()
            .put("ds", now)
            .put("net", JSONObject().put("loss", health.lossPercent).put("jitter", health.jitterMs))
        appendDeviceStatus(payload)
        return send(payload)
    }

    fun reportLatency(ms: Int) {
        if (!loggedIn) return
        send(JSONObject().put("latency_ms", ms))
    }

    fun reportSilentStatus(silent: Boolean) {
        if (!loggedIn) return
        send(JSONObject().put("silent", silent))
    }

    fun updateName(name: String) {
        if (!loggedIn) return
        // The name is sanitized before sending, so the server may receive text that differs from
        // the argument.
        send(JSONObject().put("name", DisplayTextSanitizer.sanitizeDisplayName(name)))
    }

    // Not gated on loggedIn. The reply is handled by the channels_list+items branch of dispatch.
    fun requestChannelsList() {
        send(JSONObject().put("channels_list", true).put("uniq", "ch-list-${System.currentTimeMillis()}"))
    }

    fun startPrivateConversation(key: String) {
        if (!loggedIn) return
        // The key is trimmed before sending.
        send(JSONObject().put("private_start", true).put("key", key.trim()))
    }

    fun invitePrivateConversation(targetId: Int) {
        if (!loggedIn || targetId <= 0) return
        // The target id goes in both "private_invite" and "target".
        send(JSONObject().put("private_invite", targetId).put("target", targetId))
    }

    fun acceptPrivateConversation(roomId: String) {
        if (!loggedIn || roomId.isBlank()) return
        // The room id goes in both "private_accept" and "room".
        send(JSONObject().put("private_accept", roomId).put("room", roomId))
    }

    fun declinePrivateConversation(roomId: String) {
        if (!loggedIn || roomId.isBlank()) return
        send(JSONObject().put("private_decline", roomId).put("room", roomId))
    }

    fun leavePrivateConversation() {
        if (!loggedIn) return
        send(JSONObject().put("private_leave", true))
    }

    fun sendPoke(targetId: Int) {
        if (!loggedIn) return
        send(JSONObject().put("poke", true).put("target", targetId))
    }

    // Optional fields are omitted when blank or, for replyToId, not positive. The server's answer
    // comes back as onDmSent or onDmError carrying the same localId.
    fun sendDirectMessage(
        localId: String,
        to: Int,
        body: String,
        messageType: String = "text",
        mediaId: String? = null,
        uploadToken: String? = null,
        replyToId: Int? = null,
    ): Boolean {
        if (!loggedIn) return false
        val payload = JSONObject()
            .put("dm_send", true)
            .put("local_id", localId)
            .put("to", to)
            .put("body", body)
            .put("message_type", messageType)
        if (!mediaId.isNullOrBlank()) payload.put("media_id", mediaId)
        if (!uploadToken.isNullOrBlank()) payload.put("upload_token", uploadToken)
        if (replyToId != null && replyToId > 0) payload.put("reply_to_id", replyToId)
        return send(payload)
    }

    fun sendDmTyping(to: Int, typing: Boolean): Boolean {
        if (!loggedIn || to <= 0) return false
        // Returns false without sending when not logged in or when the recipient id is not
        // positive.
        return send(JSONObject().put("dm_typing", true).put("to", to).put("typing", typing))
    }

    fun sendReaction(kind: String, targetId: Int): Boolean {
        if (!loggedIn || targetId <= 0) return false
        // The reply comes back as "react_ok" or "react_err" in dispatch.
        return send(JSONObject().put("react", kind).put("target", targetId))
    }

    fun markAnnouncementSeen(announcementId: Long) {
        if (!loggedIn || announcementId <= 0L) return
        send(JSONObject().put("announcement_seen", announcementId))
    }

    // All moderation requests share the "action" key and skip non-positive targets. Failures come
    // back through "mod_error" and onModerationError.
    fun assignOperator(targetId: Int) {
        if (!loggedIn || targetId <= 0) return
        send(JSONObject().put("action", "assign_op").put("target", targetId))
    }

    fun revokeOperator(targetId: Int) {
        if (!loggedIn || targetId <= 0) return
        send(JSONObject().put("action", "revoke_op").put("target", targetId))
    }

    fun setModerator(targetId: Int) {
        if (!loggedIn || targetId <= 0) return
        send(JSONObject().put("action", "set_mod").put("target", targetId))
    }

    fun setSilent(targetId: Int, on: Boolean) {
        if (!loggedIn || targetId <= 0) return
        send(JSONObject().put("action", "silent").put("target", targetId).put("on", on))
    }

    fun freezeReaction(targetId: Int, durationMin: Int) {
        if (!loggedIn || targetId <= 0) return
        // durationMin is sent unchanged as "duration"; there is no range check here.
        send(
            JSONObject()
                .put("action", "freeze_react")
                .put("target", targetId)
                .put("duration", durationMin)
        )
    }

    fun unfreezeReaction(targetId: Int) {
        if (!loggedIn || targetId <= 0) return
        send(JSONObject().put("action", "unfreeze_react").put("target", targetId))
    }

    fun hangupUser(targetId: Int) {
        if (!loggedIn || targetId <= 0) return
        send(JSONObject().put("action", "hangup").put("target", targetId))
    }

    fun blockUser(targetId: Int) {
        if (!loggedIn || targetId <= 0) return
        send(JSONObject().put("action", "block").put("target", targetId))
    }

    // elapsedRealtime of the most recent heartbeat. It is used as the ping time when a "dr" reply
    // carries no positive value.
    @Volatile
    private var lastHeartbeatSentAt: Long = 0L

    // Last rate hint reported by maybeApplyLocalRateHint. Server "rate" messages do not change it.
    @Volatile
    private var localRateLow = false

    @Volatile
    private var lastLocalRateHintAt: Long = 0L

    /**
     * Kirim JSON ke server.
     * priority=false diperlakukan sebagai audio yang boleh dibuang saat antrean penuh.
     */
    private fun send(obj: JSONObject, priority: Boolean = true): Boolean = sendRaw(obj.toString(), priority)

    // Returns true when the text was handed to the transport. On the direct socket that means
    // queued, not written. Control frames are never dropped here; only non-priority audio is.
    private fun sendRaw(text: String, priority: Boolean = true): Boolean {
        return when (endpoint) {
            is PttEndpoint.WebSocket -> {
                val socket = ws ?: return false
                if (!priority) {
                    // Thresholds with hysteresis: above 12 KiB queued, the frame is dropped and
                    // the low hint raised; at or below 4 KiB the hint clears. Example: at 8 KiB
                    // the frame is sent and the hint is left as it was.
                    val queued = try { socket.queueSize() } catch (_: Exception) { 0L }
                    // Antrean WS terlalu penuh: buang frame non-prioritas.
                    if (queued > WS_AUDIO_QUEUE_DROP_BYTES) {
                        dsDroppedAudioFrames.incrementAndGet()
                        maybeApplyLocalRateHint(true)
                        return false
                    }
                    if (queued <= WS_AUDIO_QUEUE_RECOVER_BYTES) {
                        maybeApplyLocalRateHint(false)
                    }
                }
                val sent = socket.send(text)
                // A refused WebSocket send of audio counts as a drop, just like a queue-size drop.
                if (!sent && !priority) {
                    dsDroppedAudioFrames.incrementAndGet()
                    maybeApplyLocalRateHint(true)
                }
                sent
            }
            is PttEndpoint.DirectSocket -> {
                if (dsOutput == null) return false
                // The direct socket carries newline-delimited JSON; the reader splits lines on
                // '\n'.
                val bytes = (text + "\n").toByteArray(Charsets.UTF_8)
                if (priority) {
                    // The control queue is unbounded, so this offer succeeds.
                    dsControlQueue.offer(bytes)
                } else {
                    // Antrean audio penuh: buang frame tertua.
                    if (!dsAudioQueue.offer(bytes)) {
                        dsAudioQueue.poll()
                        dsDroppedAudioFrames.incrementAndGet()
                        maybeApplyLocalRateHint(low = true)
                        dsAudioQueue.offer(bytes)
                    } else if (dsAudioQueue.size <= DS_AUDIO_QUEUE_RECOVER_FRAMES) {
                        maybeApplyLocalRateHint(low = false)
                    }
                }
                true
            }
        }
    }

    // Used only on the WebSocket path. priority defaults to false, so binary audio gets the same
    // 12 KiB / 4 KiB queue rules as non-priority text.
    private fun sendBinary(bytes: ByteArray, priority: Boolean = false): Boolean {
        val socket = ws ?: return false
        if (!priority) {
            val queued = try { socket.queueSize() } catch (_: Exception) { 0L }
            if (queued > WS_AUDIO_QUEUE_DROP_BYTES) {
                dsDroppedAudioFrames.incrementAndGet()
                maybeApplyLocalRateHint(low = true)
                return false
            }
            if (queued <= WS_AUDIO_QUEUE_RECOVER_BYTES) {
                maybeApplyLocalRateHint(low = false)
            }
        }
        val sent = socket.send(bytes.toByteString())
        if (!sent && !priority) {
            dsDroppedAudioFrames.incrementAndGet()
            maybeApplyLocalRateHint(low = true)
        }
        return sent
    }

    // Builds 0xFF, a 4-byte little-endian body length, then [op][seq low][seq high][opus].
    // Example: 40 bytes of opus gives a 43-byte body and a 48-byte frame starting FF 2B 00 00 00
    // 01. The lead 0xFF never occurs in UTF-8 text, which lets binary frames share the stream with
    // JSON lines.
    private fun sendDirectSocketAudio(opus: ByteArray, seq: Int): Boolean {
        if (dsOutput == null) return false
        if (opus.isEmpty()) return false
        val payload = ByteArray(3 + opus.size)
        val body = payload.size
        val frame = ByteArray(5 + body) // 0xFF + u32LE(body) + payload
        frame[0] = 0xff.toByte()
        frame[1] = (body and 0xff).toByte()
        frame[2] = ((body ushr 8) and 0xff).toByte()
        frame[3] = ((body ushr 16) and 0xff).toByte()
        frame[4] = ((body ushr 24) and 0xff).toByte()
        payload[0] = BIN_OP_AUDIO_PRIMARY.toByte()
        payload[1] = (seq and 0xff).toByte()
        payload[2] = ((seq ushr 8) and 0xff).toByte()
        System.arraycopy(opus, 0, payload, 3, opus.size)
        System.arraycopy(payload, 0, frame, 5, payload.size)
        // When the queue is full, the oldest queued frame is dropped so the newest audio is kept.
        if (!dsAudioQueue.offer(frame)) {
            dsAudioQueue.poll()
            dsDroppedAudioFrames.incrementAndGet()
            maybeApplyLocalRateHint(low = true)
            dsAudioQueue.offer(frame)
        } else if (dsAudioQueue.size <= DS_AUDIO_QUEUE_RECOVER_FRAMES) {
            maybeApplyLocalRateHint(low = false)
        }
        return true
    }

    // Reports only changes of state, and at most one per 2 s. Example: low at t=0, then recovery
    // at t=1.5 s is ignored, and the next recovery call after t=2 s is reported.
    private fun maybeApplyLocalRateHint(low: Boolean) {
        val now = System.currentTimeMillis()
        if (low == localRateLow) return
        if (now - lastLocalRateHintAt < LOCAL_RATE_HINT_MIN_INTERVAL_MS) return
        localRateLow = low
        lastLocalRateHintAt = now
        callbacks.onRateHint(low)
    }

    private fun setState(s: PttConnectionState, message: String?) {
        state = s
        callbacks.onStateChange(s, message)
    }

    // Sent first on both transports; the server's "lg" reply then leads to the login payload.
    private fun buildClientHello(): JSONObject =
        JSONObject().put("client", PROTOCOL_VERSION)

    private fun isUpdateRequiredHint(reason: String?, code: Int): Boolean {
        // Case-insensitive substring match on the reason text. A null reason never matches;
        // "Please UPDATE the app" does.
        val text = reason?.lowercase().orEmpty()
        return text.contains("incompatible") ||
            text.contains("update") ||
            text.contains("upgrade") ||
            text.contains("terlalu lama") ||
            text.contains("tidak didukung")
    }

    private fun updateMessage(reason: String?): String {
        val value = reason?.trim().orEmpty()
        // A blank reason, "incompatible", or a reason starting with "closed:" becomes the built-in
        // message; any other reason is shown trimmed.
        return if (value.isBlank() || value.equals("incompatible", ignoreCase = true) || value.startsWith("closed:", ignoreCase = true)) {
            "Versi aplikasi terlalu lama. Mohon perbarui dari Play Store untuk melanjutkan."
        } else {
            value
        }
    }

    // Appends each read to pending and extracts as many complete frames as it holds. An incomplete
    // frame waits for more bytes. Binary 0xFF frames and newline-terminated JSON lines may be
    // interleaved in any order.
    private fun readDirectSocketFrames(socket: SSLSocket) {
        val input = socket.getInputStream()
        val chunk = ByteArray(8192)
        var pending = ByteArray(0)
        while (!intentionalClose) {
            val read = input.read(chunk)
            if (read < 0) return
            if (read == 0) continue
            pending += chunk.copyOf(read)
            // Fails the session if unconsumed bytes pass 1 MiB, for example a line that never gets
            // its newline.
            if (pending.size > MAX_PACK_BYTES) {
                throw IOException("DS menerima frame terlalu besar")
            }
            while (true) {
                // Frame audio biner: 0xFF, u32LE panjang, payload = [op][speakerId u32LE][seq u16LE] + opus
                if (pending.isNotEmpty() && (pending[0].toInt() and 0xff) == 0xff) {
                    if (pending.size < 5) break
                    // Little-endian length; bytes 2B 00 00 00 give 43.
                    val body = (pending[1].toInt() and 0xff) or
                        ((pending[2].toInt() and 0xff) shl 8) or
                        ((pending[3].toInt() and 0xff) shl 16) or
                        ((pending[4].toInt() and 0xff) shl 24)
                    // A length with its top bit set becomes negative and is also rejected, ending
                    // the session.
                    if (body < 1 || body > DS_MAX_BINARY_PAYLOAD_BYTES) {
                        throw IOException("Panjang frame biner DS tidak valid: $body")
                    }
                    // The rest of the frame has not arrived yet, so the loop waits for the next
                    // read.
                    if (pending.size < 5 + body) break
                    val payload = pending.copyOfRange(5, 5 + body)
                    pending = pending.copyOfRange(5 + body, pending.size)
                    lastMessageAt = System.currentTimeMillis()
                    handleIncomingBinaryAudio(payload)
                    continue
                }
                val newline = pending.indexOfFirst { it.toInt() == '\n'.code }
                if (newline < 0) break
                // trimEnd drops a trailing '\r', so CRLF-terminated lines parse too.
                val line = String(pending, 0, newline, Charsets.UTF_8).trimEnd()
                pending = pending.copyOfRange(newline + 1, pending.size)
                if (line.isBlank() || intentionalClose) continue
                lastMessageAt = System.currentTimeMillis()
                // Lines that are not valid JSON objects are skipped without ending the session.
                val msg = try { JSONObject(line) } catch (_: Exception) { continue }
                dispatch(msg)
            }
        }
    }

    // ── UDP transport (lihat UdpAudioTransport.kt) ────────────────────────

    private fun startUdpIfOffered(msg: JSONObject) {
        // Always closes any existing transport first, so an auth ok without UDP fields leaves no
        // UDP. A token, a key and a positive port are all required. The host is always UDP_HOST,
        // never taken from the message.
        closeUdp()
        val token = msg.optString("udp_token")
        if (token.isEmpty()) return
        val key = msg.optString("udp_key"); if (key.isEmpty()) return
        val port = msg.optInt("udp_port", 0); if (port <= 0) return
        val host = UDP_HOST
        Log.i(TAG, "UDP ditawarkan server → $host:$port, membuka transport")
        // Inbound UDP audio enters the same deduplication as control-path audio. The ready and
        // not-ready callbacks tell the server through "udp_ready", and the UDP latency goes
        // straight to onLatency.
        udp = UdpAudioTransport(
            host,
            port,
            token,
            key,
            { spk, frame, seq, overlay -> deliverIncomingAudio(spk, frame, seq, overlay) },
            {
                Log.i(TAG, "UDP siap, kirim udp_ready ke server")
                send(JSONObject().put("udp_ready", true))
            },
            {
                Log.w(TAG, "UDP tidak siap, kirim udp_ready=false ke server")
                send(JSONObject().put("udp_ready", false))
            },
            { ms -> callbacks.onLatency(ms) },
        ).also { it.start() }
    }

    private fun closeUdp() {
        // Errors from close are ignored so the field is always cleared.
        udp?.let { runCatching { it.close() } }
        udp = null
    }

    // ── Dispatcher JSON ────────────────

    private fun dispatch(msg: JSONObject) {
        // Update checks come before every other key, so such a message is never dispatched
        // further. After that, the first matching branch wins, so the order below decides which
        // key takes precedence in combined messages.
        if (msg.has("upgrade") || msg.optBoolean("need_update", false)) {
            loggedIn = false
            callbacks.onUpdateRequired(
                msg.optString(
                    "message",
                    "Versi aplikasi terlalu lama. Mohon perbarui dari Play Store untuk melanjutkan.",
                ),
            )
            return
        }
        when {
            msg.has("auth") -> handleAuth(msg)
            // "lg" prompts the login payload only while not logged in, so later prompts are
            // ignored.
            msg.has("lg") && !loggedIn -> sendLoginPayload()
            // A server ping: its "ds" value is echoed back at once as "dr" through the control
            // queue.
            msg.has("ds") -> sendRaw(JSONObject().put("dr", msg.optLong("ds")).toString())
            msg.has("dr") -> {
                val echoedPingSentAt = msg.optLong("dr", 0L)
                // A missing or non-positive echo falls back to the last local heartbeat time.
                val pingSentAt = if (echoedPingSentAt > 0L) echoedPingSentAt else lastHeartbeatSentAt
                heartbeatPendingSince = 0L
                // Skipped while UDP is active, since the UDP transport reports latency itself.
                // Example: sent at 1000 and now 1120 gives 120; results outside 0..10000 are
                // discarded.
                if (pingSentAt > 0L && !isUdpActive) {
                    val ms = (SystemClock.elapsedRealtime() - pingSentAt).toInt()
                    if (ms in 0..10000) callbacks.onLatency(ms)
                }
            }
            msg.has("user_permissions") ->
                callbacks.onUserPermissionsChanged(parseDeniedUserPermissions(msg.optJSONObject("user_permissions")))
            msg.has("private_joined") -> {
                val members = msg.optJSONArray("members")
                // A missing members array gives an empty list.
                val memberIds = buildList {
                    if (members != null) {
                        for (i in 0 until members.length()) add(members.optInt(i))
                    }
                }
                callbacks.onPrivateConversationJoined(
                    roomId = msg.optString("room"),
                    ownerId = msg.optInt("owner", 0),
                    members = memberIds,
                )
            }
            msg.has("private_left") -> callbacks.onPrivateConversationLeft()
            // "channel" falls back to currentChannel when absent.
            msg.has("private_invite") -> callbacks.onPrivateConversationInvite(
                PrivateConversationInvite(
                    msg.optString("private_invite"),
                    msg.optInt("from_id", 0),
                    msg.optString("from_name"),
                    msg.optInt("channel", currentChannel),
                )
            )
            msg.has("private_failed") -> callbacks.onPrivateConversationFailed(
                msg.optString("toast", "Gagal masuk percakapan privat.")
            )
            msg.has("private_key_required") -> callbacks.onPrivateConversationFailed(
                "Key percakapan privat wajib diisi."
            )
            msg.has("private_status") -> callbacks.onPrivateConversationMember(
                msg.optInt("private_status", 0),
                msg.optInt("on", 0) == 1 || msg.optBoolean("on", false),
                msg.optString("room", ""),
            )
            msg.has("private_member") -> callbacks.onPrivateConversationMember(
                msg.optInt("private_member", 0),
                msg.optInt("on", 0) == 1 || msg.optBoolean("on", false),
                msg.optString("room", ""),
            )
            msg.has("private_declined") -> {
                val name = msg.optString("name")
                callbacks.onToast(
                    if (name.isNotBlank()) "$name menolak undangan privat." else "Undangan privat ditolak."
                )
            }
            // Requires "dm" to be true, so a false "dm" falls through to later branches.
            msg.has("dm") && msg.optBoolean("dm") -> callbacks.onDmMessage(
                msg.optInt("from", 0),
                msg.optString("from_name"),
                msg.optNullableString("from_avatar"),
                msg.optString("body"),
                msg.optInt("id", 0),
                msg.optString("created_at"),
                msg.optString("message_type", "text"),
                msg.optNullableString("media_id"),
                msg.optString("media_url").takeIf { it.isNotBlank() },
                msg.optString("media_mime").takeIf { it.isNotBlank() },
                msg.optNullableLong("media_duration_ms"),
                msg.optPositiveInt("reply_to_id"),
                msg.optNullableString("reply_to_body"),
                msg.optNullableString("reply_to_sender_name"),
                msg.optNullableString("reply_to_type"),
                msg.optBoolean("request_pending", false),
            )
            msg.has("dm_sent") -> callbacks.onDmSent(
                msg.optString("local_id"),
                msg.optInt("id", 0),
                msg.optInt("to", 0),
                msg.optString("created_at"),
                msg.optString("message_type", "text"),
                msg.optNullableString("media_id"),
                msg.optString("media_url").takeIf { it.isNotBlank() },
                msg.optString("media_mime").takeIf { it.isNotBlank() },
                msg.optNullableLong("media_duration_ms"),
                msg.optPositiveInt("reply_to_id"),
                msg.optNullableString("reply_to_body"),
                msg.optNullableString("reply_to_sender_name"),
                msg.optNullableString("reply_to_type"),
                msg.optBoolean("request_pending", false),
            )
            msg.has("dm_error") -> callbacks.onDmError(
                msg.optString("local_id"),
                msg.optString("code", "ERROR"),
                msg.optString("message", "Gagal mengirim pesan."),
            )
            msg.has("dm_unread") -> callbacks.onDmUnread(msg.optInt("dm_unread", 0))
            msg.has("dm_unread_peer") -> callbacks.onDmUnreadPeer(
                msg.optInt("dm_unread_peer", 0),
                msg.optInt("count", 0),
            )
            msg.has("dm_read") -> callbacks.onDmRead(msg.optInt("by", 0))
            msg.has("dm_request_accepted") -> callbacks.onDmRequestAccepted(msg.optInt("by", 0))
            // Needs a positive sender id; "typing" defaults to true.
            msg.has("dm_typing") && msg.optBoolean("dm_typing") -> {
                val peerId = msg.optInt("from", 0)
                if (peerId > 0) callbacks.onDmTyping(peerId, msg.optBoolean("typing", true))
            }
            msg.has("dm_unread_by_peer") -> {
                val arr = msg.optJSONArray("dm_unread_by_peer")
                val map = mutableMapOf<Int, Int>()
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val item = arr.optJSONObject(i) ?: continue
                        map[item.optInt("peer", 0)] = item.optInt("count", 0)
                    }
                }
                callbacks.onDmUnreadByPeer(map)
            }
            msg.has("a") -> {
                val audio = msg.optString("a")
                val speakerId = msg.optInt("i", 0)
                // Audio JSON diabaikan saat UDP aktif, kecuali dari speaker 0.
                val allowControlAudio = speakerId == 0 || !isUdpActive
                if (audio.isNotEmpty() && speakerId != selfId && allowControlAudio) {
                    callbacks.onAudio(speakerId, audio, overlay = false)
                }
            }
            msg.has("b") -> {
                val audio = msg.optString("b")
                val speakerId = msg.optInt("i", 0)
                // Overlay audio in JSON is used only while UDP is inactive, and never from this
                // client's own id.
                if (audio.isNotEmpty() && speakerId != selfId && !isUdpActive) {
                    callbacks.onAudio(speakerId, audio, overlay = true)
                }
            }
            msg.has("barge_start") -> callbacks.onBargeStart(msg.optInt("barge_start", 0))
            msg.has("barge_end") -> callbacks.onBargeEnded(msg.optInt("barge_end", 0))
            msg.has("sundul") -> {
                val bargerId = msg.optInt("sundul", 0)
                val bargerName = msg.optString("sname", "")
                callbacks.onBargedBy(bargerId, bargerName)
            }
            msg.has("sundul_off") -> callbacks.onBargeEnded(msg.optInt("sundul_off", 0))
            msg.has("tres") -> {
                // A toast on the talk response is shown before the response callback runs.
                if (msg.has("toast")) callbacks.onToast(msg.optString("toast"))
                callbacks.onTalkResponse(
                    code = msg.optInt("tres", 0),
                    overlay = msg.optInt("overlay", 0) == 1,
                    unverifiedLimit = msg.optBoolean("unverified_limit", false),
                )
            }
            msg.has("talk") -> callbacks.onTalk(msg.optInt("i", 0), msg.optString("talk") == "on")
            // Several flags accept either 1 or true. battery defaults to -1, and a blank "arank"
            // becomes null.
            msg.has("join") -> callbacks.onMemberJoin(
                ChannelMember(
                    id = msg.optInt("join"),
                    name = msg.optString("name"),
                    code = msg.optString("code"),
                    info = msg.optString("info"),
                    location = msg.optString("l"),
                    isVerified = msg.optBoolean("iv", false),
                    dmEnabled = msg.optInt("de", 0) == 1 || msg.optBoolean("de", false),
                    avatarPath = msg.optString("h"),
                    latencyMs = msg.optInt("lt", 0),
                    isSilent = msg.optInt("sl", 0) == 1 || msg.optBoolean("sl", false),
                    isPrivateConversation = msg.optInt("pr", 0) == 1 || msg.optBoolean("pr", false),
                    isOperator = msg.optBoolean("op", false),
                    isSilenced = msg.optBoolean("silenced", false),
                    accountRole = msg.optString("ur", "user"),
                    channelRole = msg.optString("cr", "user"),
                    adminRank = msg.optString("arank", "").ifBlank { null },
                    appVersion = msg.optString("av", ""),
                    connectionRoute = msg.optString("crt", ""),
                    batteryPercent = msg.optInt("bt", -1),
                    batteryCharging = msg.optInt("bc", 0) == 1 || msg.optBoolean("bc", false),
                    networkType = msg.optString("nt", ""),
                ),
                channel = msg.optInt("cnum", -1),
            )
            msg.has("part") -> callbacks.onMemberLeft(msg.optInt("part"), msg.optInt("cnum", -1))
            msg.has("uloc") -> callbacks.onMemberLocation(msg.optInt("uloc"), msg.optString("l"))
            // Excludes messages with "react" so a reaction carrying a name is not taken for a
            // rename.
            msg.has("name") && msg.has("i") && !msg.has("react") -> callbacks.onMemberName(msg.optInt("i"), msg.optString("name"))
            msg.has("ucode") -> callbacks.onMemberCode(msg.optInt("ucode", 0), msg.optString("code"))
            msg.has("pic") && msg.has("id") -> callbacks.onMemberAvatar(msg.optInt("id"), msg.optString("pic"))
            msg.has("lat") && msg.has("ms") -> callbacks.onMemberLatency(msg.optInt("lat"), msg.optInt("ms"))
            msg.has("bat") -> callbacks.onMemberBattery(
                msg.optInt("bat"),
                msg.optInt("p", -1),
                msg.optInt("c", 0) == 1 || msg.optBoolean("c", false),
            )
            msg.has("net") -> callbacks.onMemberNetworkType(msg.optInt("net"), msg.optString("nt", ""))
            msg.has("silent") -> callbacks.onMemberSilent(msg.optInt("silent", 0), msg.optInt("on", 0) == 1 || msg.optBoolean("on", false))
            msg.has("mstate") -> {
                // Messages tagged with another channel's "cnum" are ignored; untagged ones always
                // apply.
                if (!msg.has("cnum") || msg.optInt("cnum", -1) == currentChannel) {
                    callbacks.onMemberModerationState(
                        msg.optInt("mstate"),
                        msg.optBoolean("op", false),
                        msg.optBoolean("silenced", false),
                    )
                }
            }
            msg.has("moderator") -> {
                if (!msg.has("cnum") || msg.optInt("cnum", -1) == currentChannel) {
                    val moderatorId = msg.optInt("moderator", -1)
                    if (moderatorId >= 0) {
                        callbacks.onModeratorChanged(moderatorId)
                    }
                }
            }
            msg.has("cap") -> {
                val obj = msg.optJSONObject("cap")
                // A "cap" that is not an object yields the default ModerationCapability. maxOp
                // defaults to 3.
                callbacks.onCapabilityChanged(
                    if (obj != null) ModerationCapability(
                        obj.optBoolean("canAssignOp", false),
                        obj.optBoolean("canSetModerator", false),
                        obj.optBoolean("canTakeoverModerator", false),
                        obj.optBoolean("canSilent", false),
                        obj.optBoolean("canHangup", false),
                        obj.optBoolean("canBlock", false),
                        obj.optBoolean("canFreezeReaction", false),
                        obj.optInt("maxOp", 3),
                        obj.optInt("opCount", 0),
                    ) else ModerationCapability()
                )
            }
            msg.has("hangup") -> callbacks.onForceHangup(msg.optInt("hangup", 0))
            msg.has("code_update") -> callbacks.onCodeUpdate(msg.optString("code_update", ""))
            // Matches only when the flag is true; a false flag falls through to later branches.
            msg.optBoolean("profile_changed", false) ->
                callbacks.onProfileChanged(msg.optString("reason", ""))
            msg.has("mod_error") ->
                callbacks.onModerationError(msg.optString("mod_error", ""))
            // The server's answer to changeChannel, navChannel or scanChannel, all of which send a
            // "uniq".
            msg.has("channel") && msg.has("uniq") -> {
                currentChannel = msg.optInt("channel")
                callbacks.onChannelChanged(currentChannel)
            }
            msg.has("chfail") -> callbacks.onChannelFailed(msg.optInt("chfail"), msg.optString("toast", "Gagal pindah channel"))
            msg.has("chkey_required") -> callbacks.onChannelKeyRequired(msg.optInt("chkey_required"), msg.optString("uniq", ""), msg.optString("cname", ""))
            msg.has("chkey_failed") -> callbacks.onChannelKeyFailed(msg.optInt("chkey_failed"), msg.optString("uniq", ""), msg.optString("toast", "Key salah"))
            msg.has("fc") -> callbacks.onForceClose("Terputus", "Koneksi diputus server.", null)
            msg.has("force_move") -> callbacks.onForceMove(msg.optInt("force_move"), msg.optString("reason", ""))
            // A missing value defaults to 1, so only an explicit 0 reports low.
            msg.has("rate") -> callbacks.onRateHint(msg.optInt("rate", 1) == 0)
            msg.has("net_hint") -> {
                val hint = msg.optJSONObject("net_hint")
                if (hint != null) {
                    // Clamped values feed shouldMirrorControlAudio as well as the callback.
                    remoteLossPercent = hint.optInt("loss", 0).coerceIn(0, 100)
                    remoteJitterMs = hint.optInt("jitter", 0).coerceIn(0, 500)
                    callbacks.onNetworkProtection(remoteLossPercent, remoteJitterMs)
                }
            }
            msg.has("friend_event") -> callbacks.onFriendEvent(
                msg.optString("friend_event", ""),
                msg.optInt("peer_id", 0),
                msg.optString("peer_name", ""),
                msg.optString("relationship_status", "NONE"),
            )
            msg.has("poke") -> callbacks.onPoke(
                msg.optInt("from_id", 0),
                msg.optString("from_name", ""),
                msg.optInt("notif_id", 0)
            )
            msg.has("react_ok") -> callbacks.onReactionSent(msg.optString("react_ok"), msg.optInt("target", 0))
            msg.has("react_err") -> callbacks.onReactionFailed(msg.optString("toast", "Reaksi tidak dapat dikirim."))
            // Placed after react_ok and react_err, so those keys take precedence over a bare
            // "react".
            msg.has("react") -> callbacks.onReaction(msg.optString("react", ""), msg.optString("name", ""))
            msg.has("react_frozen") -> callbacks.onReactionFrozen(msg.optInt("react_frozen", 0) == 1, msg.optInt("minutes", 0))
            msg.has("announcement_dialog") || msg.has("message_dialog") -> {
                // The id comes from "aid" if present, otherwise "mid", and defaults to 0.
                val id = if (msg.has("aid")) msg.optLong("aid", 0L) else msg.optLong("mid", 0L)
                callbacks.onAnnouncementDialog(
                    AnnouncementDialog(
                        id,
                        msg.optString("title", "Pengumuman"),
                        msg.optString("message", ""),
                        msg.optString("category", "announcement"),
                    )
                )
            }
            // Reached only when no earlier branch matched; branches such as tres and channel
            // failure read their own toast.
            msg.has("toast") -> callbacks.onToast(msg.optString("toast"))
            // A "notice" is surfaced through onForceClose; this branch does not change the
            // connection flags.
            msg.has("notice") -> callbacks.onForceClose(
                msg.optString("title", "Pemberitahuan"),
                msg.optString("message", ""),
                msg.optString("reason").takeIf { it.isNotBlank() },
            )
            msg.has("chprofile_updated") -> callbacks.onChannelProfileUpdated(
                msg.optInt("chprofile_updated"),
                msg.optString("cname", ""),
                msg.optString("cinfo", ""),
                msg.optInt("creactions", 1) == 1,
            )
            else -> {
                // creactions dan cbarge_mode tidak menghentikan pemrosesan pesan yang sama.
                if (msg.has("creactions")) {
                    // Several channel keys are checked independently here, so one message can fire
                    // more than one callback.
                    callbacks.onChannelReactionsEnabled(msg.optInt("creactions", 1) == 1)
                }
                if (msg.has("cbarge_mode")) {
                    // safe_ms defaults to 180000 and has a floor of 1000; a value of 500 becomes
                    // 1000.
                    callbacks.onChannelBargeConfig(
                        msg.optString("cbarge_mode", "free") == "protected",
                        msg.optInt("cbarge_safe_ms", 180000).coerceAtLeast(1_000),
                        msg.optInt("cbarge_over", 1) == 1 || msg.optBoolean("cbarge_over", false),
                    )
                }
                if (msg.has("chlogo")) {
                    // The channel comes from "channel", then "cnum", then currentChannel.
                    val cnum = msg.optInt("channel", msg.optInt("cnum", currentChannel))
                    callbacks.onChannelLogoUpdated(cnum, msg.optString("chlogo", ""))
                    // Judul channel di pesan yang sama tetap diproses di bawah.
                    if (!msg.has("chtitle")) return
                }
                when {
                    // Only the first matching key in this inner block is handled.
                    msg.has("channel_locked") -> callbacks.onChannelLockChanged(msg.optInt("channel_locked"), true, msg.optString("reason", ""))
                    msg.has("channel_unlocked") -> callbacks.onChannelLockChanged(msg.optInt("channel_unlocked"), false, "")
                    msg.has("verified") -> callbacks.onVerified(msg.optBoolean("verified", false))
                    msg.has("verified_user") -> callbacks.onMemberVerified(
                        msg.optInt("verified_user", 0),
                        msg.optBoolean("iv", false),
                    )
                    msg.has("dm_user") -> callbacks.onMemberDmEnabled(
                        msg.optInt("dm_user", 0),
                        msg.optInt("de", 0) == 1 || msg.optBoolean("de", false),
                    )
                    msg.has("chtitle") -> {
                        callbacks.onChannelTitle(msg.optString("chtitle"), msg.optInt("cnum", -1))
                        if (msg.has("cgrace")) callbacks.onChannelGrace(msg.optBoolean("cgrace", false))
                        if (msg.has("creactions")) callbacks.onChannelReactionsEnabled(msg.optInt("creactions", 1) == 1)
                    }
                    msg.has("channel_numbers") -> {
                        // A channel_numbers value that is not an array is ignored without a
                        // callback.
                        val arr = msg.optJSONArray("channel_numbers")
                        if (arr != null) {
                            val numbers = mutableListOf<Int>()
                            for (i in 0 until arr.length()) numbers.add(arr.optInt(i))
                            callbacks.onChannelNumbers(numbers)
                        }
                    }
                    msg.has("channels_list") && msg.has("items") -> {
                        val arr = msg.optJSONArray("items")
                        if (arr != null) {
                            val list = mutableListOf<ChannelInfo>()
                            for (i in 0 until arr.length()) {
                                // Items default to "public" mode and a 200 member limit when those
                                // fields are missing.
                                val o = arr.getJSONObject(i)
                                list.add(
                                    ChannelInfo(
                                        o.optInt("n"),
                                        o.optString("nm"),
                                        o.optString("i"),
                                        o.optString("md", "public"),
                                        o.optBoolean("lk", false),
                                        o.optInt("mx", 200),
                                        o.optInt("cnt", 0),
                                        o.optBoolean("ld", false),
                                        o.optString("lg", ""),
                                        o.optBoolean("mb", false),
                                        o.optBoolean("pk", false),
                                        o.optString("rg", ""),
                                    )
                                )
                            }
                            callbacks.onChannelsList(list.sortedBy { it.number })
                        }
                    }
                }
            }
        }
    }

    // Sent with priority through sendRaw. Device fields are added only when non-blank, and the
    // location comes only from loginLocation's "loc" string.
    private fun sendLoginPayload() {
        val payload = JSONObject()
            .put("ws_token", wsToken)
            .put("version", PROTOCOL_VERSION)
            .put("sub", SUB_VERSION)
            .put("channel", initialChannel)
            .put("app_version", "5.0 - POC")
            .put("client_kind", "poc")
            .put("connection_route", currentRouteLabel())
        if (deviceId.isNotBlank()) payload.put("device_id", deviceId)
        if (androidId.isNotBlank()) payload.put("android_id", androidId)
        if (deviceLabel.isNotBlank()) payload.put("device_label", deviceLabel)
        deviceInfo?.let { payload.put("device_info", it) }
        loginLocation?.optString("loc")
            ?.takeIf { it.isNotBlank() }
            ?.let { payload.put("location", it) }
        appendDeviceStatus(payload)
        // connection_route above tells the server which transport was used: "ws" or the direct
        // host's first label.
        sendRaw(payload.toString())
    }

    private fun appendDeviceStatus(payload: JSONObject) {
        // A throwing or null provider adds nothing. Only a "bat" object and a non-blank "nt" are
        // copied, for both login and heartbeat.
        val status = try { deviceStatusProvider() } catch (_: Exception) { null } ?: return
        status.optJSONObject("bat")?.let { payload.put("bat", it) }
        status.optString("nt", "")
            .takeIf { it.isNotBlank() }
            ?.let { payload.put("nt", it) }
    }

    // For a direct host "Edge1.example.net" this yields "edge1".
    private fun currentRouteLabel(): String = when (val route = endpoint) {
        is PttEndpoint.DirectSocket -> route.host.substringBefore('.').lowercase()
        is PttEndpoint.WebSocket -> "ws"
    }

    /** Kirim payload lokasi asli tanpa modifikasi konten. */
    fun sendLocation(location: JSONObject) {
        // Sent as a priority control frame exactly as given.
        if (!loggedIn) return
        send(location)
    }

    private fun handleAuth(msg: JSONObject) {
        // Unknown auth values are ignored without a state change.
        when (msg.optString("auth")) {
            "ok" -> {
                // loggedIn is set before any callback, so handlers can send requests right away.
                loggedIn = true
                selfId = msg.optInt("id", 0)
                callbacks.onUserPermissionsChanged(parseDeniedUserPermissions(msg.optJSONObject("user_permissions")))
                currentChannel = msg.optInt("channel", initialChannel)
                val userCode = msg.optString("code", "")
                setState(PttConnectionState.CONNECTED, null)
                callbacks.onAuthOk(selfId, currentChannel, userCode)
                // UDP starts after onAuthOk. A re-authentication without UDP fields closes the
                // previous transport.
                startUdpIfOffered(msg)
                // Auth ok dapat membawa daftar nomor channel.
                msg.optJSONArray("channel_numbers")?.let { arr ->
                    val numbers = buildList {
                        for (i in 0 until arr.length()) add(arr.optInt(i))
                    }
                    // An empty channel list is not reported.
                    if (numbers.isNotEmpty()) callbacks.onChannelNumbers(numbers)
                }
            }
            "upgrade" -> {
                loggedIn = false
                callbacks.onUpdateRequired(
                    msg.optString(
                        "message",
                        "Versi aplikasi terlalu lama. Mohon perbarui dari Play Store untuk melanjutkan."
                    )
                )
            }
            "exit" -> {
                loggedIn = false
                // Marks the coming server close as intentional so it is not reported as a
                // connection loss.
                intentionalClose = true
                callbacks.onForceClose(
                    title = msg.optString("title", "Terputus"),
                    message = msg.optString("message", "Koneksi diputus server."),
                    reasonCode = msg.optString("reason").takeIf { it.isNotBlank() },
                )
            }
            "relog" -> {
                // Unlike exit, intentionalClose is left unset, so a later socket close can still
                // be reported as a loss.
                loggedIn = false
                callbacks.onForceClose(
                    title = "Login di perangkat lain",
                    message = "Akun Anda digunakan di perangkat lain.",
                    reasonCode = msg.optString("reason", "SESSION_REPLACED"),
                )
            }
            "retry" -> {
                loggedIn = false
                // The loss is reported here with the server's message, and intentionalClose keeps
                // the socket's own close from reporting it again.
                intentionalClose = true
                callbacks.onConnectionLost(msg.optString("message", "Layanan sesi sementara sibuk."))
            }
            "failed" -> {
                loggedIn = false
                // Moves to ERROR without closing the socket; the caller decides what happens next.
                setState(PttConnectionState.ERROR, null)
                callbacks.onAuthFailed()
            }
        }
    }

    /**
     * Baca field `user_permissions` dari auth ok atau pesan `user_permissions`.
     * Nilai false = fitur dinonaktifkan untuk akun ini.
     */
    private fun parseDeniedUserPermissions(payload: JSONObject?): Set<String> {
        // Only values that are exactly Boolean false count. For {"dm":false,"talk":true,"x":0} the
        // result is {"dm"}.
        if (payload == null) return emptySet()
        val denied = mutableSetOf<String>()
        val keys = payload.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (payload.opt(key) == false) denied.add(key)
        }
        return denied
    }

    // OkHttp callbacks for the WebSocket endpoint. They share dispatch and the binary audio
    // handler with the direct socket.
    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            lastMessageAt = System.currentTimeMillis()
            setState(PttConnectionState.AUTHORIZING, null)
            val hello = buildClientHello().toString()
            // The hello goes straight through the given socket, bypassing the priority and queue
            // checks of sendRaw.
            webSocket.send(hello)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (intentionalClose) return
            lastMessageAt = System.currentTimeMillis()
            handleIncomingBinaryAudio(bytes.toByteArray())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (intentionalClose) return
            lastMessageAt = System.currentTimeMillis()
            // Malformed text frames are dropped without closing the socket.
            val msg = try { JSONObject(text) } catch (_: Exception) { return }
            dispatch(msg)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "WS failure: ${t.javaClass.simpleName}: ${t.message}; http=${response?.code}")
            // loggedIn is cleared even on an intentional close; only the callbacks are skipped
            // then.
            loggedIn = false
            if (intentionalClose) return
            // An HTTP or handshake failure whose text looks like an update request is shown as an
            // update prompt instead of a retryable loss.
            if (isUpdateRequiredHint(t.message, response?.code ?: 0)) {
                intentionalClose = true
                callbacks.onUpdateRequired(updateMessage(t.message))
                return
            }
            callbacks.onConnectionLost(t.message)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            loggedIn = false
            // The update check runs before answering with a normal 1000 close to finish the close
            // handshake.
            if (!intentionalClose && isUpdateRequiredHint(reason, code)) {
                intentionalClose = true
                callbacks.onUpdateRequired(updateMessage(reason))
            }
            runCatching { webSocket.close(1000, null) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.w(TAG, "WS closed: code=$code reason=$reason intentional=$intentionalClose")
            loggedIn = false
            if (intentionalClose) return
            // A blank reason becomes "closed:<code>", which updateMessage treats as generic.
            callbacks.onConnectionLost(reason.ifBlank { "closed:$code" })
        }
    }

    private fun handleIncomingBinaryAudio(bytes: ByteArray) {
        // Layout: [op][speaker u32LE][seq u16LE][opus], so at least 7 bytes are needed. Unknown op
        // codes are dropped.
        if (intentionalClose || !loggedIn || bytes.size < 7) return
        val overlay = when (bytes[0].toInt() and 0xff) {
            BIN_OP_AUDIO_PRIMARY -> false
            BIN_OP_AUDIO_OVERLAY -> true
            else -> return
        }
        val speakerId = (bytes[1].toInt() and 0xff) or
            ((bytes[2].toInt() and 0xff) shl 8) or
            ((bytes[3].toInt() and 0xff) shl 16) or
            ((bytes[4].toInt() and 0xff) shl 24)
        // Example: 01 05 00 00 00 0A 00 followed by opus gives primary audio from speaker 5 with
        // seq 10.
        val seq = (bytes[5].toInt() and 0xff) or ((bytes[6].toInt() and 0xff) shl 8)
        if (speakerId == selfId) return
        val opus = bytes.copyOfRange(7, bytes.size)
        if (opus.isNotEmpty()) {
            deliverIncomingAudio(speakerId, opus, seq, overlay)
        }
    }

    fun takeoverModerator() {
        if (!loggedIn) return
        send(JSONObject().put("action", "takeover_mod"))
    }

    // Packs the speaker into the upper bits and the seq into the low 16: speaker 5, seq 10 gives
    // key 327690. Entries older than 10 s are pruned on each call, and a key seen within that
    // window is dropped, so a frame arriving over both UDP and the control path is delivered once.
    private fun deliverIncomingAudio(speakerId: Int, opus: ByteArray, seq: Int, overlay: Boolean) {
        if (speakerId == selfId || opus.isEmpty()) return
        val now = System.currentTimeMillis()
        val key = (speakerId.toLong() shl 16) or (seq.toLong() and 0xffff)
        synchronized(rxAudioSeen) {
            val iterator = rxAudioSeen.entries.iterator()
            while (iterator.hasNext()) {
                if (now - iterator.next().value > AUDIO_DEDUPE_TTL_MS) iterator.remove()
            }
            if (rxAudioSeen.containsKey(key)) return
            rxAudioSeen[key] = now
        }
        // Records the arrival with the same health tracker that heartbeat snapshots for its loss
        // and jitter fields.
        AudioNetworkHealth.record(speakerId, seq, now)
        callbacks.onAudioFrame(speakerId, opus, seq, overlay)
    }

    // Pasangan (speaker, seq) yang sudah diterima; salinan dari jalur lain dibuang.
    private val rxAudioSeen = LinkedHashMap<Long, Long>()

    companion object {
        // Byte thresholds on OkHttp's send queue for dropping audio (above 12 KiB) and clearing
        // the low hint (at or below 4 KiB).
        private const val WS_AUDIO_QUEUE_DROP_BYTES = 12 * 1024L
        private const val WS_AUDIO_QUEUE_RECOVER_BYTES = 4 * 1024L

        const val BINARY_AUDIO_TX = true
        // Op bytes at the head of binary audio payloads; any other value is dropped on receive.
        private const val BIN_OP_AUDIO_PRIMARY = 1
        private const val BIN_OP_AUDIO_OVERLAY = 2
        private const val DS_CONNECT_TIMEOUT_MS = 7_000
        private const val DS_HANDSHAKE_TIMEOUT_MS = 8_000
        private const val DS_TOTAL_CONNECT_BUDGET_MS = 20_000L
        // Largest accepted direct-socket binary body; a larger length header ends the session.
        private const val DS_MAX_BINARY_PAYLOAD_BYTES = 131_072

        // Audio queue capacity in frames, and the depth at or below which send pressure counts as
        // recovered.
        private const val DS_AUDIO_QUEUE_LIMIT = 10
        private const val DS_AUDIO_QUEUE_RECOVER_FRAMES = 4

        private const val LOCAL_RATE_HINT_MIN_INTERVAL_MS = 2_000L

        private const val AUDIO_DEDUPE_TTL_MS = 10_000L

        /** Batas buffer baca DS. */
        private const val MAX_PACK_BYTES = 1_048_576

        private const val WS_URL = ApiConfig.WS_URL
        private const val UDP_HOST = ApiConfig.UDP_HOST
        // Sent as "client" in the hello and as "version" at login.
        const val PROTOCOL_VERSION = 5000
        private const val SUB_VERSION = 0
        private const val TALK_RES_OK = 2

        private const val TAG = "PttClient"

        const val VERSION_MAJOR = 5
        const val VERSION_SUB = 0
        const val PROTOCOL_VERSION_NAME = "5.0"

        // One client is shared by every instance. The 20 s WebSocket ping keeps idle connections
        // alive, and TlsCompat.apply may adjust the TLS setup before build.
        private val client = run {
            var builder = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .pingInterval(20, TimeUnit.SECONDS)
                // Tanpa batas waktu baca; koneksi mati dideteksi lewat ping dan heartbeat.
                .readTimeout(0, TimeUnit.SECONDS)
            builder = TlsCompat.apply(builder)
            builder.build()
        }
    }
}
