/*
 * Decides whether a window belongs to a compact radio screen and sets its system bars to match:
 * compact screens get hidden, sticky-immersive bars, others get black bars with light icons and,
 * from API 35, edge-to-edge drawing. configure() sets window flags and soft-input mode; attach(),
 * called once content exists, installs a single inset listener on the content frame that turns
 * bar, cutout, gesture and keyboard insets into padding. That listener keeps the frame's original
 * padding and restores it whenever a dispatch finds the screen compact.
 */
package id.landefen.free

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * System bars and insets: from API 35 the window draws edge-to-edge and the insets
 * are applied as padding; on compact radio screens the system bars are hidden
 * (see [PocScreen]).
 */
object PocSystemBars {

    /**
     * Walks the ContextWrapper chain to the hosting Activity, stopping at a wrapper whose base is
     * itself; a multi-window activity is never compact, otherwise the answer is
     * smallestScreenWidthDp below 300 (240 gives true, 320 false). A context with no Activity in
     * its chain skips the multi-window test.
     */
    fun isCompactRadio(context: Context): Boolean {
        var activity: Activity? = null
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is Activity) {
                activity = c
                break
            }
            val base = c.baseContext
            if (base === c) break
            c = base
        }
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode) {
                return false
            }
        }
        return context.resources.configuration.smallestScreenWidthDp < 300
    }

    fun configure(window: Window) {
        val context = window.context
        // Compact path: a fullscreen window with hidden navigation in sticky immersive mode; none
        // of the settings below are applied.
        if (isCompactRadio(context)) {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
            )
            return
        }

        // Clears the translucency and no-limits flags and any earlier systemUiVisibility so the
        // window starts from a plain bar layout.
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
        )
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = 0

        // From API 35 the window draws behind the system bars; attach() applies the insets.
        WindowCompat.setDecorFitsSystemWindows(window, Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM)

        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK

        val ins = WindowCompat.getInsetsController(window, window.decorView)
        ins.isAppearanceLightStatusBars = false // white icons on black
        ins.isAppearanceLightNavigationBars = false
        // Explicitly shows the bars, undoing a hidden state left by the compact path.
        ins.show(WindowInsetsCompat.Type.systemBars())

        // From API 35 the keyboard inset reaches the content as padding through attach(), so the
        // window is not also resized; earlier versions let the window resize.
        val imeMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        else
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        // Only the adjust bits are replaced, so state bits survive: an existing STATE_HIDDEN with
        // ADJUST_PAN becomes STATE_HIDDEN with the chosen adjust mode.
        window.setSoftInputMode(
            imeMode or (window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST.inv())
        )
    }

    fun attach(window: Window) {
        val ctx = window.context
        if (isCompactRadio(ctx)) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return

        val root = window.decorView.findViewById<ViewGroup>(android.R.id.content) ?: return
        // The tag stops a second listener from being installed, so the padding captured on the
        // first call stays the base for every later dispatch.
        if (root.getTag(INSETS_ATTACHED) == true) return
        root.setTag(INSETS_ATTACHED, true)

        // Captured before any inset is added, so each dispatch computes from it instead of
        // accumulating.
        val pPad = intArrayOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom)
        root.fitsSystemWindows = false
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, ins ->
            if (isCompactRadio(window.context)) {
                v.setPadding(pPad[0], pPad[1], pPad[2], pPad[3])
                return@setOnApplyWindowInsetsListener ins
            }
            // Insets of the combined types give the largest value per side, so a keyboard taller
            // than the navigation bar alone sets the bottom.
            val b = ins.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.mandatorySystemGestures() or
                    WindowInsetsCompat.Type.ime(),
            )
            // Example: original bottom padding 16 with a bottom inset of 48 gives 64.
            val nl = pPad[0] + b.left
            val nt = pPad[1] + b.top
            val nr = pPad[2] + b.right
            val nb = pPad[3] + b.bottom
            // Padding is set only when it changes, avoiding a relayout on every identical
            // dispatch.
            if (v.paddingLeft != nl || v.paddingTop != nt || v.paddingRight != nr || v.paddingBottom != nb) {
                v.setPadding(nl, nt, nr, nb)
            }
            // Consumed, so child views receive no further insets and do not pad themselves a
            // second time.
            WindowInsetsCompat.CONSUMED
        }
        ViewCompat.requestApplyInsets(root)
    }

    /**
     * Key for the view tag read and written in attach().
     */
    private const val INSETS_ATTACHED = 0x504F4314 // view tag id
}
