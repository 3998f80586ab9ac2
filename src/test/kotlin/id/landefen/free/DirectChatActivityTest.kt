/*
 * These Robolectric tests drive DirectChatActivity end to end against a stub server that starts
 * once per class. The local account sends through the PTT service's link, while the peer is a raw
 * WebSocket client. The peer's "dm" events and REST calls produce the ticks and banners asserted
 * on screen. setUp resets the stub's social data, starts a DM trial, grants the microphone, wipes
 * stored user data and logs the peer in. Media tests reopen the chat as the peer to check what
 * arrives on the other side.
 */
package id.landefen.free

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import id.landefen.free.audio.AudioEngineTest
import id.landefen.free.data.PttManager
import id.landefen.free.data.PttService
import id.landefen.free.data.StubRunner
import id.landefen.free.data.UserDataStore
import id.landefen.free.data.startStandIn
import id.landefen.free.dm.DmMediaLoader
import id.landefen.free.net.RakomApi
import id.landefen.stubs.StubServer
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** Budi's chat with sari against the stand-in: budi's radio is up (its link carries the messages), sari is a raw client. */
@RunWith(StubRunner::class)
@Config(shadows = [AudioEngineTest.PcmTrack::class])
class DirectChatActivityTest {
    /**
     * All tests in the class share one stub, so per-test state is reset in setUp rather than by
     * restarting the stub.
     */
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
        // Each test starts from an empty social store, so requests, blocks and messages from
        // earlier tests cannot carry over.
        stub.clearSocial()
        stub.startDmTrial(2, 3)
        // Recording needs RECORD_AUDIO, so it is granted for every test.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Drafts and unsent messages of earlier tests stay in the process-wide store.
        runBlocking { UserDataStore(app).clear() }
        startBudisRadio()
        val login = login("sari@landefen.test", "sari123")
        sariToken = login.accessToken
        // The peer's socket opens with the ws token from its own login, so it receives the dm
        // events that the local chat sends.
        sari = WsPeer(login.wsToken)
    }

    @After
    fun tearDown() {
        // Stopping the service and cancelling the peer's socket leave nothing running into the
        // next test.
        PttService.stop(app)
        sari.ws.cancel()
    }

    /** The chat with sari (or [peerId]) as the program opens it. */
    private fun openChat(peerId: Int = 3, name: String = "Sari Wulandari"): ActivityController<DirectChatActivity> {
        // Opening goes through the activity's own open() helper, and the intent it started is then
        // built by Robolectric. The test therefore runs with the real extras.
        DirectChatActivity.open(app, peerId, name, null, true, true, 1, false, false)
        return Robolectric.buildActivity(DirectChatActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    private fun DirectChatActivity.bubble(text: String): View {
        // Waits until a row with the text exists, then looks it up again for the return. If the
        // row never shows, the wait fails with the quoted label.
        idleUntil("\"$text\" shown") { findViewById<RecyclerView>(R.id.dmList).withText(text) != null }
        return findViewById<RecyclerView>(R.id.dmList).withText(text)!!
    }

    /** The picture an ImageView shows: setImageBitmap(null) still leaves it a drawable, with no bitmap. */
    private fun ImageView.bitmap() = (drawable as? BitmapDrawable)?.bitmap

    /**
     * The tick state is read from its content description, which is what the sent, delivered and
     * read assertions compare.
     */
    private fun DirectChatActivity.tick(text: String) =
        bubble(text).findViewById<View>(R.id.dmTickMine).contentDescription?.toString()

    /**
     * The send button sends only when the input is not blank. With an empty input it starts
     * recording, as record shows.
     */
    private fun DirectChatActivity.send(text: String) {
        findViewById<EditText>(R.id.dmInput).setText(text)
        findViewById<View>(R.id.dmSend).performClick()
    }

    /** Sari's phone: her session in the app, and none of budi's files in its media cache. */
    private fun openChatAsSari(): DirectChatActivity {
        // DataStore may still hold an edit for the main looper, so the looper runs while the session is saved.
        val saved = CoroutineScope(Dispatchers.IO).launch { PttManager.store.saveSession(login("sari@landefen.test", "sari123")) }
        // idleUntil keeps the main looper turning while the IO save runs, until the job completes.
        idleUntil("sari signed in") { saved.isCompleted }
        // Clearing the media cache forces the download path that the image and voice tests assert
        // on.
        DmMediaLoader.clear()
        // Peer id 2 is the same id that the peer client uses for the local account in sendDm and
        // the REST calls.
        return openChat(2, "Budi Santoso").get()
    }

    /** Robolectric's recorder writes no sound, so the test puts [bytes] where the microphone's would go. */
    private fun DirectChatActivity.record(ms: Long, bytes: ByteArray) {
        // With an empty input, the send button starts recording instead of sending.
        findViewById<View>(R.id.dmSend).performClick()
        idleUntil("recording") { findViewById<View>(R.id.dmRecordingPanel).visibility == View.VISIBLE }
        // Writing into the recorder's current file means the upload and the final byte comparison
        // see known content.
        File(voiceRecorder.currentFilePath!!).writeBytes(bytes)
        // Advancing the looper clock by ms sets the note's length. The short-note test passes 0 to
        // stay under the minimum.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        findViewById<View>(R.id.dmVoiceFinish).performClick()
    }

    @Test
    fun anImageSentByOneUserOpensInTheOthersViewer() {
        val chat = openChat().get()
        // The attach button opens a sheet, and the gallery entry there starts the content picker.
        chat.findViewById<View>(R.id.dmAttach).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dmSheetGallery).performClick()
        val picked = File(app.cacheDir, "picked.png")
        // An 800×600 PNG in the cache dir is returned as the picked file.
        ImageIO.write(BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", picked)
        val request = shadowOf(chat).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // The result goes directly to the activity with the file URI, as a gallery app would send
        // it.
        shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idleUntil("photo preview") { ShadowDialog.getLatestDialog().findViewById<View>(R.id.dmPhotoCaption) != null }
        val preview = ShadowDialog.getLatestDialog()
        preview.findViewById<EditText>(R.id.dmPhotoCaption).setText("Pemandangan")
        preview.findViewById<View>(R.id.dmPhotoPreviewSend).performClick()
        // Waiting for the sent tick makes sure the upload and the message went through before the
        // peer's socket is read.
        idleUntil("photo sent") { chat.tick("Pemandangan") == "Terkirim" }
        val dm = sari.next("dm")
        assertEquals("image", dm.getString("message_type"))
        assertEquals("Pemandangan", dm.getString("body"))

        // On the receiving side, the image bubble is found by its caption.
        val image = openChatAsSari().bubble("Pemandangan").findViewById<ImageView>(R.id.dmImagePeer)
        // The bitmap appears only after a download, because the media cache was cleared.
        idleUntil("photo downloaded") { image.bitmap() != null }
        image.performClick()
        val viewer = ShadowDialog.getLatestDialog()
        assertEquals("Pemandangan", viewer.findViewById<TextView>(R.id.dmViewerCaption).text.toString())
        assertTrue(viewer.findViewById<ImageView>(R.id.dmViewerImage).bitmap() != null)
    }

    @Test
    fun aCameraShotIsWrittenThroughTheFileProviderIntoThePreview() {
        val chat = openChat().get()
        chat.findViewById<View>(R.id.dmAttach).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dmSheetCamera).performClick()
        val request = shadowOf(chat).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        // The camera app writes its shot where the provider's URI points (Robolectric can't open it for writing).
        val output = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The capture URI must come from the app's FileProvider authority.
        assertEquals("id.landefen.free.fileprovider", output.authority)
        // The JPEG is written under dm-images in the cache dir, named after the URI's last
        // segment, which is where the preview must read it from.
        ImageIO.write(BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", File(app.cacheDir, "dm-images/${output.lastPathSegment}"))
        // An empty result intent is enough, because the preview is expected to come from the URI
        // the activity chose.
        shadowOf(chat).receiveResult(request, Activity.RESULT_OK, Intent())
        idleUntil("photo preview") { ShadowDialog.getLatestDialog().findViewById<View>(R.id.dmPhotoCaption) != null }
        assertTrue(ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.dmPhotoPreviewImage).bitmap() != null)
    }

    @Test
    fun aRecordedVoiceNoteArrivesAndPlaysOnTheOtherSide() {
        // Every MediaPlayer source reports a 1500 ms duration and no preparation delay, so
        // playback can start within the test.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_500, 0) }
        val chat = openChat().get()
        // 4000 bytes of the values 0 to 250, repeating, give content that the final comparison can
        // check byte for byte.
        val sound = ByteArray(4_000) { (it % 251).toByte() }
        chat.record(1_500, sound)
        idleUntil("preview") { chat.findViewById<View>(R.id.dmVoicePreviewPanel).visibility == View.VISIBLE }
        chat.findViewById<View>(R.id.dmVoicePreviewSend).performClick()
        // Only one message is in the list, so the first dmTickMine found belongs to the voice
        // note.
        idleUntil("voice note sent") { chat.findViewById<View>(R.id.dmList).findViewById<View>(R.id.dmTickMine)?.contentDescription == "Terkirim" }
        val dm = sari.next("dm")
        assertEquals("audio", dm.getString("message_type"))

        val other = openChatAsSari()
        val list = other.findViewById<RecyclerView>(R.id.dmList)
        idleUntil("voice note shown") { list.findViewById<View>(R.id.dmAudioPeer)?.visibility == View.VISIBLE }
        list.findViewById<View>(R.id.dmAudioPlayPeer).performClick()
        // The play button's description changes once playback starts.
        idleUntil("playing") { list.findViewById<View>(R.id.dmAudioPlayPeer).contentDescription == "Jeda" }
        // The downloaded file is cached under dm-media as the media_id with .m4a, and it must
        // match the recorded bytes exactly.
        assertArrayEquals(sound, File(app.cacheDir, "dm-media/${dm.getString("media_id")}.m4a").readBytes())
    }

    @Test
    fun aVoiceNoteShorterThanTheMinimumIsNotSent() {
        val chat = openChat().get()
        // 0 ms of looper time makes the note shorter than the minimum.
        chat.record(0, ByteArray(2_000) { 1 })
        assertEquals("Pesan suara terlalu pendek.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, chat.findViewById<View>(R.id.dmVoicePreviewPanel).visibility)
        assertEquals(0, chat.findViewById<RecyclerView>(R.id.dmList).adapter!!.itemCount)
        // The stub's store is read under its lock. An empty media map shows that no upload was
        // made.
        assertTrue(synchronized(stub.store) { stub.store.social.media.isEmpty() })
    }

    @Test
    fun twoUsersExchangeTextWithSentDeliveredAndReadTicks() {
        val chat = openChat().get()
        chat.send("Halo Sari")
        assertEquals("Halo Sari", sari.next("dm").getString("body"))
        idleUntil("sent tick") { chat.tick("Halo Sari") == "Terkirim" }

        // The peer accepting the DM request turns the sent tick into delivered.
        runBlocking { RakomApi.dmAcceptRequest(sariToken, 2) }
        idleUntil("delivered tick") { chat.tick("Halo Sari") == "Tersampaikan" }
        sari.sendDm(2, "Halo juga Budi")
        // The peer's reply must show in the local chat.
        chat.bubble("Halo juga Budi")

        // Marking the chat read over REST turns the tick into read.
        runBlocking { RakomApi.dmMarkRead(sariToken, 2) }
        idleUntil("read tick") { chat.tick("Halo Sari") == "Dibaca" }
    }

    @Test
    fun aDraftSurvivesLeavingTheChatAndAnEmptyMessageIsNotSent() {
        val first = openChat()
        val chat = first.get()
        // A whitespace-only message must not create a row.
        chat.send("   ")
        // Real time passes before the looper drains, so a background send would have had time to
        // show up.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, chat.findViewById<RecyclerView>(R.id.dmList).adapter!!.itemCount)

        chat.findViewById<EditText>(R.id.dmInput).setText("Draf untuk Sari")
        // Destroying the activity while text is in the input should save it as the draft for peer
        // 3.
        first.pause().stop().destroy()
        idleUntil("draft saved") { runBlocking { PttManager.store.getDmDraft(3) } == "Draf untuk Sari" }
        val again = openChat().get()
        val input = again.findViewById<EditText>(R.id.dmInput)
        idleUntil("draft restored") { input.text.toString() == "Draf untuk Sari" }

        // An edit taken back within the save's half second leaves the saved draft as it was.
        input.setText("Draf untuk Sari lagi")
        input.setText("Draf untuk Sari")
        // The save waits half a second on the looper's clock and then checks the wall clock.
        Thread.sleep(600)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // The further wall-clock sleep gives the delayed save time to finish before the stored
        // draft is read.
        Thread.sleep(500)
        assertEquals("Draf untuk Sari", runBlocking { PttManager.store.getDmDraft(3) })
    }

    @Test
    fun aMessageToAPeerWhoBlockedUsFailsWithTheBlockedBanner() {
        val chat = openChat().get()
        // The peer blocks the local account before the message is sent.
        runBlocking { RakomApi.dmBlock(sariToken, 2) }
        chat.send("Masih di sana?")
        // The row's failed text appears once the server refuses the message.
        idleUntil("failed") { chat.findViewById<RecyclerView>(R.id.dmList).withText("Gagal · ketuk untuk kirim ulang") != null }
        val banner = chat.findViewById<TextView>(R.id.dmBanner)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals("Pesan tidak dapat dikirim ke pengguna ini.", banner.text.toString())
    }

    @Test
    fun aMessageFromAnAccountWithoutTheDmPrivilegeIsRefusedWithTheTrialBanner() {
        // Clearing the local account's trial expiry on the stub removes its DM privilege. The
        // store is locked because the stub's server threads share it.
        synchronized(stub.store) { stub.store.account(2)!!.dmTrialExpireAt = null }
        val chat = openChat().get()
        chat.send("Halo Sari")
        idleUntil("failed") { chat.findViewById<RecyclerView>(R.id.dmList).withText("Gagal · ketuk untuk kirim ulang") != null }
        val banner = chat.findViewById<TextView>(R.id.dmBanner)
        assertEquals("Masa trial pesan pribadi telah berakhir. Aktifkan ID Khusus untuk melanjutkan.", banner.text.toString())
        // The input is disabled as well as the banner shown.
        assertEquals(false, chat.findViewById<EditText>(R.id.dmInput).isEnabled)
    }

    @Test
    fun aReceivedMessageIsReported() {
        val chat = openChat().get()
        sari.sendDm(2, "Beli pulsa murah")
        // A long click on the peer's bubble opens the menu that holds the report entry.
        chat.bubble("Beli pulsa murah").performLongClick()
        ShadowDialog.getLatestDialog().click("Laporkan pesan")
        ShadowDialog.getLatestDialog().click("Spam")
        // The stand-in's JSON objects come from another class loader: read them as text.
        idleUntil("report stored") { synchronized(stub.store) { stub.store.reports.toString() }.contains("\"reason\":\"spam\"") }
        // The stored report also carries a message_id key.
        assertTrue(synchronized(stub.store) { stub.store.reports.toString() }.contains("\"message_id\":"))
    }
}
