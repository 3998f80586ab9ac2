/*
 * Drives a fully set-up MainActivity under Robolectric through the settings, privacy PIN lock,
 * manual location and hardware push-to-talk key screens. It checks each result in the UI and also
 * in UserDataStore or the StubServer's account records. One StubServer serves every test in the
 * class, and each test gets a fresh activity from the controller field. Tests click views in the
 * newest dialog and then poll with await, which advances the main looper so coroutine and server
 * replies posted to it can land.
 */
package id.landefen.free

import android.app.Dialog
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import id.landefen.free.data.DmPinCheck
import id.landefen.free.data.StubRunner
import id.landefen.free.data.startStandIn
import id.landefen.stubs.StubServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Settings, privacy, the DM PIN lock and the location page, from the home screen against the stand-in. */
@RunWith(StubRunner::class)
class SettingsPrivacyLocationTest {
    companion object {
        /**
         * Started once before the first test and shut down after the last, so every test shares
         * the same server store.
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

    /**
     * JUnit builds a new instance per test method, so each test gets its own activity; setup()
     * runs it through create, start and resume, so its views exist at once.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Polls done, each round advancing the paused main looper's clock by 500 ms and sleeping 10 ms
     * of real time so IO threads and the server can progress. After 20 s of real time it fails
     * with an IllegalStateException, e.g. "no saved setting".
     */
    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no $what" }
            // idleFor runs every task posted to the main looper that falls due within the advanced
            // half second, including delayed posts.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
            Thread.sleep(10)
        }
    }

    /**
     * Taken after each click, so it returns the dialog that click just opened.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Returns performClick's result; an id missing from the dialog gives a null view and a
     * NullPointerException.
     */
    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick()

    private fun Dialog.enterPin(pin: String) {
        val keys = intArrayOf(
            R.id.pinKey0, R.id.pinKey1, R.id.pinKey2, R.id.pinKey3, R.id.pinKey4,
            R.id.pinKey5, R.id.pinKey6, R.id.pinKey7, R.id.pinKey8, R.id.pinKey9,
        )
        // Each digit character is mapped to its key by offset from '0', e.g. '4' - '0' = 4 picks
        // pinKey4; a non-digit gives an index outside 0..9 and throws.
        pin.forEach { click(keys[it - '0']) }
        click(R.id.pinDialogSubmit)
    }

    @Test
    fun aSettingChangedInItsDialogIsKeptAfterTheActivityIsRecreated() {
        controller.get().findViewById<View>(R.id.btnSettings).performClick()
        dialog().click(R.id.catUmum)
        val keepScreen = dialog().findViewById<CompoundButton>(R.id.setKeepScreen)
        // Lets the dialog bind its stored values before the default unchecked state is asserted.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(keepScreen.isChecked)
        keepScreen.performClick()
        // The switch saves asynchronously, so this waits until the store's keepScreenOn flow first
        // emits true.
        await("saved setting") { runBlocking { controller.get().authViewModel.store.keepScreenOn.first() } }

        // The activity is destroyed and rebuilt, so the switch can only come back checked if it is
        // read from the store, not from the old views.
        controller.recreate()
        controller.get().findViewById<View>(R.id.btnSettings).performClick()
        dialog().click(R.id.catUmum)
        val keptScreen = dialogWith(R.id.setKeepScreen).findViewById<CompoundButton>(R.id.setKeepScreen)
        // The new dialog's switch is bound asynchronously, hence polled rather than asserted.
        await("setting after recreate") { keptScreen.isChecked }
    }

    @Test
    fun aDmPinSetInPrivacyIsAskedBeforeTheInboxAndAWrongOneIsRefused() {
        val activity = controller.get()
        val store = activity.authViewModel.store
        activity.showPrivacyDialog()
        val privacy = dialog()
        val lockRow = privacy.findViewById<View>(R.id.pvRowMessageLock)
        lockRow.performClick()
        // The same PIN is entered twice; only after the second submit does the store report the
        // lock on.
        dialogWith(R.id.pinDialogSubmit).enterPin("2468")
        dialogWith(R.id.pinDialogSubmit).enterPin("2468")
        await("PIN saved") { runBlocking { store.isDmPinEnabled() } }
        await("lock row refreshed") {
            lockRow.findViewById<TextView>(R.id.actionSubtitle).text.startsWith("Aktif")
        }

        var opened = false
        // dmInboxPinGate suspends, so it runs on lifecycleScope; opened flips only when the gate
        // lets the caller through.
        activity.lifecycleScope.launch { activity.dmInboxPinGate("inbox", store) { opened = true } }
        val gate = dialogWith(R.id.pinDialogSubmit)
        // A wrong PIN keeps the gate open with its error shown and the callback not run.
        gate.enterPin("1357")
        val error = gate.findViewById<TextView>(R.id.pinDialogError)
        await("wrong PIN refused") { error.isShown }
        assertEquals("PIN salah. Coba lagi.", error.text.toString())
        assertFalse(opened)
        // The right PIN then runs the callback and dismisses the gate.
        gate.enterPin("2468")
        await("inbox opened") { opened }
        assertFalse(gate.isShowing)
    }

    @Test
    fun withAPinSetTheMessageLockSheetChangesThePinAfterAskingTheOldOne() {
        val activity = controller.get()
        val store = activity.authViewModel.store
        // Seeds the PIN directly on the IO dispatcher, so the sheet opens in its PIN-already-set
        // state.
        runBlocking(Dispatchers.IO) { store.setDmPin("2468") }
        activity.showPrivacyDialog()
        dialog().findViewById<View>(R.id.pvRowMessageLock).performClick()
        dialogWith(R.id.dmActionTitle).click("Ubah PIN")
        // The old PIN has to be accepted and its dialog closed before the editor for the new PIN
        // opens.
        val old = dialogWith(R.id.pinDialogSubmit).apply { enterPin("2468") }
        await("old PIN taken") { !old.isShowing }
        val editor = dialogWith(R.id.pinDialogSubmit).apply { enterPin("1357"); enterPin("1357") }
        await("new PIN saved") { !editor.isShowing }
        // also clears the PIN after the verification result is taken, and still returns that
        // result for the comparison.
        assertEquals(DmPinCheck.Success, runBlocking(Dispatchers.IO) { store.verifyDmPin("1357").also { store.clearDmPin() } })
    }

    @Test
    fun aManualLocationIsSavedToTheStandInsProfile() {
        val activity = controller.get()
        activity.authViewModel.login("sari@landefen.test", "sari123")
        // The sign-in screen takes the Success state and resets it; the signed-in name stays.
        await("sign-in") { activity.authViewModel.loggedInUser.value == "Sari Wulandari" }
        // The location page's views are found on the activity itself, not on a dialog.
        activity.showLocationDialog()
        val province = activity.findViewById<Spinner>(R.id.locProvince)
        val city = activity.findViewById<Spinner>(R.id.locCity)
        activity.findViewById<View>(R.id.locManual).performClick()
        // Elvis binds tighter than >, so this reads (count ?: 0) > 0; a city adapter that is not
        // yet set counts as empty.
        await("province options") { province.adapter != null && city.adapter?.count ?: 0 > 0 }
        assertTrue(activity.findViewById<View>(R.id.locManualPanel).isShown)
        activity.findViewById<View>(R.id.locSave).performClick()
        // The page counts as closed once its save button is gone from the activity's view tree.
        await("page closed after save") { activity.findViewById<View>(R.id.locSave) == null }

        // Locked on the store because server threads write it; the location is saved as "city,
        // province" from the spinners' default selections.
        val saved = synchronized(stub.store) { stub.store.account("sari@landefen.test")!!.locationText }
        assertEquals("${city.selectedItem}, ${province.selectedItem}", saved)
        await("manual mode kept") { activity.authViewModel.locationMode.value == "manual" }
    }

    @Test
    fun theOpenAppRowShowsOnlyForAHardwareKeyThatIsNotAVolumeKey() {
        val activity = controller.get()
        activity.findViewById<View>(R.id.btnSettings).performClick()
        // The PTT category opens its own dialog, so dialog() is taken again afterwards.
        dialog().click(R.id.catPtt)
        val ptt = dialog()
        val openApp = ptt.findViewById<View>(R.id.setHwOpenApp)
        // Turning the hardware key on shows the open-app row while no volume key is bound.
        ptt.findViewById<View>(R.id.setHwPtt).performClick()
        await("hardware key on") { activity.authViewModel.hwPttEnabled.value && openApp.isShown }
        // Puts the dialog into bind mode; the next key event sent to it becomes the bound key.
        ptt.click(R.id.setHwBind)
        val now = android.os.SystemClock.uptimeMillis()
        // The arguments are down time, event time, action, key code and repeat count.
        dialog().dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0))
        await("volume key bound") { activity.authViewModel.hwPttKeycode.value == KeyEvent.KEYCODE_VOLUME_DOWN }
        // Binding a volume key hides the open-app row, and the bind title then names the key.
        await("row hidden") { !openApp.isShown }
        assertTrue(ptt.findViewById<TextView>(R.id.setHwBindTitle).text.startsWith("Tombol: "))
    }
}
