/*
 * Opens MainActivity against a stub server started once for the class, and switches on the
 * hardware PTT key through the settings dialog's PTT category. It then checks the open-app switch.
 * A key-down event is sent to PttHardwareBridge while the activity is stopped. With open-app off,
 * no activity is started; with it on, MainActivity is started.
 */
package id.landefen.free

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.CompoundButton
import id.landefen.free.data.PttHardwareBridge
import id.landefen.free.data.StubRunner
import id.landefen.free.data.startStandIn
import id.landefen.stubs.StubServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The hardware PTT key's settings from the home screen, against the stand-in. */
@RunWith(StubRunner::class)
class HardwarePttKeyTest {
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

    @Test
    fun withOpenAppOnTheKeyBringsTheHomeBackFromTheBackground() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<View>(R.id.btnSettings).performClick()
        // Each click opens a new dialog, so the latest dialog after the category click is the PTT
        // settings.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.catPtt).performClick()
        val ptt = ShadowDialog.getLatestDialog()
        val openApp = ptt.findViewById<CompoundButton>(R.id.setHwOpenAppSwitch)
        ptt.findViewById<View>(R.id.setHwPtt).performClick()
        // The open-app switch is enabled only after the hardware key setting is on, so the wait
        // checks both.
        idleUntil("hardware key on") { activity.authViewModel.hwPttEnabled.value && openApp.isEnabled }
        // The radio's media session hands the key to the bridge while the home is in the background.
        fun pressInBackground(): Intent? {
            // pause and stop put the home screen in the background before the key event. restart
            // and resume afterwards let the second press start from the same foreground state.
            controller.pause().stop()
            PttHardwareBridge.handleKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))
            return shadowOf(activity.application).nextStartedActivity.also { controller.restart().resume() }
        }
        // With open-app off, the press starts no activity, so nothing is queued.
        assertNull(pressInBackground())

        openApp.performClick()
        idleUntil("open-app on") { activity.authViewModel.hwPttOpenApp.value }
        assertEquals(MainActivity::class.java.name, pressInBackground()?.component?.className)
    }
}
