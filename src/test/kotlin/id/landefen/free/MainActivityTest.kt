/*
 * Starts MainActivity under the plain Robolectric runner, with no server and no saved session. It
 * checks that the radio home builds from the packaged resources, that a compact ldpi screen shows
 * the home together with the login dialog, and that the home's focus and accessibility settings
 * come back after two pages close in the order they opened.
 */
package id.landefen.free

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsOnTheRadioHomeFromThePackagedResources() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()

        val root = activity.findViewById<LinearLayout>(R.id.rootBody)
        // The layout id found by name must equal R.layout.activity_main, so the packaged resources
        // are the ones the code refers to.
        assertEquals(R.layout.activity_main, activity.resources.getIdentifier("activity_main", "layout", activity.packageName))
        assertTrue(root.isShown)
        assertEquals("PTT", activity.findViewById<TextView>(R.id.btnPTT).text.toString())
    }

    @Test
    @Config(qualifiers = "w240dp-h320dp-ldpi")
    fun startsOnACompactRadioScreenWithTheLoginDialog() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()

        assertTrue(activity.findViewById<LinearLayout>(R.id.rootBody).isShown)
        dialogWith(R.id.loginEmail)
    }

    @Test
    fun theHomeTakesFocusAgainAfterTwoPagesCloseInTheOrderTheyOpened() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val focusability = home.descendantFocusability
        val accessibility = home.importantForAccessibility

        // The home's values are read before either page opens. They must match again once both
        // pages are dismissed, the first-opened one first.
        val browser = PocPage(activity, R.layout.dialog_kanal_browser).apply { show() }
        val location = PocPage(activity, R.layout.dialog_lokasi).apply { show() }
        browser.dismiss()
        location.dismiss()
        assertEquals(focusability, home.descendantFocusability)
        assertEquals(accessibility, home.importantForAccessibility)
    }
}
