/*
 * Drives DmInboxActivity in its inbox, requests, friends and blocked modes under Robolectric,
 * against a stub server that is started once for the whole class. Account 2 is the app's signed-in
 * user and account 3 is the peer. Each test seeds social state in one of two ways: through raw
 * WsPeer control-channel clients, or through RakomApi calls. It then opens the activity, taps rows
 * and dialogs, and waits on the main looper with idleUntil before it checks views or the stub's
 * store. setUp clears the social data and starts DM trials before anyone signs in. tearDown closes
 * every peer socket and stops the PTT service.
 */
package id.landefen.free

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import id.landefen.free.data.PttManager
import id.landefen.free.data.PttService
import id.landefen.free.data.StubRunner
import id.landefen.free.data.startStandIn
import id.landefen.free.net.ApiResult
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
import org.robolectric.shadows.ShadowDialog

/** The inbox and the friends, requests and blocked lists against the stand-in, budi signed in and sari on the other side. */
@RunWith(StubRunner::class)
class DmInboxActivityTest {
    companion object {
        /**
         * Set in startStub before any test runs and shared by every test of the class.
         */
        private lateinit var stub: StubServer

        @BeforeClass @JvmStatic
        fun startStub() { stub = startStandIn() }

        @AfterClass @JvmStatic
        fun stopStub() = stub.shutdown()
    }

    /**
     * Every socket a test opens is added here, so tearDown can cancel it and no connection
     * survives into the next test.
     */
    private val peers = mutableListOf<WsPeer>()
    private lateinit var budiToken: String
    private lateinit var sariToken: String

    @Before
    fun setUp() {
        stub.clearSocial()
        // Sending needs a running trial, so both accounts get one before any test sends a message.
        stub.startDmTrial(2, 3)
        // signInBudi also saves the session into PttManager's store, so every opened activity
        // starts signed in. The peer's token is only used for direct API calls.
        budiToken = signInBudi().accessToken
        sariToken = login("sari@landefen.test", "sari123").accessToken
    }

    @After
    fun tearDown() {
        peers.forEach { it.ws.cancel() }
        PttService.stop(RuntimeEnvironment.getApplication())
    }

    /** Sari sends budi a message while budi is online (a second connection of his). */
    private fun sariWrites(body: String) {
        // A second connection for account 2 is opened first, so the recipient is online when the
        // message arrives. It goes into peers so that tearDown closes it.
        peers += WsPeer(login("budi@landefen.test", "budi123").wsToken)
        val sari = WsPeer(login("sari@landefen.test", "sari123").wsToken).also { peers += it }
        sari.sendDm(2, body)
        // Waiting for "dm_sent" means the server has stored the message before the test opens the
        // activity and loads the list.
        sari.next("dm_sent")
    }

