/*
 * Checks that a "once" announcement is shown a single time, whether it arrives with the start's
 * list or over the radio link. The first start is signed out, and closing the announcement marks
 * id 1 seen on the device. The radio of the next, signed-in start then only marks it seen on the
 * server. A second announcement is published by reflection into the stub's seed and shown through
 * the radio. A final start must not show it again.
 */
package id.landefen.free

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.TextView
import id.landefen.free.data.PttConnectionState
import id.landefen.free.data.PttManager
import id.landefen.free.data.PttService
import id.landefen.free.data.StubRunner
import id.landefen.free.data.startStandIn
import id.landefen.stubs.StubServer
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The stand-in's "once" announcements from the app's start, reaching it by the start's list and by the radio. */
@RunWith(StubRunner::class)
class MainActivityAnnouncementTest {
    companion object {
        private lateinit var stub: StubServer

        @BeforeClass
        @JvmStatic
        fun start() {
            stub = startStandIn()
        }

        @AfterClass
        @JvmStatic
        fun stop() = stub.shutdown()
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Controllers are kept so tearDown can pause, stop and destroy every activity still open.
     */
    private val opened = mutableListOf<ActivityController<MainActivity>>()

    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }.get()

    @After
    fun tearDown() {
        PttService.stop(app)
        opened.forEach { it.pause().stop().destroy() }
    }

    private fun radioOn(activity: MainActivity) {
        activity.pttViewModel.start(1)
        Robolectric.buildService(PttService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idleUntil("radio on") { activity.pttViewModel.connState.value == PttConnectionState.CONNECTED }
    }

    /**
     * The server records a seen announcement as the pair of account id and announcement id.
     */
    private fun seenOnServer(id: Long) = synchronized(stub.store) { (stub.store.account("budi@landefen.test")!!.id to id) in stub.store.seenAnnouncements }

    /** Adds a "once" announcement to the stand-in; its org.json lies outside the sandbox, so it is reached by reflection. */
    private fun publish(json: String) = synchronized(stub.store) {
        // The seed object, its "announcements" JSONArray and a new JSON object are all reached
        // through reflection, and the new object is appended under the store's lock.
        val seed = stub.store.javaClass.getMethod("getSeed").invoke(stub.store)
        val list = seed.javaClass.getMethod("getJSONArray", String::class.java).invoke(seed, "announcements")
        list.javaClass.getMethod("put", Any::class.java).invoke(list, seed.javaClass.getConstructor(String::class.java).newInstance(json))
    }

    @Test
    fun aOnceAnnouncementIsShownOnceWhicheverWayItCame() {
        // The radio needs the audio permission, so it is granted before any start.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Closed at a signed-out start: the radio of budi's next start only marks it seen.
        open()
        dialogWith(R.id.msgDlgClose).findViewById<View>(R.id.msgDlgClose).performClick()
        idleUntil("seen on this device") { 1L in runBlocking { PttManager.store.getSeenPublicMessageIds() } }
        opened.removeAt(0).pause().stop().destroy()
        // The session is saved on the IO dispatcher, and idleUntil polls for completion, so the
        // main looper keeps running while it waits.
        val saved = CoroutineScope(Dispatchers.IO).launch { PttManager.store.saveSession(login("budi@landefen.test", "budi123")) }
        idleUntil("budi signed in") { saved.isCompleted }
        val home = open()
        radioOn(home)
        // This start must not show announcement 1 again. Its radio only reports it to the server
        // as seen.
        idleUntil("marked seen through the radio") { seenOnServer(1) }

        // Published after the start's list came: shown through the radio, and not again at the next start.
        PttService.stop(app)
        publish("""{"id": 2, "title": "Jadwal siaran", "message": "Siaran malam mulai pukul 20.00.", "category": "info", "mode": "once"}""")
        radioOn(home)
        dialogWith(R.id.msgDlgClose).findViewById<View>(R.id.msgDlgClose).performClick()
        idleUntil("marked seen") { seenOnServer(2) }
        val again = open()
        idleUntil("profile of the next start") { again.authViewModel.userProfile.value != null }
        // Two seconds of looper time give any late dialog of the last start the chance to appear
        // before the titles are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val titles = ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<TextView>(R.id.msgDlgTitle)?.text?.toString() }
        // Exactly two titles in this order: id 1 from the signed-out start and id 2 from the
        // radio. Neither is shown again by a later start.
        assertEquals(listOf("Selamat datang", "Jadwal siaran"), titles)
    }
}
