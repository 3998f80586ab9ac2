/*
 * Runs budi's radio home against the StubServer, with sari and the admin as WebSocket clients, and
 * checks talk, private conversations, channel changes, the path without a microphone, and the
 * tones. AssetSoundPool records each tone load under a key built from the asset's length, so a
 * test turns an asset file into the same key and asks the shadow whether it played. radioOn grants
 * permissions, saves budi's session, starts the activity, switches the radio on, runs the
 * PttService the app started and waits for CONNECTED. toneMic or a silent source feeds
 * ShadowAudioRecord, and tearDown stops the service, closes the clients and clears the source.
 */
package id.landefen.free

import android.Manifest
import android.content.res.AssetFileDescriptor
import android.media.SoundPool
import io.github.jaredmdobson.concentus.OpusDecoder
import kotlin.math.abs
import org.junit.Assert.assertTrue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import id.landefen.free.audio.AudioEngineTest
import id.landefen.free.data.PttManager
import id.landefen.free.data.PttService
import id.landefen.free.data.StubRunner
import id.landefen.free.data.UserDataStore
import id.landefen.free.data.startStandIn
import id.landefen.stubs.StubServer
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog

/** The radio home from the app's start against the stand-in, budi signed in; sari is a second client, the admin a third. */
@RunWith(StubRunner::class)
@Config(shadows = [AudioEngineTest.PcmTrack::class, RadioHomeTest.AssetSoundPool::class])
class RadioHomeTest {
    /** SoundPool's load of an asset is native in the host: it is kept under the asset's length, so a test sees which tone played. */
    @Implements(SoundPool::class)
    class AssetSoundPool : ShadowSoundPool() {
        /**
         * Forwards the load as a path load under key(length), reports it loaded at once, and keeps
         * this instance in last so tests can read what it played. Two assets of equal length would
         * share one key.
         */
        @Implementation
        protected fun load(afd: AssetFileDescriptor, priority: Int): Int {
            last = this
            return load(key(afd.length), priority).also { notifyPathLoaded(key(afd.length), true) }
        }

        companion object {
            /**
             * The pool that loaded last, whose playback records tests clear and query; it is null
             * until a load happens, hence the safe calls.
             */
            var last: AssetSoundPool? = null
            fun key(length: Long) = "asset:$length"
        }
    }

    companion object {
        private lateinit var stub: StubServer
        /**
         * RECORD_AUDIO comes first, so drop(1) gives the same list without the microphone.
         */
        private val RADIO_PERMISSIONS = listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)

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
    /**
     * Both clients are kept in fields so tearDown can cancel their sockets after each test.
     */
    private var sariLink: WsPeer? = null
    private var adminLink: WsPeer? = null

    @After
    fun tearDown() {
        PttService.stop(app)
        sariLink?.ws?.cancel()
        adminLink?.ws?.cancel()
        // Each test sets its own audio source, so it is cleared for the next.
        ShadowAudioRecord.clearSource()
    }

    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** budi's home, switched on with its toggle, connected. */
    private fun radioOn(granted: List<String> = RADIO_PERMISSIONS): MainActivity {
        // Permissions are granted before the activity starts, ahead of the toggle's click.
        shadowOf(app).grantPermissions(*granted.toTypedArray())
        runBlocking { UserDataStore(app).saveSession(login("budi@landefen.test", "budi123")) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.onlineToggle).performClick()
        // When no service was started, as happens without the microphone, the activity is returned
        // without waiting for a connection.
        val started = shadowOf(app).nextStartedService ?: return activity
        Robolectric.buildService(PttService::class.java, started).create().startCommand(0, 1)
        idleUntil("connected on screen") { text(activity, R.id.footerText) == "CONNECTED" }
        return activity
    }

    /** sari on [channel] over the WebSocket. */
    private fun sariJoins(channel: Int) = WsPeer(login("sari@landefen.test", "sari123").wsToken, channel).also { sariLink = it }