    /**
     * setup() runs create, start and resume with the mode extra set, so the activity begins
     * loading its list at once.
     */
    private fun open(mode: String): DmInboxActivity = Robolectric.buildActivity(
        DmInboxActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), DmInboxActivity::class.java).putExtra(DmInboxActivity.EXTRA_MODE, mode),
    ).setup().get()

    private fun DmInboxActivity.list() = findViewById<RecyclerView>(R.id.inboxList)

    private fun DmInboxActivity.firstRow(): View {
        // Rows are bound only after an asynchronous load, so this waits for at least one child
        // before it reads position 0.
        idleUntil("a row") { list().childCount > 0 }
        return list().getChildAt(0)
    }

    private fun DmInboxActivity.awaitEmpty() = idleUntil("an empty list") {
        // Both the adapter count and the empty view must agree, because the adapter can be empty
        // before the empty view is made visible.
        list().adapter!!.itemCount == 0 && findViewById<View>(R.id.inboxEmpty).visibility == View.VISIBLE
    }

    @Test
    fun inboxShowsTheConversationAndItsUnreadBadgeOnlyAfterTheRightPin() {
        // The PIN is stored before the inbox opens, so opening it shows the PIN dialog first.
        runBlocking { PttManager.store.setDmPin("1234") }
        sariWrites("Halo Budi")
        val inbox = open(DmInboxActivity.MODE_INBOX)
        val content = inbox.findViewById<ViewGroup>(android.R.id.content)
        val pin = ShadowDialog.getLatestDialog()
        val error = pin.findViewById<TextView>(R.id.pinDialogError)
        fun enter(digits: String) {
            // Each digit is tapped through the key view named pinKey plus that digit, looked up by
            // resource name. Submit is then pressed.
            digits.forEach { pin.findViewById<View>(inbox.resources.getIdentifier("pinKey$it", "id", inbox.packageName)).performClick() }
            pin.findViewById<View>(R.id.pinDialogSubmit).performClick()
        }
        enter("9999")
        idleUntil("wrong PIN refused") { error.visibility == View.VISIBLE }
        assertEquals("PIN salah. Coba lagi.", error.text.toString())
        // After a wrong PIN the content stays INVISIBLE, so no conversation can be read behind the
        // dialog.
        assertEquals(View.INVISIBLE, content.visibility)

        enter("1234")
        val row = inbox.firstRow()
        assertEquals(View.VISIBLE, content.visibility)
        assertEquals("Sari Wulandari", row.findViewById<TextView>(R.id.dmConvName).text.toString())
        assertEquals("Halo Budi", row.findViewById<TextView>(R.id.dmConvLast).text.toString())
        // The badge gets its own wait because the unread count can arrive after the row has
        // already been bound.
        idleUntil("unread badge") { inbox.list().getChildAt(0).findViewById<TextView>(R.id.dmConvBadge).text.toString() == "1" }
    }

    @Test
    fun acceptingAMessageRequestOpensTheChat() {
        // The sender is not a friend, so this message shows up under requests rather than in the
        // inbox.
        sariWrites("Boleh kenalan?")
        val requests = open(DmInboxActivity.MODE_REQUESTS)
        requests.firstRow().performClick()
        // The requests tab label counts pending requests, so this wait confirms there is exactly
        // one.
        idleUntil("request count") { requests.findViewById<TextView>(R.id.inboxTabRequests).text.toString() == "Permintaan (1)" }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.requestActionAccept).performClick()
        idleUntil("chat opened") { shadowOf(requests).peekNextStartedActivity() != null }
        val chat = shadowOf(requests).nextStartedActivity
        assertEquals(DirectChatActivity::class.java.name, chat.component!!.className)
        assertEquals(3, chat.getIntExtra(DirectChatActivity.EXTRA_PEER_ID, 0))
        // Accepting stores true in the stub's requests map under the pair 2 to 3. The map is read
        // under the store's lock.
        assertEquals(true, synchronized(stub.store) { stub.store.social.requests[2 to 3] })
    }

    @Test
    fun aFriendIsUnfriended() {
        runBlocking {
            // Invites in both directions are sent, so the two accounts appear as friends in the
            // friends list.
            RakomApi.friendInvite(budiToken, 3)
            RakomApi.friendInvite(sariToken, 2)
        }
        val friends = open(DmInboxActivity.MODE_FRIENDS)
        friends.firstRow().performClick()
        // The action is chosen by its visible text through Dialog.click, and a confirmation dialog
        // then has to be accepted.
        ShadowDialog.getLatestDialog().click("Hapus Pertemanan")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dmConfirmOk).performClick()
        friends.awaitEmpty()
        // The status is checked from the other account's side, proving the friendship was removed
        // on the server for both.
        assertEquals("NONE", (runBlocking { RakomApi.friendStatus(sariToken, 2) } as ApiResult.Success).data)
    }

    @Test
    fun aFriendWithTheRadioOnIsShownOnline() {
        runBlocking {
            RakomApi.friendInvite(budiToken, 3)
            RakomApi.friendInvite(sariToken, 2)
        }
        sariWrites("Halo Budi")
        // If the meta view is hidden, takeIf gives null and toString turns it into the string
        // "null". A hidden meta therefore fails the equality checks below instead of crashing.
        fun DmInboxActivity.meta() = firstRow().findViewById<TextView>(R.id.dmConvMeta).takeIf { it.isShown }?.text.toString()
        // The peer's socket from sariWrites joined channel 1, the WsPeer default, so both lists
        // report it as online on that channel.
        assertEquals("● Online · Channel 001", open(DmInboxActivity.MODE_INBOX).meta())
        val friends = open(DmInboxActivity.MODE_FRIENDS)
        assertEquals("● Online · Channel 001 · Ketuk untuk chat", friends.meta())

        // peers.last() is the peer's socket from sariWrites. Cancelling it removes id 3 from the
        // stub's radio peers.
        peers.last().ws.cancel()
        idleUntil("sari's radio off") { synchronized(stub.store) { stub.store.radio.peers.none { it.id == 3 } } }
        // load() is called by hand to fetch the list again. The wait then watches the bound row
        // change to the offline text.
        friends.load()
        idleUntil("sari offline") { friends.meta() == "Offline · Ketuk untuk membuka chat" }
    }

    @Test
    fun aMessageArrivingWhileTheFriendsListIsOpenAddsNoRowToIt() {
        // Account 2's radio link carries DMs, so the incoming message reaches PttManager while the
        // friends list is open.
        startBudisRadio()
        val friends = open(DmInboxActivity.MODE_FRIENDS)
        friends.awaitEmpty()
        WsPeer(login("sari@landefen.test", "sari123").wsToken).also { peers += it }.sendDm(2, "Halo Budi")
        idleUntil("the message on budi's radio") { PttManager.dmUnreadByPeer.value[3] == 1 }
        // The looper is drained so that any list update triggered by the new message has run
        // before the count is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, friends.list().adapter!!.itemCount)
    }

    @Test
    fun aBlockedUserIsUnblocked() {
        runBlocking { RakomApi.dmBlock(budiToken, 3) }
        val blocked = open(DmInboxActivity.MODE_BLOCKED)
        blocked.firstRow().performClick()
        ShadowDialog.getLatestDialog().click("Buka blokir")
        blocked.awaitEmpty()
        // Unblocking through the row's dialog must leave the stub's blocks set empty.
        assertTrue(synchronized(stub.store) { stub.store.social.blocks.isEmpty() })
    }

    @Test
    fun selectedConversationsAreDeleted() {
        sariWrites("Hapus saja")
        val inbox = open(DmInboxActivity.MODE_INBOX)
        // A long click selects the row, and the delete button then acts on the selection after the
        // confirm dialog.
        inbox.firstRow().performLongClick()
        inbox.findViewById<View>(R.id.inboxDeleteSelected).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dmConfirmOk).performClick()
        inbox.awaitEmpty()
        // Deletion only marks each message as deleted for account 2. The messages stay in the
        // store, with 2 in their deletedFor.
        idleUntil("deleted on the server") { synchronized(stub.store) { stub.store.social.messages.all { 2 in it.deletedFor } } }
    }
}
