package id.landefen.free

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import id.landefen.free.audio.AudioEngineTest
import id.landefen.free.data.PttConnectionState
import id.landefen.free.data.PttManager
import id.landefen.free.data.PttService
import id.landefen.free.data.PttViewModel
import id.landefen.free.data.StubRunner
import id.landefen.free.data.startStandIn
import id.landefen.free.net.RakomApi
import id.landefen.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Budi's chat with sari against the stand-in: budi's radio is up (its link carries the messages), sari is a raw client. */
@RunWith(StubRunner::class)
@Config(shadows = [AudioEngineTest.PcmTrack::class])
class DirectChatActivityTest {
    companion object {
        private lateinit var stub: StubServer

        @BeforeClass @JvmStatic
        fun startStub() { stub = startStandIn() }

        @AfterClass @JvmStatic
        fun stopStub() = stub.shutdown()
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var sari: WsPeer
    private lateinit var sariToken: String

    @Before
    fun setUp() {
        stub.clearSocial()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signInBudi()
        val vm = PttViewModel(app)
        vm.start(1)
        Robolectric.buildService(PttService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idleUntil("radio connected") { vm.connState.value == PttConnectionState.CONNECTED }
        val login = login("sari@landefen.test", "sari123")
        sariToken = login.accessToken
        sari = WsPeer(login.wsToken)
    }

    @After
    fun tearDown() {
        PttService.stop(app)
        sari.ws.cancel()
    }

    /** The chat with sari as the program opens it. */
    private fun openChat(): ActivityController<DirectChatActivity> {
        DirectChatActivity.open(app, 3, "Sari Wulandari", null, true, true, 1, false, false)
        return Robolectric.buildActivity(DirectChatActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    private fun DirectChatActivity.bubble(text: String): View {
        idleUntil("\"$text\" shown") { findViewById<RecyclerView>(R.id.dmList).withText(text) != null }
        return findViewById<RecyclerView>(R.id.dmList).withText(text)!!
    }

    private fun DirectChatActivity.tick(text: String) =
        bubble(text).findViewById<View>(R.id.dmTickMine).contentDescription?.toString()

    private fun DirectChatActivity.send(text: String) {
        findViewById<EditText>(R.id.dmInput).setText(text)
        findViewById<View>(R.id.dmSend).performClick()
    }

    @Test
    fun twoUsersExchangeTextWithSentDeliveredAndReadTicks() {
        val chat = openChat().get()
        chat.send("Halo Sari")
        assertEquals("Halo Sari", sari.next("dm").getString("body"))
        idleUntil("sent tick") { chat.tick("Halo Sari") == "Terkirim" }

        runBlocking { RakomApi.dmAcceptRequest(sariToken, 2) }
        idleUntil("delivered tick") { chat.tick("Halo Sari") == "Tersampaikan" }
        sari.sendDm(2, "Halo juga Budi")
        chat.bubble("Halo juga Budi")

        runBlocking { RakomApi.dmMarkRead(sariToken, 2) }
        idleUntil("read tick") { chat.tick("Halo Sari") == "Dibaca" }
    }

    @Test
    fun aDraftSurvivesLeavingTheChatAndAnEmptyMessageIsNotSent() {
        val first = openChat()
        val chat = first.get()
        chat.send("   ")
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, chat.findViewById<RecyclerView>(R.id.dmList).adapter!!.itemCount)

        chat.findViewById<EditText>(R.id.dmInput).setText("Draf untuk Sari")
        first.pause().stop().destroy()
        idleUntil("draft saved") { runBlocking { PttManager.store.getDmDraft(3) } == "Draf untuk Sari" }
        val again = openChat().get()
        idleUntil("draft restored") { again.findViewById<EditText>(R.id.dmInput).text.toString() == "Draf untuk Sari" }
    }

    @Test
    fun aMessageToAPeerWhoBlockedUsFailsWithTheBlockedBanner() {
        val chat = openChat().get()
        runBlocking { RakomApi.dmBlock(sariToken, 2) }
        chat.send("Masih di sana?")
        idleUntil("failed") { chat.findViewById<RecyclerView>(R.id.dmList).withText("Gagal · ketuk untuk kirim ulang") != null }
        val banner = chat.findViewById<TextView>(R.id.dmBanner)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals("Pesan tidak dapat dikirim ke pengguna ini.", banner.text.toString())
    }

    @Test
    fun aReceivedMessageIsReported() {
        val chat = openChat().get()
        sari.sendDm(2, "Beli pulsa murah")
        chat.bubble("Beli pulsa murah").performLongClick()
        ShadowDialog.getLatestDialog().click("Laporkan pesan")
        ShadowDialog.getLatestDialog().click("Spam")
        // The stand-in's JSON objects come from another class loader: read them as text.
        idleUntil("report stored") { synchronized(stub.store) { stub.store.reports.toString() }.contains("\"reason\":\"spam\"") }
        assertTrue(synchronized(stub.store) { stub.store.reports.toString() }.contains("\"message_id\":"))
    }
}
