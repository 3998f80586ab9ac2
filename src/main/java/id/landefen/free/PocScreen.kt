/*
 * Prepares an activity's window in two calls: configure() sets orientation and system-bar flags,
 * and attach() then wires inset handling and the layout helpers once the content exists. Both
 * defer the compact-screen decision to PocSystemBars.isCompactRadio, so one test chooses the
 * immersive or edge-to-edge path there and the inset filter and flattened rendering here. On
 * compact screens a decor-view listener discards inset sets that span a whole screen axis, and a
 * posted tree walk swaps the VU meter drawable and hides the grille.
 */
package id.landefen.free

import android.app.Activity
import android.content.pm.ActivityInfo
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

/**
 * Screen setup: orientation, system bars, window insets and small-monitor tweaks.
 */
object PocScreen {

    fun isSmallDevice(activity: Activity): Boolean =
        PocSystemBars.isCompactRadio(activity)

    /**
     * Leaves orientation to the system and applies the bar setup; the compact check inside
     * PocSystemBars picks the immersive or the edge-to-edge path.
     */
    fun configure(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        PocSystemBars.configure(activity.window)
    }

    @Suppress("DEPRECATION")
    fun attach(activity: Activity) {
        PocSystemBars.attach(activity.window)
        PocDpadUi.install(activity.window)
        // Skipped silently when the layout has no rootBody view.
        activity.findViewById<View>(R.id.rootBody)?.let { body ->
            PocResponsiveUi.attachRadio(body)
        }

        val decorView = activity.window.decorView
        // The listener is installed only if the screen is compact when attach() runs.
        if (isSmallDevice(activity)) {
            // Insets that span the whole width or height are bogus vendor values;
            // they are replaced by zero insets.
            decorView.setOnApplyWindowInsetsListener { view, insets ->
                val w = view.width.takeIf { it > 0 } ?: activity.resources.displayMetrics.widthPixels
                val h = view.height.takeIf { it > 0 } ?: activity.resources.displayMetrics.heightPixels
                // Example: on a 480-pixel-wide view, left 480 plus right 0 reaches 480, so the set
                // counts as collapsed; left 24 plus right 24 does not.
                val hCollapse = insets.systemWindowInsetLeft + insets.systemWindowInsetRight >= w
                val vCollapse = insets.systemWindowInsetTop + insets.systemWindowInsetBottom >= h
                val bad = hCollapse || vCollapse

                // Re-evaluated on each dispatch, so if the screen later stops being compact,
                // reported insets pass through unchanged again.
                if (isSmallDevice(activity) && bad) {
                    Log.w(
                        "PocWindow",
                        "Ignoring bad vendor insets: l=${insets.systemWindowInsetLeft} " +
                            "t=${insets.systemWindowInsetTop} r=${insets.systemWindowInsetRight} " +
                            "b=${insets.systemWindowInsetBottom} screen=${w}x$h"
                    )
                    // Zeroed insets go to the decor view's default handling in place of the
                    // reported ones, so no content is padded away.
                    view.onApplyWindowInsets(
                        insets.replaceSystemWindowInsets(0, 0, 0, 0)
                    )
                } else {
                    view.onApplyWindowInsets(insets)
                }
            }
        }
        // Forces a dispatch now so the listener, if installed, sees the current insets instead of
        // waiting for the next change.
        decorView.requestApplyInsets()

        if (isSmallDevice(activity)) flattenRendering(activity)
    }

    /** Swap the VU meter's progress drawable and hide the speaker grille. */
    private fun flattenRendering(activity: Activity) {
        // Returns without change if the content frame is not found.
        val root = activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
            ?: return
        // Deferred with post so the walk runs on a later main-thread turn rather than inside
        // attach().
        root.post { replaceProgressBarGradients(root) }
    }

    /**
     * Depth-first over the hierarchy; matching needs both type and id, so a view with the right id
     * but another class is left alone, and only ViewGroups are descended into.
     */
    private fun replaceProgressBarGradients(root: ViewGroup) {
        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            when {
                child is ProgressBar && child.id == R.id.vuMeter -> {
                    @Suppress("DEPRECATION")
                    child.progressDrawable =
                        child.resources.getDrawable(
                            R.drawable.poc_vu_progress,
                            child.context.theme,
                        )
                    // Null removes any tint on the track layer so the new drawable shows as drawn.
                    child.progressBackgroundTintList = null
                }
                child is ImageView && child.id == R.id.speakerGrille ->
                    child.visibility = View.GONE
                child is ViewGroup -> replaceProgressBarGradients(child)
            }
        }
    }
}
