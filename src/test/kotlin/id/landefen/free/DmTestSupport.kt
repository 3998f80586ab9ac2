/*
 * Shared helpers for the DM and screen tests. They sign accounts in against the stub server, seed
 * or clear its social store under its lock, and bring the radio up through PttService. They also
 * provide a raw WebSocket client that speaks the control protocol. idleUntil is the common wait:
 * it advances Robolectric's main looper and its clock until a condition holds or a wall-clock
 * deadline passes, and dialogWith and startBudisRadio are built on it.
 */
package id.landefen.free

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import id.landefen.free.data.PttConnectionState
import id.landefen.free.data.PttManager
import id.landefen.free.data.PttService
import id.landefen.free.data.PttViewModel
import id.landefen.free.net.ApiConfig
import id.landefen.free.net.ApiResult
import id.landefen.free.net.LoginResult
import id.landefen.free.net.loginRequest
import id.landefen.stubs.StubServer
import java.time.Duration
import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the DM screen tests share: the stand-in's accounts, a raw control-channel client, waiting on the main looper. */
internal fun login(email: String, password: String): LoginResult =
    (runBlocking { loginRequest(email, password) } as ApiResult.Success).data

/** Signs budi in to the app's store, as the sign-in screen leaves it. */
internal fun signInBudi(): LoginResult = login("budi@landefen.test", "budi123").also {
    // PttManager is initialised before saving, because the session goes into its store.
    PttManager.init(RuntimeEnvironment.getApplication())
    runBlocking { PttManager.store.saveSession(it) }
}

/** Signs budi in and brings his radio up on channel 1 through the service, as the power button does; its link carries DMs. */
internal fun startBudisRadio() {
    val app = RuntimeEnvironment.getApplication()
    signInBudi()
    // start(1) only requests the service, and Robolectric does not run started services. The
    // requested intent is therefore taken from nextStartedService, and the service is created and
    // started by hand with flags 0 and start id 1.
    val vm = PttViewModel(app)
    vm.start(1)
    Robolectric.buildService(PttService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    idleUntil("radio connected") { vm.connState.value == PttConnectionState.CONNECTED }
}

/** Empties the stand-in's friends and messages between tests. */
internal fun StubServer.clearSocial() = synchronized(store) {
    // Every social collection is cleared together under the store's lock, so a test never sees a
    // half-cleared state.
    with(store.social) { invites.clear(); blocks.clear(); requests.clear(); messages.clear(); media.clear(); hidden.clear() }
}

/** Gives the stand-in's accounts [ids] a DM trial running for an hour, which sending needs (the seed grants none). */
internal fun StubServer.startDmTrial(vararg ids: Int) = synchronized(store) {
    // The !! fails the test for an unknown id. The expiry is an ISO-8601 instant one hour (3600 s)
    // from now.
    ids.forEach { store.account(it)!!.dmTrialExpireAt = Instant.now().plusSeconds(3600).toString() }
}

/** A member speaking the control protocol itself: hello, ws_token, then what the server sends (text and audio). */
internal class WsPeer(wsToken: String, channel: Int = 1) {
    /**
     * texts holds every JSON message except the login prompt, and audio holds binary frames. Both
     * are filled on OkHttp's thread and read by the test thread.
     */
    val texts = LinkedBlockingQueue<JSONObject>()
    val audio = LinkedBlockingQueue<ByteArray>()
    val ws: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url(ApiConfig.WS_URL).build(), object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send("""{"client":5000}""") }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { audio.add(bytes.toByteArray()) }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JSONObject(text)
            // A message carrying "lg" is answered with the ws_token, version and channel. Anything
            // else is queued for next().
            if (msg.has("lg")) webSocket.send(JSONObject().put("ws_token", wsToken).put("version", 5000).put("channel", channel).toString())
            else texts.add(msg)
        }
    })

    /**
     * The constructor blocks until an "auth" message arrives, so a WsPeer is authenticated once
     * built. If none comes within 10 s, it throws AssertionError.
     */
    init { next("auth") }

    /**
     * Polls in 200 ms steps until a 10 s deadline. Messages without the key are taken off the
     * queue and dropped, so a later call can never see them.
     */
    fun next(key: String): JSONObject {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            val msg = texts.poll(200, TimeUnit.MILLISECONDS) ?: continue
            if (msg.has(key)) return msg
        }
        throw AssertionError("no \"$key\" reached the peer")
    }

    /**
     * local_id is "p" followed by the body, so two messages with the same body share a local_id.
     */
    fun sendDm(to: Int, body: String) = ws.send(JSONObject().put("dm_send", true).put("local_id", "p$body").put("to", to).put("body", body).toString())
}

/** The open dialog that holds [id], once it opens; the start's announcement may open over it at any time. */
internal fun dialogWith(id: Int): Dialog {
    // lastOrNull picks the newest showing dialog that holds the view, so a dialog opened over it
    // cannot hide it.
    fun find() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }
    idleUntil("a dialog with ${RuntimeEnvironment.getApplication().resources.getResourceEntryName(id)}") { find() != null }
    return find()!!
}

/** Runs the main looper (its clock too) until [test] holds. */
internal fun idleUntil(what: String, ms: Long = 20_000, test: () -> Boolean) {
    val deadline = System.currentTimeMillis() + ms
    while (!test()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("$what did not happen")
        // Each round advances the looper's clock by 100 ms and sleeps 20 ms of real time, so
        // network threads make progress. With the default 20 000 ms, a condition that never holds
        // fails after about 20 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/** The clickable view holding the text [text] under [root]. */
internal fun View.withText(text: String): View? {
    if (this is TextView && this.text.toString() == text) {
        var v: View = this
        // From a matching TextView, it climbs to the nearest clickable ancestor. If none is
        // clickable, it returns the topmost View parent it reached.
        while (!v.isClickable && v.parent is View) v = v.parent as View
        return v
    }
    // The search is depth-first in child order, and the first match wins.
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).withText(text)?.let { return it }
    return null
}

/**
 * The !! operators throw if the dialog has no window or no view shows that text.
 */
internal fun Dialog.click(text: String) = window!!.decorView.withText(text)!!.performClick()
