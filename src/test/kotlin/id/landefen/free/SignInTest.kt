/*
 * Starts MainActivity with no stored session, so the login dialog is up, and walks the sign-in
 * flows against the shared StubServer. The flows are registration with email OTP, rejected and
 * then accepted login, a blocked account's appeal, password reset, and number-code login approved
 * from a second client. One-time codes are read straight out of the server's store so the flows
 * that need them can go on. Dialog helpers dereference with !!, so a view that is not in a dialog
 * fails with a NullPointerException rather than a silent null.
 */
package id.landefen.free

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import id.landefen.free.data.StubRunner
import id.landefen.free.data.UserDataStore
import id.landefen.free.data.approveNumberCode
import id.landefen.free.data.inspectNumberCode
import id.landefen.free.data.startStandIn
import id.landefen.free.net.ApiResult
import id.landefen.free.net.loginRequest
import id.landefen.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The sign-in screens from the app's start against the stand-in server, with no one signed in. */
@RunWith(StubRunner::class)
class SignInTest {
    companion object {
        /**
         * One server for the whole class, started before the first test and shut down after the
         * last.
         */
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

    private lateinit var activity: MainActivity

    @Before
    fun startApp() {
        // Clearing the stored session before the activity is built makes it start signed out;
        // runBlocking is needed because clearSession suspends.
        runBlocking { UserDataStore(RuntimeEnvironment.getApplication()).clearSession() }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // setup() alone may leave the login dialog not yet shown, so the test waits for it.
        await { activity.loginDialog?.isShowing == true }
    }

    /** Runs the main looper, half a second a step, until [done] holds. */
    private fun await(done: () -> Boolean) {
        // Real time caps the wait at 30 s, while each round moves the looper's clock 500 ms ahead,
        // so fake time runs well ahead of real time.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(10)
        }
    }

    /**
     * Throws ClassCastException if the newest dialog is not an AlertDialog.
     */
    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!
    private fun AlertDialog.type(id: Int, value: String) = findViewById<EditText>(id)!!.setText(value)
    /**
     * performClick returns true only when a click listener ran, so this also asserts the button is
     * wired.
     */
    private fun AlertDialog.click(id: Int) = assertTrue(findViewById<View>(id)!!.performClick())
    /**
     * Finds the first OTP whose key starts with the prefix, such as "verify:" or "reset:", and
     * which was issued for the email; it throws if none exists. It is locked on the store because
     * server threads write it.
     */
    private fun otp(key: String, email: String) =
        synchronized(stub.store) { stub.store.otps.entries.first { it.key.startsWith(key) && it.value.email == email }.value.code }

    /** Types [email] in the login dialog's first step and waits for its password step. */
    private fun AlertDialog.continueWith(email: String) {
        type(R.id.loginEmail, email)
        click(R.id.btnContinueEmail)
        await { findViewById<View>(R.id.panelPassword)!!.visibility == View.VISIBLE }
    }

    private fun assertOnRadioHome(name: String) {
        // Home is reached once loginDialog has been cleared to null and the header shows the
        // signed-in name.
        await { activity.loginDialog == null && activity.findViewById<TextView>(R.id.userName).text == name }
        assertTrue(activity.findViewById<View>(R.id.rootBody).isShown)
    }

    @Test
    fun aNewUserRegistersVerifiesWithTheOtpAndLandsOnTheRadioHome() {
        // Opens the registration dialog, which becomes the latest dialog.
        activity.loginDialog!!.click(R.id.btnLoginLink)
        val reg = latest()
        reg.type(R.id.regName, "Eka Putri")
        reg.type(R.id.regEmail, "eka@landefen.test")
        reg.type(R.id.regPass, "eka12345")
        reg.type(R.id.regRePass, "eka12345")
        val province = reg.findViewById<Spinner>(R.id.regProvince)!!
        // The province list loads asynchronously; index 1 is picked once more than one entry is
        // present.
        await { province.count > 1 }
        province.setSelection(1)
        val city = reg.findViewById<Spinner>(R.id.regCity)!!
        // The city list fills only after a province is chosen.
        await { city.count > 1 }
        city.setSelection(1)
        reg.click(R.id.btnRegister)

        // A successful registration closes its dialog and opens the verification dialog prefilled
        // with the email.
        await { activity.verifyEmailDialog?.isShowing == true && !reg.isShowing }
        val verify = activity.verifyEmailDialog!!
        assertEquals("eka@landefen.test", verify.findViewById<EditText>(R.id.veEmail)!!.text.toString())
        verify.click(R.id.veSendBtn)
        // After the code is sent, the button changes its label and the veEmail field is reused to
        // take the code.
        await { verify.text(R.id.veSendBtn).text == "Verifikasi" }
        verify.type(R.id.veEmail, otp("verify:", "eka@landefen.test"))
        verify.click(R.id.veSendBtn)

        await { !verify.isShowing }
        assertTrue(activity.authViewModel.isVerified.value)
        assertOnRadioHome("Eka Putri")
    }