    /**
     * Sends a down then an up at (1, 1) stamped with the current uptime, so the view receives a
     * complete tap.
     */
    private fun tap(view: View) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, it, 1f, 1f, 0))
    }

    /**
     * Collects the text of the view with that id in each direct child, skipping children that lack
     * it.
     */
    private fun rows(container: ViewGroup, id: Int) =
        (0 until container.childCount).mapNotNull { container.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    /** A microphone that hears a steady tone, in real time. */
    private fun toneMic() {
        // Kept across reads, so the wave continues from one buffer into the next.
        var phase = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buf: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // A sine wave of amplitude 16000. phase rises by one per sample and the angle is
                // PI times phase over 48, so the wave repeats every 96 samples.
                for (i in 0 until size) buf[offset + i] = (16000 * sin(PI * (phase++) / 48)).toInt().toShort()
                // Paces the reads: sleeping size / 96 ms means a read of 1920 shorts sleeps 20 ms.
                Thread.sleep(size / 96L)
                return size
            }
        })
    }

    @Test
    fun pttTalksToASecondClientWhoseTalkShowsInTheHeaderAndTheUsersPanel() {
        toneMic()
        val activity = radioOn()
        val sari = sariJoins(activity.channel)
        idleUntil("sari counted") { text(activity, R.id.userCount) == "2" }

        val ptt = activity.findViewById<View>(R.id.btnPTT)
        // The default is instant talk: one tap keys the radio, the next one ends the talk.
        tap(ptt)
        idleUntil("transmitting") { text(activity, R.id.footerText).startsWith("TRANSMIT") }
        // budi's talk start reaches sari as a text message with talk "on". The first audio frame
        // she gets must start with the bytes 1 and 2.
        assertEquals("on", sari.next("talk").getString("talk"))
        val frame = sari.audio.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no audio reached sari")
        assertEquals(listOf(1, 2), listOf(frame[0].toInt(), frame[1].toInt()))
        tap(ptt)
        assertEquals("off", sari.next("talk").getString("talk"))

        sari.ws.send("""{"talk":"on"}""")
        // sari's talk shows her name in the header and RECEIVE in the footer.
        idleUntil("sari in the header") { text(activity, R.id.userName) == "Sari Wulandari" && text(activity, R.id.footerText) == "RECEIVE" }
        sari.ws.send("""{"talk":"off"}""")

        activity.findViewById<View>(R.id.pocUsers).performClick()
        val list = activity.findViewById<LinearLayout>(R.id.userListContainer)
        // Sorted, so the order of the rows does not matter.
        idleUntil("members listed") { rows(list, R.id.userName).sorted() == listOf("Budi Santoso", "Sari Wulandari") }
    }

    /**
     * Three clients share the channel. budi invites only sari with a key, so his talk must reach
     * her and neither audio nor talk messages may reach the admin.
     */
    @Test
    fun aPrivateConversationStartedWithAKeyCarriesTalkOnlyToTheInvitedMember() {
        toneMic()
        val activity = radioOn()
        val sari = sariJoins(activity.channel)
        val admin = WsPeer(login("admin@landefen.test", "admin123").wsToken, activity.channel).also { adminLink = it }
        idleUntil("three present") { text(activity, R.id.userCount) == "3" }

        activity.findViewById<View>(R.id.pocUsers).performClick()
        val list = activity.findViewById<LinearLayout>(R.id.userListContainer)
        // The members list may fill late, so the row is waited for before its click.
        idleUntil("sari listed") { list.withText("Sari Wulandari") != null }
        list.withText("Sari Wulandari")!!.performClick()
        dialogWith(R.id.saActionContainer).click("🔒  Ajak Bicara Privat")
        val keyDialog = dialogWith(R.id.keyInput)
        keyDialog.findViewById<EditText>(R.id.keyInput).setText("rahasia")
        keyDialog.findViewById<View>(R.id.keySubmit).performClick()
        idleUntil("private on the home") { text(activity, R.id.footerText) == "PRIVAT" }
        idleUntil("sari invited") { sari.texts.any { it.has("private_invite") } }
        // The invite's value is the room name that sari sends back in both fields of her
        // acceptance.
        val room = sari.next("private_invite").getString("private_invite")
        sari.ws.send(JSONObject().put("private_accept", room).put("room", room).toString())
        // Two members in the conversation: budi and sari.
        idleUntil("sari in the conversation") { PttManager.privateConversationMemberIds.value.size == 2 }

        val ptt = activity.findViewById<View>(R.id.btnPTT)
        tap(ptt)
        idleUntil("transmitting") { text(activity, R.id.footerText).startsWith("TRANSMIT") }
        assertEquals("on", sari.next("talk").getString("talk"))
        sari.audio.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no audio reached sari")
        tap(ptt)
        assertEquals("off", sari.next("talk").getString("talk"))
        // The admin gets no audio in a one-second wait and no talk message at all.
        assertNull(admin.audio.poll(1, TimeUnit.SECONDS))
        assertFalse(admin.texts.any { it.has("talk") })

        activity.findViewById<View>(R.id.footerText).performClick()
        // Leaving asks for confirmation; after "Keluar" the footer returns to CONNECTED.
        dialogWith(R.id.dmConfirmTitle).click("Keluar")
        idleUntil("left") { text(activity, R.id.footerText) == "CONNECTED" }
    }

    @Test
    fun channelUpTypedNumberAndTheBrowserChangeTheChannel() {
        val activity = radioOn()
        val start = activity.channel
        activity.findViewById<View>(R.id.btnChannelUp).performClick()
        // Example: from channel 1 the button moves to 2, and the number view shows "2".
        idleUntil("channel up") { activity.channel == start + 1 && text(activity, R.id.channelNumber) == "${start + 1}" }

        // A digit key opens the channel dialog for that number, confirmed with cscOk. KEYCODE_0
        // plus start is the key for start's digit, which holds only while start is 0 to 9.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + start))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cscOk).performClick()
        idleUntil("typed channel") { activity.channel == start }

        activity.findViewById<View>(R.id.btnChannelList).performClick()
        val list = activity.findViewById<LinearLayout>(R.id.chListContainer)
        // The browser lists three channels in this order; the second row, clicked below, is
        // channel 2.
        idleUntil("channels listed") { rows(list, R.id.chName) == listOf("Landefen Umum", "Jawa Barat", "Ruang Tertutup [kunci]") }
        list.getChildAt(1).performClick()
        idleUntil("joined from the browser") { activity.channel == 2 && text(activity, R.id.channelLabel).startsWith("Jawa Barat") }
    }

    @Test
    fun withoutTheMicrophoneTheToggleFallsBackOffAndNoRadioStarts() {
        // drop(1) leaves out RECORD_AUDIO, so no service starts and radioOn returns without
        // waiting.
        val activity = radioOn(RADIO_PERMISSIONS.drop(1))
        // -1 is PackageManager.PERMISSION_DENIED, given as the answer to the microphone request.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_RADIO_PERMISSIONS, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(-1))
        assertFalse(activity.onlineToggle.isChecked)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("OFFLINE", text(activity, R.id.footerText))
        // PttManager must no longer want the radio active.
        assertFalse(PttManager.userWantsActive)
    }

    @Test
    fun theRadioPlaysTheConnectedToneOnConnect() {
        // Clears play records left by an earlier test, when a pool already exists.
        AssetSoundPool.last?.clearPlayed()
        radioOn()
        // The key is built from the length of connected.wav, the same way the shadow built it when
        // the app loaded the tone.
        val connected = app.assets.openFd("connected.wav").use { AssetSoundPool.key(it.length) }
        idleUntil("the connected tone") { AssetSoundPool.last?.wasPathPlayed(connected) == true }
    }

    @Test
    fun theIntroSwitchesActOnTheNextTalkWithoutARestart() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buf: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Silence, paced like toneMic, so any loud decoded frame can only come from the
                // intro.
                buf.fill(0, offset, offset + size)
                Thread.sleep(size / 96L)
                return size
            }
        })
        val activity = radioOn()
        val sari = sariJoins(activity.channel)
        idleUntil("sari counted") { text(activity, R.id.userCount) == "2" }
        val ptt = activity.findViewById<View>(R.id.btnPTT)
        // The mic is silent: a loud frame at the start of a talk is the intro that was sent.
        fun introHeard(): Boolean {
            // Frames from an earlier talk are dropped before the button is tapped.
            sari.audio.clear()
            tap(ptt)
            sari.next("talk")
            // A fresh 48000 Hz stereo decoder for each talk, so state from an earlier talk plays
            // no part.
            val decoder = OpusDecoder(48000, 2)
            val pcm = ShortArray(1920)
            // Up to five frames, each awaited for up to five seconds. Each decode skips the
            // frame's first 7 bytes and fills 960 samples per channel, 1920 shorts in pcm. Any
            // sample above 1000 in size counts as loud.
            val loud = (1..5).mapNotNull { sari.audio.poll(5, TimeUnit.SECONDS) }.any { frame ->
                decoder.decode(frame, 7, frame.size - 7, pcm, 0, 960, false)
                pcm.any { abs(it.toInt()) > 1000 }
            }
            tap(ptt)
            sari.next("talk")
            return loud
        }
        // By default the intro is on and not sent: it plays once on budi's phone only.
        val intro = app.assets.openFd(PttManager.pttIntroFile).use { AssetSoundPool.key(it.length) }
        // Clears earlier plays, so the count below sees only this talk.
        AssetSoundPool.last?.clearPlayed()
        assertFalse(introHeard())
        // The intro file must have played exactly once on budi's own pool.
        idleUntil("the intro on budi's phone") { AssetSoundPool.last?.getPathPlaybacks(intro)?.size == 1 }
        activity.showToneVolumeDialog()
        val tones = dialogWith(R.id.tvIntroSendRemote)
        // The switch takes effect on the next talk, with no restart of the radio.
        tones.findViewById<View>(R.id.tvIntroSendRemote).performClick()
        idleUntil("the intro sent to others") { PttManager.pttIntroSendRemote }
        assertTrue(introHeard())
        // With the intro turned off, it is neither heard by sari nor played on budi's pool.
        tones.findViewById<View>(R.id.tvIntroEnabled).performClick()
        idleUntil("the intro off") { !PttManager.pttIntroEnabled }
        AssetSoundPool.last?.clearPlayed()
        assertFalse(introHeard())
        assertFalse(AssetSoundPool.last!!.wasPathPlayed(intro))
    }
}
