/*
 * Drives MainActivity end to end against the StubServer that startStandIn starts once per class.
 * It checks profile edits, the avatar upload, announcements, menu and register pages, the server's
 * forced close, logout and the update request. Most tests go through startSignedIn, which logs in
 * with loginRequest, saves the session with UserDataStore and only then starts the activity, so
 * the app comes up signed in. Every activity comes from open(), which records its controller so
 * closeActivities can tear it down after the test. Server effects are read from stub.store under
 * its lock, and screen effects are awaited with idleUntil before any assertion.
 */
package id.landefen.free

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import id.landefen.free.data.PttConnectionState
import id.landefen.free.data.PttManager
import id.landefen.free.data.PttService
import id.landefen.free.data.StubRunner
import id.landefen.free.data.UserDataStore
import id.landefen.free.data.startStandIn
import id.landefen.free.net.ApiResult
import id.landefen.free.net.loginRequest
import id.landefen.stubs.StubServer
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The profile, announcements, menu pages and the server's force close, from the app's start against the stand-in. */
@RunWith(StubRunner::class)
class MainActivityProfileTest {
    /**
     * One server serves every test of the class, so accounts, seen announcements and sessions
     * carry over from one test to the next.
     */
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

    /** The app started with [email] signed in, once its profile has come from the server. */
    private fun startSignedIn(email: String, password: String): MainActivity {
        // The cast throws if the login is refused, so a wrong email or password fails here rather
        // than later in the wait.
        val login = (runBlocking { loginRequest(email, password) } as ApiResult.Success).data
        // The session must be saved before open(), because the activity reads it at start.
        runBlocking { UserDataStore(app).saveSession(login) }
        // The wait matches the profile's email, so a profile of another account does not end it.
        return open().also { a ->
            idleUntil("profile") { a.authViewModel.userProfile.value?.email == email }
        }
    }

    /**
     * Every controller opened in a test, including a second start in the same test, is kept here
     * so closeActivities can pause, stop and destroy each one.
     */
    private val opened = mutableListOf<ActivityController<MainActivity>>()

