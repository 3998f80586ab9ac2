/*
 * Runs MainActivity against the StubServer with two people. budi's session is saved for the app,
 * and sari, logged in as a second account, joins through WsPeer and calls RakomApi with her access
 * token. start() brings budi's radio up on channel 1 and waits for sari among the members, then
 * returns the activity controller and sari's token. Tests drive the speaker sheets, the poke
 * badge, the report dialog, the messages entry and the PIN gate. They check the server either
 * through RakomApi calls made as sari or through stub.store under its lock. tearDown stops
 * PttService and cancels sari's socket.
 */
package id.landefen.free

import android.Manifest
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import id.landefen.free.audio.AudioEngineTest
import id.landefen.free.data.ChannelMember
import id.landefen.free.data.PttConnectionState
import id.landefen.free.data.PttService
import id.landefen.free.data.StubRunner
import id.landefen.free.data.UserDataStore
import id.landefen.free.data.startStandIn
import id.landefen.free.net.ApiResult
import id.landefen.free.net.RakomApi
import id.landefen.stubs.StubServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * People around the radio, from the app's start against the stand-in: budi runs the app on channel 1,
 * sari is a second member speaking the control protocol over the WebSocket and calling the REST API.
 */
@RunWith(StubRunner::class)
@Config(shadows = [AudioEngineTest.PcmTrack::class])
class MainActivitySocialTest {
    /**
     * One server for the whole class, so friendships, invites and reports made in one test remain
     * for the next.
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
    /**
     * Kept in a field so tearDown can cancel her WebSocket even when a test fails early.
     */
    private var sari: WsPeer? = null

    @After
    fun tearDown() {
        // PttService is stopped after every test, since start() always starts it.
        PttService.stop(app)
        sari?.ws?.cancel()
    }

