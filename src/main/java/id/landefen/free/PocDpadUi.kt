package id.landefen.free

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window

/**
 * D-pad focus for keypad radios: clickable views become focusable, their background gains a light
 * focused-state highlight (focused text is drawn black), and focus is requested even in touch mode.
 */
object PocDpadUi {
    // The highlight drawable that wraps a view's background, so repeated calls don't wrap it twice.
    private const val WRAPPED = 1347371800
    private const val FOCUS_COLOR = 0xFFFFE082.toInt()

    fun install(window: Window) {
        val content = window.decorView.findViewById<ViewGroup>(android.R.id.content) ?: return
        content.post {
            prepare(content)
            requestInitialFocus(content)
        }
    }

    /**
     * Cheap and idempotent: runs for every bound row. [force] rewraps backgrounds that were
     * already wrapped.
     */
    fun prepare(view: View, force: Boolean = false) {
        if (view.visibility == View.GONE) return
        if (view.isClickable) {
            view.isFocusable = true
            if (force || view.getTag(WRAPPED) !== view.background) refreshBackground(view)
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) prepare(view.getChildAt(index), force)
        }
    }

    /** Wraps the view's current background with the focused highlight, after it has changed. */
    fun refreshBackground(view: View) {
        val current: Drawable? = view.background
        if (current != null && view.getTag(WRAPPED) === current) return
        val states = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(FOCUS_COLOR))
            addState(intArrayOf(), current ?: ColorDrawable(Color.TRANSPARENT))
        }
        val padding = intArrayOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
        view.background = states
        view.setPadding(padding[0], padding[1], padding[2], padding[3])
        view.setTag(WRAPPED, states)
    }

    /** Focuses the view itself, or its first focusable descendant. */
    fun requestInitialFocus(view: View) {
        val target = firstFocusable(view) ?: return
        target.isFocusableInTouchMode = true
        target.requestFocus()
    }

    private fun firstFocusable(view: View): View? {
        if (!view.isShown) return null
        if (view.isFocusable && view !is ViewGroup) return view
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) firstFocusable(view.getChildAt(index))?.let { return it }
        }
        return if (view.isFocusable) view else null
    }
}
