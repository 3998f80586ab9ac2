/*
 * Signs a user in through the login request and saves the session before MainActivity is built.
 * The test then points the activity at channel 2 and reaches the channel management dialog through
 * the channel info dialog. For the admin it edits the profile name, uploads a logo, sets private
 * mode with a key and adds staff, checking each result in the stub's store. A user who is not the
 * admin gets only the no-rights dialog.
 */
package id.landefen.free

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import id.landefen.free.data.StubRunner
import id.landefen.free.data.UserDataStore
import id.landefen.free.data.startStandIn
import id.landefen.free.net.ApiResult
import id.landefen.free.net.loginRequest
import id.landefen.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Channel administration from the app's start against the stand-in: budi is channel 2's admin, sari is not. */
@RunWith(StubRunner::class)
class MainActivityAdminTest {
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

    /**
     * Unlike the shared helper, this returns the TextView itself rather than a clickable ancestor.
     * The search is depth-first, and the first match wins.
     */
    private fun View.withText(text: String): View? =
        if (this is TextView && this.text.toString() == text) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).withText(text) } }

    /** Signs [email] in, starts the app and taps channel 2's info, then "Kelola channel". */
    private fun manageChannel2(email: String, password: String): MainActivity {
        val session = (runBlocking { loginRequest(email, password) } as ApiResult.Success).data
        // The session is saved before the activity is built, so MainActivity starts signed in.
        runBlocking { UserDataStore(RuntimeEnvironment.getApplication()).saveSession(session) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The channel is set directly rather than chosen in the UI. dialogWith waits for the info
        // dialog, because an announcement dialog can open over it.
        activity.channel = 2
        activity.findViewById<View>(R.id.channelLabel).performClick()
        dialogWith(R.id.ciManage).findViewById<View>(R.id.ciManage).performClick()
        return activity
    }

    @Test
    fun anAdminRenamesTheChannelUploadsItsLogoMakesItPrivateAndAddsStaff() {
        val activity = manageChannel2("budi@landefen.test", "budi123")
        val menu = dialogWith(R.id.cmProfile)

        menu.findViewById<View>(R.id.cmProfile).performClick()
        val profile = dialogWith(R.id.cpName)
        val name = profile.findViewById<EditText>(R.id.cpName)
        val saveProfile = profile.findViewById<View>(R.id.cpSave)
        idleUntil("the profile") { name.text.toString() == "Jawa Barat" }
        // Save stays disabled while the loaded name is unchanged.
        assertFalse(saveProfile.isEnabled)
        name.setText("Jabar Raya")
        saveProfile.performClick()
        idleUntil("the new name") { stub.store.channel(2)!!.name == "Jabar Raya" }
        profile.findViewById<View>(R.id.cpLogo).performClick()
        val picked = File(RuntimeEnvironment.getApplication().cacheDir, "logo.png")
        // A 900 by 300 PNG is written to the cache dir. The pick result is then delivered by hand
        // with the file's Uri, answering the activity the app started for a result.
        ImageIO.write(BufferedImage(900, 300, BufferedImage.TYPE_INT_RGB), "png", picked)
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idleUntil("the logo on the server") { stub.store.channel(2)!!.logo.isNotEmpty() }
        // The logo path minus its "/api/" prefix is the key into images, and the pair's second
        // value holds the stored bytes.
        val logo = synchronized(stub.store) { stub.store.images[stub.store.channel(2)!!.logo.removePrefix("/api/")]!!.second }
        // The 900-pixel-wide upload is stored 512 pixels wide. Only the width is checked.
        assertEquals(512, ImageIO.read(logo.inputStream()).width)
        idleUntil("the logo shown") { profile.findViewById<View>(R.id.cpLogoPreview).visibility == View.VISIBLE }
        profile.dismiss()

        menu.findViewById<View>(R.id.cmMode).performClick()
        val mode = dialogWith(R.id.cmodeSave)
        val saveMode = mode.findViewById<View>(R.id.cmodeSave)
        // The mode dialog has finished loading once max users shows 100.
        idleUntil("the mode") { mode.findViewById<EditText>(R.id.cmodeMaxUsers).text.toString() == "100" }
        mode.findViewById<RadioGroup>(R.id.cmodeModeGroup).check(R.id.cmodePrivateKey)
        // Choosing the private-key mode without a key keeps save disabled. Typing a key enables
        // it.
        assertFalse("a private channel needs a key", saveMode.isEnabled)
        mode.findViewById<EditText>(R.id.cmodeKey).setText("2468")
        assertTrue(saveMode.isEnabled)
        saveMode.performClick()
        idleUntil("the private mode") { stub.store.channel(2)!!.let { it.mode == "private" && it.key == "2468" } }
        mode.dismiss()

        menu.findViewById<View>(R.id.cmStaff).performClick()
        val staff = dialogWith(R.id.memSearch)
        staff.findViewById<EditText>(R.id.memSearch).setText("sari")
        staff.findViewById<View>(R.id.memSearchBtn).performClick()
        // rootView lets the search cover the whole dialog window, because the result's "Tambah"
        // button is looked for outside memContainer.
        idleUntil("sari among the results") { staff.findViewById<View>(R.id.memContainer).rootView.withText("Tambah") != null }
        staff.findViewById<View>(R.id.memContainer).rootView.withText("Tambah")!!.performClick()
        // members maps user id 3 to its role, and "staff_channel" means the add took effect.
        idleUntil("sari as staff") { stub.store.channel(2)!!.members[3] == "staff_channel" }
        val rows = staff.findViewById<View>(R.id.memContainer)
        // The staff row shows the name and email on two lines of one TextView.
        idleUntil("sari listed") { rows.withText("Sari Wulandari\nsari@landefen.test") != null }
    }

    @Test
    fun aPlainMemberIsShownItHasNoRights() {
        manageChannel2("sari@landefen.test", "sari123")
        // Without admin rights, the manage tap opens a dialog whose title holds this message
        // instead of the menu.
        assertEquals("Anda bukan admin channel ini.", dialogWith(R.id.nmTitle).findViewById<TextView>(R.id.nmTitle).text.toString())
    }
}
