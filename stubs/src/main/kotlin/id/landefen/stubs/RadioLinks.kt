// Stand-in for the app's server: the transports of the radio (Radio.kt) as net/PttClient.kt and
// net/UdpAudioTransport.kt use them. The WebSocket at /ws, the direct TLS socket that /api/servers lists
// (JSON lines, and binary frames of 0xFF, a u32LE length and the payload), and UDP audio sealed with AES-GCM.
package id.landefen.stubs

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.HexFormat
import java.util.concurrent.LinkedBlockingQueue
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/** The largest binary payload the client accepts on the direct socket. */
const val DS_MAX_PAYLOAD = 131_072

private val nonces = SecureRandom()

/** The UDP key of one direction: SHA-256 of the base key and 1 (client to server) or 2 (server to client). */
fun udpKey(baseHex: String, direction: Int): ByteArray =
    MessageDigest.getInstance("SHA-256").run { update(HexFormat.of().parseHex(baseHex)); update(direction.toByte()); digest() }

fun gcm(mode: Int, key: ByteArray, nonce: ByteArray): Cipher =
    Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce)) }

class WsLink(private val ws: WebSocket) : Link {
    override fun text(msg: JSONObject) { ws.send(msg.toString()) }
    override fun binary(frame: ByteArray) { ws.send(frame.toByteString()) }
    override fun close() { ws.close(1000, null) }
}

/** The listener of one connection upgraded at /ws. */
fun Radio.wsListener() = object : WebSocketListener() {
    private var peer: Peer? = null

    override fun onOpen(webSocket: WebSocket, response: Response) { peer = Peer(WsLink(webSocket)) }
    override fun onMessage(webSocket: WebSocket, text: String) { peer?.let { onText(it, text) } }
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) { peer?.let { onAudio(it, bytes.toByteArray()) } }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { peer?.let(::closed) }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { peer?.let(::closed) }
}

/** One direct-socket client; a writer thread sends what is queued, so a slow reader holds up no one else. */
class DsLink(private val socket: Socket) : Link {
    private val queue = LinkedBlockingQueue<ByteArray>()

    init {
        thread(isDaemon = true, name = "stub-ds-writer") {
            runCatching {
                val out = socket.getOutputStream()
                while (true) {
                    val frame = queue.take()
                    if (frame.isEmpty()) break
                    out.write(frame)
                    out.flush()
                }
            }
            runCatching { socket.close() }
        }
    }

    override fun text(msg: JSONObject) { queue.offer((msg.toString() + "\n").toByteArray()) }

    override fun binary(frame: ByteArray) {
        queue.offer(ByteBuffer.allocate(5 + frame.size).order(ByteOrder.LITTLE_ENDIAN).put(0xff.toByte()).putInt(frame.size).put(frame).array())
    }

    override fun close() { queue.offer(ByteArray(0)) }
}

/** The direct socket: TLS over TCP on [StubServer.ADDRESS] with the server's certificate. */
class DirectSocketServer(private val radio: Radio, context: SSLContext) {
    private val server: ServerSocket = context.serverSocketFactory.createServerSocket(0, 50, StubServer.ADDRESS)
    private val open = mutableSetOf<Socket>()
    val port get() = server.localPort

    fun start() = thread(isDaemon = true, name = "stub-ds") {
        while (true) {
            val socket = try { server.accept() } catch (_: IOException) { break }
            synchronized(open) { open += socket }
            thread(isDaemon = true, name = "stub-ds-reader") { serve(socket) }
        }
    }

    fun stop() {
        server.close()
        synchronized(open) { open.forEach { runCatching { it.close() } } }
    }

    private fun serve(socket: Socket) {
        val link = DsLink(socket)
        val peer = Peer(link)
        try {
            val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
            val line = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                when {
                    b < 0 -> break
                    b == 0xff && line.size() == 0 -> {
                        val size = Integer.reverseBytes(input.readInt())
                        if (size !in 1..DS_MAX_PAYLOAD) break
                        radio.onAudio(peer, ByteArray(size).also(input::readFully))
                    }
                    b == '\n'.code -> {
                        radio.onText(peer, line.toString(Charsets.UTF_8))
                        line.reset()
                    }
                    else -> line.write(b)
                }
            }
        } catch (_: IOException) {
        } finally {
            radio.closed(peer)
            link.close()
            synchronized(open) { open -= socket }
        }
    }
}

/** UDP audio on [StubServer.ADDRESS]: packets from clients are token, nonce and sealed text; ours are nonce and sealed text. */
class UdpRelay(private val radio: Radio) {
    private val socket = DatagramSocket(0, StubServer.ADDRESS)
    val port get() = socket.localPort

    fun start() = thread(isDaemon = true, name = "stub-udp") {
        val buf = ByteArray(2048)
        while (true) {
            val packet = DatagramPacket(buf, buf.size)
            try { socket.receive(packet) } catch (_: IOException) { break }
            radio.onUdp(packet.socketAddress, buf.copyOf(packet.length))
        }
    }

    fun send(to: SocketAddress, key: ByteArray, plain: ByteArray) {
        val nonce = ByteArray(12).also(nonces::nextBytes)
        val packet = nonce + gcm(Cipher.ENCRYPT_MODE, key, nonce).doFinal(plain)
        runCatching { socket.send(DatagramPacket(packet, packet.size, to)) }
    }

    fun stop() = socket.close()
}
