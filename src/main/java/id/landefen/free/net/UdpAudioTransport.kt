/*
 * Sends and receives Opus audio over UDP, encrypted with AES-GCM using two keys derived from one
 * base key, one for each direction. start opens the socket and three daemon threads: the receiver
 * copies each datagram into a bounded queue, and the decrypter authenticates and parses it, then
 * passes keepalive replies and audio frames to the callbacks. The keepalive thread pings the
 * server, and pings more often while realtime mode is on. The first valid server packet sets
 * readiness, and a silence longer than the timeout clears it; onReady and onUnavailable fire once
 * per transition. close clears the running flag so every loop exits.
 */
package id.landefen.free.net

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

/**
 * onAudioFrame receives the speaker id, the Opus payload, the sequence number and a flag that is
 * true only for packet type 2.
 */
class UdpAudioTransport(
    host: String,
    private val port: Int,
    tokenHex: String,
    baseKeyHex: String,
    private val onAudioFrame: (Int, ByteArray, Int, Boolean) -> Unit,
    private val onReady: () -> Unit = {},
    private val onUnavailable: () -> Unit = {},
    private val onLatency: (Int) -> Unit = {}
) {
    companion object {
        private const val TAG = "UdpAudio"
        private const val GCM_TAG_BITS = 128
        private const val NONCE_BYTES = 12
        private const val MAX_PACKET = 2048
        private const val KEEPALIVE_INTERVAL_MS = 3_000L
        private const val REALTIME_KEEPALIVE_INTERVAL_MS = 1_000L
        private const val READY_TIMEOUT_MS = 12_000L
        private const val REALTIME_READY_TIMEOUT_MS = 2_500L
    }

    // The token is empty when tokenHex is empty or has odd length, and start then does nothing.
    private val token = hexToBytes(tokenHex)
    private val hostName = host
    @Volatile private var socket: DatagramSocket? = null
    @Volatile private var addr: InetAddress? = null
    // Zero means no server packet has been seen since start or close, and both readiness checks
    // treat it that way.
    @Volatile private var lastServerPacketAt = 0L
    @Volatile private var lastKeepaliveSentAt = 0L
    private val running = AtomicBoolean(false)
    private val ready = AtomicBoolean(false)
    private val realtimeActive = AtomicBoolean(false)
    private var recvThread: Thread? = null
    private var keepaliveThread: Thread? = null
    private var decryptThread: Thread? = null
    // Holds at most 64 datagrams; when it is full the receiver drops the oldest, so fresh audio
    // wins over stale audio.
    private val rawQueue = LinkedBlockingQueue<ByteArray>(64)
    private val rng = SecureRandom()

    private val keyC2S: SecretKeySpec
    private val keyS2C: SecretKeySpec

    init {
        val base = hexToBytes(baseKeyHex)
        // Suffix 1 gives the outgoing key and suffix 2 the incoming key, so the two directions
        // never share a key.
        keyC2S = SecretKeySpec(deriveKey(base, 1), "AES")
        keyS2C = SecretKeySpec(deriveKey(base, 2), "AES")
        try {
            // The host is resolved once, on the constructing thread; on failure addr stays null,
            // start returns at once and send returns false.
            addr = InetAddress.getByName(host)
        } catch (e: Exception) {
            Log.w(TAG, "resolve host gagal: ${e.message}")
        }
    }

    // Checks the timeout before reading the flag, so a stale ready state is cleared on read.
    val isReady: Boolean
        get() {
            refreshReadyState()
            return ready.get()
        }

    fun setRealtimeActive(active: Boolean) {
        realtimeActive.set(active)
        // Pings at once so a reply can refresh readiness under the shorter realtime timeout
        // without waiting for the next loop tick.
        if (active) sendKeepalive()
    }

    fun millisSinceLastServerPacket(): Long {
        refreshReadyState()
        val last = lastServerPacketAt
        // Returns Long.MAX_VALUE when no packet has arrived; otherwise, e.g. last=1000 and
        // now=1400 gives 400.
        return if (last <= 0L) Long.MAX_VALUE else (System.currentTimeMillis() - last).coerceAtLeast(0L)
    }

    fun start() {
        if (token.isEmpty() || addr == null) return
        // getAndSet makes a second start a no-op while the transport is running.
        if (running.getAndSet(true)) return
        try {
            // The one-second timeout makes receive return regularly, so receiveLoop can notice
            // running turning false.
            socket = DatagramSocket().apply { soTimeout = 1000 }
        } catch (e: Exception) {
            Log.w(TAG, "buka socket gagal: ${e.message}")
            running.set(false)
            return
        }
        recvThread = thread(name = "UdpAudioRecv", isDaemon = true) { receiveLoop() }
        keepaliveThread = thread(name = "UdpAudioKeepalive", isDaemon = true) { keepaliveLoop() }
        decryptThread = thread(name = "UdpAudioDecrypt", isDaemon = true) { decryptLoop() }
        Log.i(TAG, "mulai UDP → $hostName:$port (token=${token.size}B, addr=$addr)")
        sendKeepalive()
    }

    fun close() {
        running.set(false)
        ready.set(false)
        lastServerPacketAt = 0L
        lastKeepaliveSentAt = 0L
        // Closing the socket also unblocks a pending receive.
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        rawQueue.clear()
        recvThread = null
        keepaliveThread = null
        decryptThread = null
    }

    fun send(opus: ByteArray, seq: Int): Boolean {
        val sock = socket ?: return false
        val dst = addr ?: return false
        return try {
            // Layout is type 1, seq low byte, seq high byte, then Opus; seq 0x1234 becomes 0x34,
            // 0x12, and only the low 16 bits are kept.
            val plain = ByteArray(3 + opus.size)
            plain[0] = 1 // audio
            plain[1] = (seq and 0xff).toByte()
            plain[2] = ((seq ushr 8) and 0xff).toByte()
            System.arraycopy(opus, 0, plain, 3, opus.size)
            val wrapped = wrap(plain)
            sock.send(DatagramPacket(wrapped, wrapped.size, dst, port))
            true
        } catch (e: Exception) { false }
    }

    private fun sendKeepalive() {
        val sock = socket ?: return
        val dst = addr ?: return
        try {
            val sentAt = System.currentTimeMillis()
            lastKeepaliveSentAt = sentAt
            // Type 0 followed by the send time as 8 little-endian bytes; decryptLoop reads the
            // same 8 bytes back to measure RTT.
            val plain = ByteArray(9)
            plain[0] = 0 // keepalive
            var t = sentAt
            for (i in 0 until 8) {
                plain[1 + i] = (t and 0xff).toByte()
                t = t ushr 8
            }
            val wrapped = wrap(plain)
            sock.send(DatagramPacket(wrapped, wrapped.size, dst, port))
        } catch (_: Exception) {}
    }

    private fun keepaliveLoop() {
        while (running.get()) {
            val interval =
                if (realtimeActive.get()) REALTIME_KEEPALIVE_INTERVAL_MS else KEEPALIVE_INTERVAL_MS
            // The interval is chosen before sleeping, so switching realtime on takes effect only
            // after the current sleep ends.
            try { Thread.sleep(interval) } catch (_: InterruptedException) { break }
            if (!running.get()) break
            // Checking here detects a timeout even when no caller reads isReady.
            refreshReadyState()
            sendKeepalive()
        }
    }

    private fun receiveLoop() {
        val buf = ByteArray(MAX_PACKET)
        while (running.get()) {
            val sock = socket ?: break
            val dp = DatagramPacket(buf, buf.size)
            try { sock.receive(dp) } catch (e: Exception) {
                if (!running.get()) break else continue
            }
            // Copies the bytes because buf is reused by the next receive.
            val raw = buf.copyOf(dp.length)
            if (!rawQueue.offer(raw)) {
                rawQueue.poll()
                rawQueue.offer(raw)
            }
        }
    }

    private fun decryptLoop() {
        while (running.get()) {
            val raw = try {
                // The 200 ms wait lets the loop recheck running when no packets arrive.
                rawQueue.poll(200, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) { break }
            if (raw == null) continue
            // Short, tampered or wrongly keyed packets decrypt to null and are dropped without
            // notice.
            val plain = try { unwrapServer(raw, raw.size) } catch (_: Exception) { null } ?: continue
            if (plain.isEmpty()) continue
            when (plain[0].toInt() and 0xff) {
                0 -> { // balasan keepalive
                    // Respon berisi timestamp (ms) saat keepalive kita dikirim (echo).
                    // Hitung RTT = sekarang - timestamp itu, lalu laporkan sebagai latency.
                    val echoed = if (plain.size >= 9) {
                        var ts = 0L
                        // Rebuilds the little-endian timestamp by shifting from the highest byte
                        // (index 7) down to the lowest.
                        for (i in 7 downTo 0) ts = (ts shl 8) or (plain[1 + i].toLong() and 0xff)
                        ts
                    } else lastKeepaliveSentAt
                    if (echoed > 0) {
                        val rtt = (System.currentTimeMillis() - echoed).toInt()
                        // RTT values that are negative or over 10 s are not reported, but the
                        // reply still marks the transport ready.
                        if (rtt in 0..10_000) {
                            try { onLatency(rtt) } catch (_: Exception) {}
                        }
                    }
                    markReady()
                }
                1, 2 -> { // audio
                    // Layout is type, a 4-byte little-endian speaker id, a 2-byte little-endian
                    // seq, then Opus; bytes 01 00 00 00 give speaker 1.
                    if (plain.size < 7) continue
                    val speakerId = (plain[1].toInt() and 0xff) or
                        ((plain[2].toInt() and 0xff) shl 8) or
                        ((plain[3].toInt() and 0xff) shl 16) or
                        ((plain[4].toInt() and 0xff) shl 24)
                    val seq = (plain[5].toInt() and 0xff) or ((plain[6].toInt() and 0xff) shl 8)
                    val opus = plain.copyOfRange(7, plain.size)
                    if (opus.isEmpty()) continue
                    markReady()
                    // Runs on the decrypt thread, so a slow handler lets rawQueue fill and drop
                    // the oldest packets.
                    onAudioFrame(speakerId, opus, seq, plain[0].toInt() == 2)
                }
            }
        }
    }

    private fun markReady() {
        lastServerPacketAt = System.currentTimeMillis()
        // getAndSet fires onReady only on a false-to-true change, not on every packet.
        if (!ready.getAndSet(true)) {
            Log.i(TAG, "UDP siap (paket dari server diterima)")
            try { onReady() } catch (_: Exception) {}
        }
    }

    private fun refreshReadyState() {
        if (!ready.get()) return
        val last = lastServerPacketAt
        val timeout = if (realtimeActive.get()) REALTIME_READY_TIMEOUT_MS else READY_TIMEOUT_MS
        // With realtime on, a packet 3000 ms old exceeds the 2500 ms limit and readiness is
        // cleared; with realtime off, the limit is 12000 ms.
        if (last <= 0L || System.currentTimeMillis() - last <= timeout) return
        // compareAndSet lets only one of several concurrent callers fire onUnavailable.
        if (ready.compareAndSet(true, false)) {
            Log.w(TAG, "UDP timeout; fallback ke transport kontrol")
            try { onUnavailable() } catch (_: Exception) {}
        }
    }

    private fun wrap(plain: ByteArray): ByteArray {
        // Each packet gets a fresh random 12-byte nonce under the same key.
        val nonce = ByteArray(NONCE_BYTES); rng.nextBytes(nonce)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, keyC2S, GCMParameterSpec(GCM_TAG_BITS, nonce))
        val ct = cipher.doFinal(plain)
        // Output is token, nonce, then ciphertext with a 16-byte tag; a 16-byte token and 3-byte
        // plaintext give 16+12+19=47 bytes.
        val out = ByteArray(token.size + NONCE_BYTES + ct.size)
        System.arraycopy(token, 0, out, 0, token.size)
        System.arraycopy(nonce, 0, out, token.size, NONCE_BYTES)
        System.arraycopy(ct, 0, out, token.size + NONCE_BYTES, ct.size)
        return out
    }

    private fun unwrapServer(buf: ByteArray, len: Int): ByteArray? {
        // Paket server: nonce + ciphertext + tag GCM, tanpa token
        if (len < NONCE_BYTES + GCM_TAG_BITS / 8) return null
        val nonce = buf.copyOfRange(0, NONCE_BYTES)
        val ct = buf.copyOfRange(NONCE_BYTES, len)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, keyS2C, GCMParameterSpec(GCM_TAG_BITS, nonce))
        // doFinal throws when the tag does not verify; decryptLoop catches this and skips the
        // packet.
        return cipher.doFinal(ct)
    }

    // Hashes the base key followed by one suffix byte, which gives a 32-byte AES-256 key.
    private fun deriveKey(base: ByteArray, suffix: Int): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(base)
        md.update(byteArrayOf(suffix.toByte()))
        return md.digest()
    }

    private fun hexToBytes(hex: String): ByteArray {
        // Input that is empty or of odd length yields an empty array.
        if (hex.isEmpty() || hex.length % 2 != 0) return ByteArray(0)
        return try {
            ByteArray(hex.length / 2) { i ->
                val hi = Character.digit(hex[i * 2], 16)
                val lo = Character.digit(hex[i * 2 + 1], 16)
                ((hi shl 4) + lo).toByte()
            }
        } catch (_: Exception) { ByteArray(0) }
    }
}