    /** budi's app started with his session, its radio on channel 1 and sari in the channel; returns sari's token. */
    private fun start(): Pair<ActivityController<MainActivity>, String> {
        // RECORD_AUDIO is granted before the radio starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Called with 2 and 3, the ids the assertions below use for budi and sari.
        stub.startDmTrial(2, 3)
        // budi's session is saved before the activity is built, so the app starts signed in as
        // him.
        runBlocking { UserDataStore(app).saveSession(login("budi@landefen.test", "budi123")) }
        val login = login("sari@landefen.test", "sari123")
        // sari's socket is opened before budi's app starts, because the wait below needs her among
        // the members.
        sari = WsPeer(login.wsToken)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = screen.get()
        activity.pttViewModel.start(1)
        // Robolectric does not run a started service on its own. The service is built from the
        // intent the app sent and given create and startCommand.
        Robolectric.buildService(PttService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Both must hold: the radio is CONNECTED and member 3, sari, is listed.
        idleUntil("sari in budi's channel") {
            activity.pttViewModel.connState.value == PttConnectionState.CONNECTED &&
                activity.pttViewModel.members.value.any { it.id == 3 }
        }
        // The controller is returned rather than the activity, so a test can pause, resume or
        // destroy the screen.
        return screen to login.accessToken
    }

    /**
     * Throws when sari is not a member; start() waits for her, so the lookup holds right after it.
     */
    private fun MainActivity.sari(): ChannelMember = pttViewModel.members.value.first { it.id == 3 }

    /**
     * Looks only at the container's direct TextView children that are visible and whose text ends
     * with label, so a leading icon in the text still matches. It returns null when none does,
     * which lets a test assert that an action is absent.
     */
    private fun Dialog.action(label: String, container: Int = R.id.saActionContainer): TextView? =
        findViewById<LinearLayout>(container).let { box ->
            (0 until box.childCount).map { box.getChildAt(it) }.filterIsInstance<TextView>()
                .firstOrNull { it.visibility == View.VISIBLE && it.text.endsWith(label) }
        }

    /**
     * clearSocial first removes earlier friendships and invites, so sari's invite is new and the
     * sheet offers to accept it.
     */
    @Test
    fun anIncomingInviteIsAcceptedFromTheSheetAndTheChatOpens() {
        stub.clearSocial()
        val (screen, sariToken) = start()
        val activity = screen.get()
        // sari invites user 2, budi, through the REST API with her own token.
        assertTrue(runBlocking { RakomApi.friendInvite(sariToken, 2) } is ApiResult.Success)
        activity.showSpeakerActionSheet(activity.sari())
        val sheet = ShadowDialog.getLatestDialog()
        idleUntil("the accept action") { sheet.action("Terima Pertemanan") != null }
        sheet.action("Terima Pertemanan")!!.performClick()
        // The confirmation's OK must be pressed before the accept goes out.
        dialogWith(R.id.dmConfirmOk).findViewById<View>(R.id.dmConfirmOk).performClick()
        // peek leaves the started intent in place for the next line to take.
        idleUntil("the chat") { shadowOf(activity).peekNextStartedActivity() != null }
        // The chat opens with peer 3, sari, and the server then reports FRIENDS to her.
        assertEquals(3, shadowOf(activity).nextStartedActivity.getIntExtra(DirectChatActivity.EXTRA_PEER_ID, 0))
        assertEquals("FRIENDS", (runBlocking { RakomApi.friendStatus(sariToken, 2) } as ApiResult.Success).data)
        screen.pause().stop().destroy()
    }

    /**
     * Runs without clearSocial. budi asks sari from the sheet and sari accepts through the REST
     * API; after that the sheets offer a chat and a poke, which were absent before.
     */
    @Test
    fun friendRequestAcceptedByTheOtherThenTheSheetsOfferChatAndPoke() {
        val (screen, sariToken) = start()
        val activity = screen.get()
        activity.showSpeakerActionSheet(activity.sari())
        val sheet = ShadowDialog.getLatestDialog()
        idleUntil("the add-friend action") { sheet.action("Tambahkan sebagai Teman") != null }
        // Before a friendship, the sheet offers no poke.
        assertEquals(null, sheet.action("Colek"))

        sheet.action("Tambahkan sebagai Teman")!!.performClick()
        dialogWith(R.id.dmConfirmOk).findViewById<View>(R.id.dmConfirmOk).performClick()
        // The invite is stored as the pair of sender 2 and receiver 3, read under the store's
        // lock.
        idleUntil("the invite") { synchronized(stub.store) { stub.store.social.invites.contains(2 to 3) } }
        // sari's client accepts as the app does (acceptFriendRequest).
        assertEquals("INCOMING_PENDING", (runBlocking { RakomApi.friendStatus(sariToken, 2) } as ApiResult.Success).data)
        assertTrue(runBlocking { RakomApi.dmAcceptRequest(sariToken, 2) } is ApiResult.Success)

        activity.showSpeakerActionSheet(activity.sari())
        val again = ShadowDialog.getLatestDialog()
        idleUntil("the chat action") { again.action("Kirim Pesan") != null }
        assertTrue(again.action("Colek") != null)
        again.action("Kirim Pesan")!!.performClick()
        idleUntil("the chat") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(3, shadowOf(activity).nextStartedActivity.getIntExtra(DirectChatActivity.EXTRA_PEER_ID, 0))

        // The header speaker's sheet pokes a friend.
        activity.showSpeakerSheet(activity.sari())
        val speaker = ShadowDialog.getLatestDialog()
        idleUntil("the poke action") { speaker.action("Colek", R.id.sheetActions) != null }
        speaker.action("Colek", R.id.sheetActions)!!.performClick()
        // The poke reaches sari's socket as a message carrying from_id 2, which is budi's id.
        assertEquals(2, sari!!.next("poke").getInt("from_id"))
        // The speaker sheet closes after the poke.
        assertTrue(!speaker.isShowing)
    }

    @Test
    fun aPokeShowsTheBadgeAndItsListClearsIt() {
        val activity = start().first.get()
        // A raw poke from sari's socket with target 2 raises budi's badge to "1".
        sari!!.ws.send("""{"poke":true,"target":2}""")
        val badge = activity.findViewById<TextView>(R.id.pokeBadge)
        idleUntil("the poke badge") { badge.visibility == View.VISIBLE }
        assertEquals("1", badge.text.toString())

        activity.findViewById<View>(R.id.pokeGroup).performClick()
        val list = ShadowDialog.getLatestDialog()
        val row = list.findViewById<LinearLayout>(R.id.listContainer).getChildAt(0)
        assertEquals("Sari Wulandari", row.findViewById<TextView>(R.id.pokeName).text.toString())
        list.findViewById<View>(R.id.listClose).performClick()
        // Idling the main looper runs the work queued by the close before the badge is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, badge.visibility)
    }

    @Test
    fun aReportFromTheSheetReachesTheServer() {
        val activity = start().first.get()
        activity.showSpeakerActionSheet(activity.sari())
        ShadowDialog.getLatestDialog().action("Laporkan")!!.performClick()
        val report = ShadowDialog.getLatestDialog()
        assertEquals("Laporkan Sari Wulandari", report.findViewById<TextView>(R.id.reportTarget).text.toString())
        // Index 1 of the reason spinner must reach the server as "Pelecehan".
        report.findViewById<Spinner>(R.id.reportReason).setSelection(1)
        report.findViewById<TextView>(R.id.reportDetail).text = "kasar di channel"
        report.findViewById<View>(R.id.reportSubmit).performClick()
        // The stand-in's org.json is not the sandbox's: read its reports as text.
        fun reports() = synchronized(stub.store) { (stub.store.reports as List<*>).map { JSONObject(it.toString()) } }
        idleUntil("the report") { reports().any { it.optInt("targetId") == 3 } }
        // last picks the newest matching report when the store holds more than one on sari.
        val sent = reports().last { it.optInt("targetId") == 3 }
        assertEquals("Pelecehan", sent.getString("reason"))
        assertEquals("kasar di channel", sent.getString("detail"))
        // The reporter is user 2, budi.
        assertEquals(2, sent.getInt("reporterId"))
    }

    @Test
    fun theMessagesEntryCountsUnreadAndRequestsAndOpensTheInbox() {
        val screen = start().first
        val activity = screen.get()
        // A direct message from sari to user 2, with its own local_id, sent as raw JSON over her
        // socket.
        sari!!.ws.send(JSONObject().put("dm_send", true).put("local_id", "t1").put("to", 2).put("body", "halo").toString())
        val inbox = activity.findViewById<TextView>(R.id.pocInbox)
        idleUntil("the unread count") { inbox.text.toString() == "Pesan (1)" }
        assertEquals("1", activity.findViewById<TextView>(R.id.msgBadge).text.toString())

        // A friend request shows its entry once the screen comes back.
        assertTrue(runBlocking { RakomApi.friendInvite(login("admin@landefen.test", "admin123").accessToken, 2) } is ApiResult.Success)
        val requests = activity.findViewById<View>(R.id.pocFriendRequests)
        // Pausing and resuming the same activity is how the screen comes back here, without
        // building a new one.
        screen.pause().resume()
        idleUntil("the friend request entry") { requests.visibility == View.VISIBLE }

        inbox.performClick()
        idleUntil("the inbox") { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        // The tap must open DmInboxActivity in MODE_INBOX.
        assertEquals(DmInboxActivity::class.java.name, started.component!!.className)
        assertEquals(DmInboxActivity.MODE_INBOX, started.getStringExtra(DmInboxActivity.EXTRA_MODE))
    }

    /**
     * Hiding the messages icon in the privacy dialog and then showing it again must bring back
     * both the button and its unread badge.
     */
    @Test
    fun theMessagesButtonAndItsBadgeComeBackAfterTheIconIsShownAgain() {
        val activity = start().first.get()
        sari!!.sendDm(2, "halo")
        val button = activity.findViewById<View>(R.id.btnMessages)
        val badge = activity.findViewById<View>(R.id.msgBadge)
        // isShown needs the view and every parent to be visible, which is a stronger check than
        // the visibility field alone.
        idleUntil("the badge") { badge.isShown }
        activity.showPrivacyDialog()
        val hide = dialogWith(R.id.pvHideMessageIconSwitch).findViewById<View>(R.id.pvHideMessageIconSwitch)
        // The same switch is clicked twice: the first click hides the button, the second shows it
        // again.
        hide.performClick()
        idleUntil("the button hidden") { button.visibility == View.GONE }
        hide.performClick()
        idleUntil("the button and badge shown") { button.isShown && badge.isShown }
    }

    @Test
    fun oneRightPinOnTheHomeOpensTheInboxWithoutAskingAgain() {
        val activity = start().first.get()
        // The PIN is written on the IO dispatcher before the inbox entry is tapped, so the tap
        // meets the PIN gate.
        runBlocking(Dispatchers.IO) { UserDataStore(app).setDmPin("2468") }
        activity.findViewById<View>(R.id.pocInbox).performClick()
        val gate = dialogWith(R.id.pinDialogSubmit)
        "2468".forEach { gate.click(it.toString()) }
        // Each digit was pressed through the gate's button with that digit's text; submit sends
        // the four.
        gate.findViewById<View>(R.id.pinDialogSubmit).performClick()
        idleUntil("the inbox") { shadowOf(activity).peekNextStartedActivity() != null }
        // The inbox is built from the intent the home started. Its content becoming visible with
        // no second PIN shows that the entry made on the home carried over.
        val inbox = Robolectric.buildActivity(DmInboxActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        idleUntil("the inbox unlocked") { inbox.findViewById<View>(android.R.id.content).visibility == View.VISIBLE }
    }
}