    /** Starts the app; the activity is destroyed after the test, so it stops observing the process-wide radio. */
    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }.get()

    @After
    fun closeActivities() = opened.forEach { it.pause().stop().destroy() }

    /**
     * The newest dialog shown; the !! fails the test at once when none has been shown.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()!!

    /**
     * Null-safe at every step, so it can be polled before any dialog is up, or while the newest
     * one lacks that view.
     */
    private fun latestTitle(id: Int) = ShadowDialog.getLatestDialog()?.findViewById<TextView>(id)?.text?.toString()

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * A profile row shows its current value in its actionSubtitle view, which is what the tests
     * read to see a saved change.
     */
    private fun Dialog.subtitle(row: Int) = findViewById<View>(row).findViewById<TextView>(R.id.actionSubtitle).text.toString()

    /**
     * Opens a row's editor, types the value and saves. The editor must be the newest dialog right
     * after the row's click, because both later lookups go through dialog().
     */
    private fun Dialog.edit(row: Int, input: Int, value: String, save: Int) {
        findViewById<View>(row).performClick()
        dialog().findViewById<EditText>(input).setText(value)
        dialog().findViewById<View>(save).performClick()
    }

    /**
     * The refused password change comes after the name and bio are saved. Because account is the
     * server's stored object, reading its password afterwards shows that the refusal left it
     * unchanged.
     */
    @Test
    fun aChangedNameAndBioReachTheServerAndShowInTheProfile() {
        val activity = startSignedIn("sari@landefen.test", "sari123")
        activity.findViewById<View>(R.id.userName).performClick()
        val profile = dialog()

        profile.edit(R.id.profRowName, R.id.editNameInput, "Sari Wulan", R.id.editNameSave)
        idleUntil("new name in the profile") { profile.subtitle(R.id.profRowName) == "Sari Wulan" }
        profile.edit(R.id.profRowBio, R.id.editBioInput, "Pendengar setia kanal 2", R.id.editBioSave)
        idleUntil("new bio in the profile") { profile.subtitle(R.id.profRowBio) == "Pendengar setia kanal 2" }

        // Read after both waits, by which point the server holds both fields.
        val account = stub.store.account("sari@landefen.test")!!
        assertEquals("Sari Wulan" to "Pendengar setia kanal 2", account.name to account.bio)
        assertEquals("Sari Wulan", profile.text(R.id.profDisplayName))

        // A refusal keeps the dialog open with the server's reason.
        profile.findViewById<View>(R.id.profRowPassword).performClick()
        val pwd = dialog()
        listOf(R.id.pwdDialogOld to "salah", R.id.pwdDialogNew to "rahasia9", R.id.pwdDialogConfirm to "rahasia9")
            .forEach { (id, text) -> pwd.findViewById<EditText>(id).setText(text) }
        pwd.findViewById<View>(R.id.pwdDialogSave).performClick()
        idleUntil("password refusal") { pwd.text(R.id.pwdDialogError) == "Kata sandi salah." }
        assertTrue(pwd.isShowing)
        // The old password given was "salah", which does not match "sari123", so the account keeps
        // "sari123".
        assertEquals("sari123", account.password)
    }

    @Test
    fun anUploadedAvatarIsStoredAndLoadedBack() {
        // The minimal theme, the default, shows no pictures.
        app.getSharedPreferences("poc_theme", 0).edit().putString("selected", "landefen").commit()
        val activity = startSignedIn("budi@landefen.test", "budi123")
        activity.findViewById<View>(R.id.avatarFrame).performClick()
        val profile = dialog()
        profile.findViewById<View>(R.id.profChangePhoto).performClick()

        // An 800 by 600 RGB picture is written as a PNG into the app's cache and handed back to
        // the activity as a file Uri, as if a picker had chosen it.
        val picked = File(app.cacheDir, "picked.png")
        ImageIO.write(BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", picked)
        // The photo button must have asked for a result with ACTION_GET_CONTENT; receiveResult
        // then answers that same request with RESULT_OK.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        val account = stub.store.account("budi@landefen.test")!!
        // The account's avatar stays empty until the uploaded picture's name is stored on the
        // server.
        idleUntil("avatar on the server") { account.avatar.isNotEmpty() }
        // Server threads write stub.store, so it is read under its lock. The image is kept under
        // "profile/avatar/" plus the stored name, with its bytes in the pair's second part.
        assertTrue(synchronized(stub.store) { stub.store.images["profile/avatar/${account.avatar}"]!!.second.isNotEmpty() })
        val avatar = profile.findViewById<ImageView>(R.id.profAvatar)
        // Both must hold: the view's tag equals resolveUrl of the stored name, and its drawable is
        // a RoundedBitmapDrawable.
        idleUntil("avatar loaded back") { avatar.tag == AvatarLoader.resolveUrl(account.avatar) && avatar.drawable is RoundedBitmapDrawable }
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.profDeletePhoto).visibility)
    }

    /**
     * Announcement 1 is shown after sign-in. Closing it records the pair of the admin's id and 1
     * on the server, and keeps 1 among the locally seen ids. A second start then shows no new
     * dialog.
     */
    @Test
    fun aPublicAnnouncementIsShownOnceAndMarkedSeen() {
        val activity = startSignedIn("admin@landefen.test", "admin123")
        // observeAuthScope collects the announcements in the whole app.
        idleUntil("announcement") { latestTitle(R.id.msgDlgTitle) == "Selamat datang" }
        val shown = dialog()
        assertTrue(shadowOf(shown.findViewById<WebView>(R.id.msgDlgWeb)).lastLoadDataWithBaseURL.data.contains("Selamat datang di Landefen."))
        shown.findViewById<View>(R.id.msgDlgClose).performClick()

        val admin = stub.store.account("admin@landefen.test")!!.id
        // Taken under the store's lock, because server threads add to seenAnnouncements.
        idleUntil("seen on the server") { synchronized(stub.store) { (admin to 1L) in stub.store.seenAnnouncements } }
        assertTrue(1L in runBlocking { UserDataStore(app).getSeenPublicMessageIds() })

        val again = open()
        idleUntil("profile of the second start") { again.authViewModel.userProfile.value != null }
        // Two seconds of main looper time give the second start room to show an announcement. The
        // newest dialog still being the first instance proves that none came.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(dialog() === shown)
    }

    @Test
    fun aMenuPageOpensWithItsContent() {
        val activity = open()
        // The menu entries are siblings of the settings button, inside its parent.
        val menu = activity.findViewById<View>(R.id.btnSettings).parent as ViewGroup
        var item: View? = null
        // The entries may not be there yet, so the search runs again on every poll and keeps the
        // match in item for the click below.
        idleUntil("menu item") {
            item = (0 until menu.childCount).map(menu::getChildAt).find { (it as? TextView)?.text == "Panduan" }
            item != null
        }
        item!!.performClick()
        val page = dialog()
        val web = shadowOf(page.findViewById<WebView>(R.id.wpWebView))
        idleUntil("page content") { web.lastLoadDataWithBaseURL?.data?.contains("Tekan dan tahan tombol PTT") == true }
        assertEquals("Panduan", page.text(R.id.wpTitle))
        // The progress view must be hidden once the page content has loaded.
        assertEquals(View.GONE, page.findViewById<View>(R.id.wpProgress).visibility)
    }

    @Test
    fun theRegisterDialogsTermsOpenTheServersPageAndAnUnknownPageItsFallback() {
        val activity = open()
        activity.showRegisterDialog()
        val terms = dialogWith(R.id.regTerms).findViewById<TextView>(R.id.regTerms)
        (terms.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).first().onClick(terms) }
        // Checks the newest page dialog, then dismisses it so the next call finds the following
        // page and not this one.
        fun pageShows(title: String, content: String) {
            val page = dialogWith(R.id.wpWebView)
            val web = shadowOf(page.findViewById<WebView>(R.id.wpWebView))
            idleUntil("page content") { web.lastLoadDataWithBaseURL?.data?.contains(content) == true }
            assertEquals(title, page.text(R.id.wpTitle))
            page.dismiss()
        }
        pageShows("Syarat dan Ketentuan", "Gunakan layanan dengan sopan")
        // "tidak-ada" is a page slug the content does not cover, so the page keeps the given title
        // and shows its fallback text.
        activity.openPage("Halaman", "tidak-ada")
        pageShows("Halaman", "Konten tidak tersedia")
    }

    @Test
    fun aForcedCloseFromTheServerShowsItsDialogAndStopsTheRadio() {
        val activity = startSignedIn("budi@landefen.test", "budi123")
        // The radio home's scope observes the force close in the whole app.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Robolectric does not run a started service by itself. After powerIntent and start(1),
        // buildService takes the intent the app sent and runs create and startCommand.
        activity.powerIntent = true
        activity.pttViewModel.start(1)
        Robolectric.buildService(PttService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idleUntil("radio on") { activity.pttViewModel.connState.value == PttConnectionState.CONNECTED }

        val budi = stub.store.account("budi@landefen.test")!!.id
        // Ending every session of budi's in the store is what brings the forced close and the
        // login dialog to the app.
        synchronized(stub.store) { stub.store.sessions.filter { it.userId == budi }.forEach { stub.store.end(it) } }
        // The ended session also brings back the login dialog, which may stand above the force close's.
        fun closed() = ShadowDialog.getShownDialogs().lastOrNull { it.findViewById<TextView>(R.id.infoTitle)?.text?.toString() == "Sesi berakhir" }
        // This wait is given a larger limit than the others.
        idleUntil("force close dialog", 30_000) { closed() != null }

        assertEquals("Silakan masuk kembali.", closed()!!.text(R.id.infoMessage))
        assertEquals(PttConnectionState.OFFLINE, activity.pttViewModel.connState.value)
        assertFalse(activity.powerIntent)
        // A stop of PttService must have been recorded, on top of the state going OFFLINE and
        // powerIntent being cleared.
        assertNotEquals(null, shadowOf(app).nextStoppedService)
        assertSignedOutScreen(activity)
    }

    /** The login dialog with the header's name cleared, and no verify dialog for the old account. */
    private fun assertSignedOutScreen(activity: MainActivity) {
        // dialogWith fails unless the login email field is in a shown dialog.
        dialogWith(R.id.loginEmail)
        // The header falls back to "POC" once the signed-in name is cleared.
        idleUntil("the name cleared") { activity.findViewById<TextView>(R.id.userName).text.toString() == "POC" }
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && it.findViewById<View>(R.id.veSendBtn) != null })
    }

    /**
     * The logout row in the profile dialog must lead to the same signed-out screen as the forced
     * close.
     */
    @Test
    fun aLogoutLeavesTheLoginDialogAlone() {
        val activity = startSignedIn("budi@landefen.test", "budi123")
        activity.showProfileDialog()
        dialog().findViewById<View>(R.id.profRowLogout).performClick()
        assertSignedOutScreen(activity)
    }

    @Test
    fun anUpgradeReplyOffersTheStorePage() {
        val activity = open()
        // The radio home's scope observes the update request in the whole app.
        PttManager.onUpdateRequired("Versi aplikasi terlalu lama. Mohon perbarui aplikasi.")
        idleUntil("update dialog") { latestTitle(R.id.infoTitle) == "Perbarui Aplikasi" }

        // The dialog cannot be cancelled, so its button is the only way out.
        assertFalse(shadowOf(dialog()).isCancelable)
        dialog().findViewById<View>(R.id.infoPrimary).performClick()
        val store = shadowOf(activity).nextStartedActivity
        // The store page opens through the market scheme with the app's own package name, and the
        // pending request is then cleared to null.
        assertEquals("market://details?id=${activity.packageName}", store.dataString)
        assertEquals(null, PttManager.updateRequired.value)
    }
}
