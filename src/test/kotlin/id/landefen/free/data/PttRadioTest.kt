/*
 * Drives the radio end to end against StubServer. Each test signs an account in, starts the radio
 * through PttViewModel and the PttService it asks for, and checks what a second member receives
 * and sends back; that member is connected as a WsPeer. The test reaches into the server's store
 * only under synchronized(stub.store). tearDown stops the service, cancels every WsPeer that peer
 * registered and clears the microphone source, so nothing runs on into the next test.
 */
package id.landefen.free.data

import android.Manifest
import id.landefen.free.WsPeer
import id.landefen.free.audio.AudioEngineTest
import id.landefen.free.login
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi
import id.landefen.free.startDmTrial
import id.landefen.stubs.StubServer
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The radio against the stand-in server on 443 (the test hosts file points app-server.example here, the
 * JVM trusts the stub's certificate): started through [PttViewModel] and [PttService] as the screen does,
 * with budi signed in; sari is a second member speaking the control protocol over the WebSocket.
 */
@RunWith(StubRunner::class)
@Config(shadows = [AudioEngineTest.PcmTrack::class])
class PttRadioTest {
    /**
     * One server serves every test of the class: it is started before the first and shut down
     * after the last, so sessions or channel changes made by one test stay in its store for the
     * tests after it.
     */
    companion object {
        private lateinit var stub: StubServer

        @BeforeClass
        @JvmStatic
        fun startStub() {
            stub = startStandIn()
        }

        @AfterClass
        @JvmStatic
        fun stopStub() = stub.shutdown()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val peers = mutableListOf<WsPeer>()

    @After
    fun tearDown() {
        PttService.stop(app)
        peers.forEach { it.ws.cancel() }
        ShadowAudioRecord.clearSource()
    }

    private fun peer(wsToken: String, channel: Int) = WsPeer(wsToken, channel).also { peers += it }

    private fun <T> await(flow: StateFlow<T>, what: String, ms: Long = 20_000, test: (T) -> Boolean): T = runBlocking {
        try {
            withTimeout(ms) { flow.first(test) }
        } catch (e: Exception) {
            // Any failure, the timeout included, becomes an AssertionError naming what was awaited
            // and the value the flow was left at, so a failed run shows how far the radio got.
            throw AssertionError("$what: still ${flow.value}", e)
        }
    }

    private suspend fun <T> Deferred<T>.got(what: String): T =
        withTimeoutOrNull(10_000) { await() } ?: throw AssertionError("$what did not come")

    /** budi's radio on [channel], started by the view model and run by the service it asked for. */
    private fun startRadio(channel: Int): PttViewModel {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        runBlocking { UserDataStore(app).saveSession(login("budi@landefen.test", "budi123")) }
        val vm = PttViewModel(app)
        vm.start(channel)
        // Robolectric does not run a service the app merely starts. This line takes the Intent
        // that vm.start queued and drives PttService's onCreate and onStartCommand by hand, with
        // flags 0 and start id 1.
        Robolectric.buildService(PttService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        await(vm.connState, "radio state") { it == PttConnectionState.CONNECTED }
        return vm
    }

    @Test
    fun radioConnectsOnTheStoredChannelSwitchesTalksAndReconnects() {
        var phase = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buf: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // The source is a sine of amplitude 16000 and a period of 96 samples: phase 24
                // gives 16000, phase 48 gives 0 and phase 72 gives -16000. The sleep paces reads
                // at 96 samples a millisecond, so a 960-sample read takes 10 ms and one under 96
                // samples takes none.
                for (i in 0 until size) buf[offset + i] = (16000 * sin(PI * (phase++) / 48)).toInt().toShort()
                Thread.sleep(size / 96L)
                return size
            }
        })
        val vm = startRadio(1)
        assertEquals(1, vm.channel.value)
        assertEquals(1, runBlocking { UserDataStore(app).getLastChannel() })

        // The second account, id 3 in this class (the poke's target and the speaker id seen
        // later), waits on channel 2 before the switch, so finding it there proves the switch
        // reached the server.
        val sari = peer(login("sari@landefen.test", "sari123").wsToken, 2)
        vm.switchChannel(2)
        await(vm.members, "members of channel 2") { list -> list.any { it.id == 3 } }
        assertEquals(2, vm.channel.value)
        await(vm.channelTitle, "channel title") { it == "Jawa Barat" }

        vm.pressTalk()
        await(vm.transmitActive, "talk granted") { it }
        assertEquals("on", sari.next("talk").getString("talk"))
        val frame = sari.audio.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no audio reached sari")
        // [1 = primary][speaker u32LE][seq u16LE][opus]: budi (id 2) talking, with an Opus payload.
        assertEquals(1, frame[0].toInt())
        // frame[1] is the low byte of the little-endian speaker id, so id 2 shows as 2. The header
        // is 1 + 4 + 2 = 7 bytes, so a frame longer than 7 has a non-empty Opus payload.
        assertEquals(2, frame[1].toInt())
        assertTrue(frame.size > 7)
        vm.releaseTalk()
        assertEquals("off", sari.next("talk").getString("talk"))

        // The server drops budi's link; the radio comes back by itself on the channel it was on.
        synchronized(stub.store) { stub.radio.peers.first { it.id == 2 }.link.close() }
        // Leaving CONNECTED has to be seen first; without it the next await would pass at once on
        // the state from before the drop.
        await(vm.connState, "link lost") { it != PttConnectionState.CONNECTED }
        await(vm.connState, "reconnected") { it == PttConnectionState.CONNECTED }
        await(vm.members, "members after reconnect") { list -> list.any { it.id == 3 } }
        // After reconnecting, the radio is on channel 2, the channel it had switched to, and not
        // on channel 1, where it was started.
        assertEquals(2, vm.channel.value)
    }

    @Test
    fun pokeReactionAndModerationReachTheOtherMember() {
        val sari = peer(login("sari@landefen.test", "sari123").wsToken, 2)
        val vm = startRadio(2)
        await(vm.members, "sari in channel 2") { list -> list.any { it.id == 3 } }

        vm.pokeUser(3)
        assertEquals(2, sari.next("poke").getInt("from_id"))

        vm.sendReaction("jempol", 3, "Sari")
        assertEquals("jempol", sari.next("react").getString("react"))
        await(vm.reactionToast, "reaction sent") { it == "Reaksi jempol terkirim ke Sari" }

        // While sari holds the floor, budi's press is refused as busy and gives up after two seconds.
        sari.ws.send("""{"talk":"on"}""")
        // tres 2 answers a granted talk request; in PttClientRelayTest the first talker gets the
        // same 2, while a busy channel answers 1.
        assertEquals(2, sari.next("tres").getInt("tres"))
        await(vm.activeSpeaker, "sari talking") { it == 3 }
        vm.pressTalk()
        // channelBusy has to be seen true before waiting for false, or the second wait would pass
        // on the value from before the press.
        await(vm.channelBusy, "busy") { it }
        await(vm.channelBusy, "busy given up") { !it }
        assertEquals(false, vm.transmitActive.value)
        // Frees the floor, so the talk-on after silencing is refused for the silence alone and not
        // because the floor is held.
        sari.ws.send("""{"talk":"off"}""")

        // budi administers channel 2: silencing sari shows on her row and takes the floor from her.
        vm.setSilent(3, true)
        await(vm.members, "sari silenced") { list -> list.any { it.id == 3 && it.isSilenced } }
        sari.ws.send("""{"talk":"on"}""")
        assertEquals(0, sari.next("tres").getInt("tres"))
    }

    @Test
    fun dmCallRefreshesAnExpiredSessionOnceAndRetries() = runBlocking {
        PttManager.init(app)
        val session = login("sari@landefen.test", "sari123")
        PttManager.store.saveSession(session)
        // Moves the server's access expiry for this session to the epoch, so the stored access
        // token is already expired when the call is made.
        synchronized(stub.store) { stub.store.sessions.first { it.access == session.accessToken }.accessExpires = Instant.EPOCH }

        val tokens = mutableListOf<String>()
        // The block records each token it is called with: the old token first, then, after the
        // single refresh, the token that refresh stored.
        val result = PttManager.dmApiCall { tokens += it; RakomApi.getProfile(it) }

        assertTrue(result is ApiResult.Success)
        assertEquals(2, tokens.size)
        assertEquals(session.accessToken, tokens[0])
        assertEquals(PttManager.store.getAccessToken(), tokens[1])
        assertTrue(tokens[1] != session.accessToken)
    }

    @Test
    fun friendsExchangeTextAndAnImageCountUnreadAndAnOfflinePeerIsRefused() = runBlocking {
        stub.startDmTrial(2, 3)
        val sariLogin = login("sari@landefen.test", "sari123")
        val sari = peer(sariLogin.wsToken, 1)
        startRadio(1)
        // UNDISPATCHED starts collecting at once, before the invite goes out, so the event cannot
        // be emitted before anyone listens; the collectors below do the same.
        val accepted = async(start = CoroutineStart.UNDISPATCHED) { PttManager.friendEvents.first() }
        assertEquals("OUTGOING_PENDING", (PttManager.dmApiCall { RakomApi.friendInvite(it, 3) } as ApiResult.Success).data)
        assertEquals(2, sari.next("friend_event").getInt("peer_id"))
        // The peer's own invite back to id 2 is answered FRIENDS, and the app then reports an
        // accepted event from id 3.
        assertEquals("FRIENDS", (RakomApi.friendInvite(sariLogin.accessToken, 2) as ApiResult.Success).data)
        assertEquals(PttManager.FriendEvent("accepted", 3, "Sari Wulandari", "FRIENDS"), accepted.got("accepted"))

        val incoming = async(start = CoroutineStart.UNDISPATCHED) { PttManager.dmIncoming.first() }
        sari.ws.send("""{"dm_send":true,"local_id":"s1","to":2,"body":"Halo Budi"}""")
        assertEquals(listOf("s1", false), sari.next("dm_sent").let { listOf(it.getString("local_id"), it.getBoolean("request_pending")) })
        assertEquals("Halo Budi", incoming.got("incoming").body)
        val sent = async(start = CoroutineStart.UNDISPATCHED) { PttManager.dmSent.first() }
        assertTrue(PttManager.sendDirectMessage("b1", 3, "Halo Sari"))
        assertEquals("b1", sent.got("dm_sent").localId)
        assertEquals(listOf(2, "Halo Sari"), sari.next("dm").let { listOf(it.getInt("from"), it.getString("body")) })

        // Clears the app's unread counts first, so the values awaited next can only come from
        // syncDmUnreadFromServer.
        PttManager.applyUnreadSnapshot(emptyMap(), null)
        PttManager.syncDmUnreadFromServer()
        await(PttManager.dmUnreadByPeer, "unread from the conversation list") { it == mapOf(3 to 1) }
        await(PttManager.dmUnreadTotal, "the unread total") { it == 1 }
        val history = (PttManager.dmApiCall { RakomApi.dmHistory(it, 3) } as ApiResult.Success).data.getJSONArray("items")
        assertEquals(listOf("Halo Budi", "Halo Sari"), (0 until history.length()).map { history.getJSONObject(it).getString("body") })
        val read = (PttManager.dmApiCall { RakomApi.dmMarkRead(it, 3) } as ApiResult.Success).data
        assertEquals(0, read.getInt("total_unread"))
        assertEquals(2, sari.next("dm_read").getInt("by"))

        // Bytes 0 to 255 in order; toByte wraps 128 to 255 into -128 to -1.
        val photo = ByteArray(256) { it.toByte() }
        val upload = (PttManager.dmApiCall { RakomApi.dmUploadImage(it, 3, photo, "image/png") } as ApiResult.Success).data
        assertTrue(PttManager.sendDirectMessage("b2", 3, "", "image", upload.getString("media_id"), upload.getString("upload_token")))
        val image = sari.next("dm")
        assertEquals(listOf("image", upload.getString("media_id")), listOf(image.getString("message_type"), image.getString("media_id")))
        assertArrayEquals(photo, (RakomApi.dmDownloadMedia(sariLogin.accessToken, image.getString("media_url")) as ApiResult.Success).data)

        sari.ws.close(1000, null)
        // Polls the server's presence every 100 ms, for up to 10 s, until the peer is offline, so
        // the send below cannot race the close.
        withTimeout(10_000) { while ((RakomApi.dmPresence(sariLogin.accessToken, 3) as ApiResult.Success).data.getBoolean("online")) delay(100) }
        val refused = async(start = CoroutineStart.UNDISPATCHED) { PttManager.dmErrors.first() }
        // The send itself still returns true; the refusal arrives on dmErrors, carrying the same
        // local id.
        assertTrue(PttManager.sendDirectMessage("b3", 3, "Masih di sana?"))
        assertEquals(listOf("b3", "PEER_OFFLINE"), refused.got("dm_error").let { listOf(it.localId, it.code) })
        // A new connection for the peer receives its unread counts: 2 from id 2, namely the text
        // b1 and the image b2, while the refused b3 is not counted.
        val unread = peer(sariLogin.wsToken, 1).next("dm_unread_by_peer").getJSONArray("dm_unread_by_peer").getJSONObject(0)
        assertEquals(listOf(2, 2), listOf(unread.getInt("peer"), unread.getInt("count")))
    }

    @Test
    fun radioDoesNotStartWithoutTheMicrophone() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        PttViewModel(app).start(1)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("Izin mikrofon diperlukan untuk menyalakan radio.", PttManager.serviceStartError.value)
        // Clears the error PttManager keeps, since the same PttManager is reached by every test.
        PttManager.consumeServiceStartError()
    }
}