    @Test
    fun aUserLogsInAfterTheDialogShowedAnEmptyOrUnknownEmailAndAWrongPassword() {
        val login = activity.loginDialog!!
        // An empty email is rejected locally, so the error is asserted without waiting.
        login.click(R.id.btnContinueEmail)
        assertEquals("Email wajib diisi.", login.text(R.id.loginEmailError).text)
        login.type(R.id.loginEmail, "tidak.ada@landefen.test")
        login.click(R.id.btnContinueEmail)
        // The unknown-email check goes to the server; the button is enabled again once the reply
        // has been handled.
        await { login.text(R.id.btnContinueEmail).isEnabled }
        assertEquals("Email belum terdaftar.", login.text(R.id.loginEmailError).text)
        assertEquals(View.GONE, login.findViewById<View>(R.id.panelPassword)!!.visibility)

        login.continueWith("budi@landefen.test")
        login.type(R.id.loginPass, "salah")
        login.click(R.id.btnLogin)
        // A wrong password leaves the dialog open with its error set.
        await { login.text(R.id.btnLogin).isEnabled }
        assertEquals("Email atau kata sandi salah.", login.text(R.id.loginError).text)
        assertTrue(login.isShowing)

        login.type(R.id.loginPass, "budi123")
        login.click(R.id.btnLogin)
        assertOnRadioHome("Budi Santoso")
    }

    @Test
    fun aBlockedUserAppealsSignedWithThePasswordTypedAtLogin() {
        val login = activity.loginDialog!!
        login.continueWith("dodi@landefen.test")
        login.type(R.id.loginPass, "dodi123")
        login.click(R.id.btnLogin)
        // Searches every shown dialog, newest first, for the one holding appealMessage, rather
        // than trusting the latest dialog.
        val shown = { ShadowDialog.getShownDialogs().lastOrNull { it.findViewById<View>(R.id.appealMessage) != null } }
        await { shown() != null }
        val appeal = shown() as AlertDialog
        assertEquals("Akun Anda diblokir: Mengganggu percakapan di channel.", appeal.text(R.id.appealMessage).text)
        appeal.type(R.id.appealInput, "Saya tidak mengganggu.")
        appeal.click(R.id.appealSubmit)
        // The appeal is signed with the password typed at login; the server marks it pending.
        await { synchronized(stub.store) { stub.store.account("dodi@landefen.test")!!.appealStatus == "pending" } }
    }

    @Test
    fun aForgottenPasswordIsResetAndTheNewOneSignsIn() {
        val login = activity.loginDialog!!
        login.continueWith("sari@landefen.test")
        login.click(R.id.btnForgotPassword)
        val forgot = latest()
        // The forgot-password dialog takes over the email already entered at login.
        assertEquals("sari@landefen.test", forgot.findViewById<EditText>(R.id.forgotEmail)!!.text.toString())
        forgot.click(R.id.btnSendOtp)
        await { forgot.findViewById<View>(R.id.forgotStep2)!!.visibility == View.VISIBLE }
        // A wrong code is tried first to check the error text, then the real reset code.
        forgot.type(R.id.forgotOtp, "000000")
        forgot.click(R.id.btnVerifyOtp)
        await { forgot.text(R.id.btnVerifyOtp).isEnabled }
        assertEquals("Kode OTP salah atau kedaluwarsa.", forgot.text(R.id.forgotError).text)
        forgot.type(R.id.forgotOtp, otp("reset:", "sari@landefen.test"))
        forgot.click(R.id.btnVerifyOtp)
        await { forgot.findViewById<View>(R.id.forgotStep3)!!.visibility == View.VISIBLE }
        forgot.type(R.id.forgotNewPass, "sari-baru")
        forgot.type(R.id.forgotRePass, "sari-baru")
        forgot.click(R.id.btnResetPassword)

        await { !forgot.isShowing }
        // After the reset, the login dialog still holds the email, so only the new password is
        // typed.
        assertEquals("sari@landefen.test", login.text(R.id.loginEmail).text.toString())
        login.type(R.id.loginPass, "sari-baru")
        login.click(R.id.btnLogin)
        assertOnRadioHome("Sari Wulandari")
    }

    @Test
    fun aNumberCodeLoginIsApprovedFromASecondSignedInClient() {
        // A device has an android_id, which the code is created for; Robolectric's is unset.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "5e1f0c0ffee0b10c")
        activity.loginDialog!!.click(R.id.btnNumberLogin)
        val code = latest().findViewById<TextView>(R.id.pocPairingCode)!!
        // The shown code is seven characters long; its spaces are stripped before it is sent.
        await { code.text.length == 7 }

        runBlocking {
            // A second client signs in through the API directly; the cast throws if the login did
            // not succeed.
            val token = (loginRequest("admin@landefen.test", "admin123") as ApiResult.Success).data.accessToken
            val preview = (inspectNumberCode(token, code.text.toString().replace(" ", "")) as ApiResult.Success).data
            // Approval takes the preview returned by inspection, not the raw code.
            assertTrue(approveNumberCode(token, preview) is ApiResult.Success)
        }

        // The waiting first client picks up the approval and lands on the home screen, with no
        // login dialog left.
        assertOnRadioHome("Admin Landefen")
        assertNull(activity.loginDialog)
    }
}
