/*
 * Shows a full-screen page by adding its content view as the top child of the activity's content
 * frame. show() tags the view with this page, attaches it through PocPageFocus, and registers a
 * back callback and a lifecycle observer. dismiss() unregisters both, removes the view and then
 * calls the listener. isShowing makes repeated show or dismiss calls do nothing.
 */
package id.landefen.free

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Full-screen page shown as the top child of an activity's content view.
 * Back press or destruction of the activity dismisses it.
 */
class PocPage(private val activity: AppCompatActivity, private val content: View) {

    var isShowing: Boolean = false
        private set
    private var onDismiss: (() -> Unit)? = null
    /**
     * The content frame is looked up at construction, so the activity's content view must already
     * be set.
     */
    private val host = activity.findViewById<ViewGroup>(android.R.id.content)

    private val back = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = dismiss()
    }

    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) = dismiss()
    }

    /**
     * The host is passed only to resolve layout params; the view is not attached until show().
     */
    constructor(activity: AppCompatActivity, @LayoutRes layout: Int) : this(
        activity,
        activity.layoutInflater.inflate(
            layout,
            activity.findViewById<ViewGroup>(android.R.id.content),
            false
        )
    )

    /**
     * The result is declared non-null, so an id missing under content fails here. A wrong T fails
     * where the caller uses the result.
     */
    fun <T : View> findViewById(id: Int): T {
        val view: View = content.findViewById(id)
        @Suppress("UNCHECKED_CAST")
        return view as T
    }

    fun show() {
        if (isShowing) return
        isShowing = true
        // isVisible recognizes a page by this tag on the topmost child.
        content.tag = this
        content.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        PocPageFocus.attach(host, content)

        activity.onBackPressedDispatcher.addCallback(activity, back)
        activity.lifecycle.addObserver(lifecycleObserver)
    }

    fun setOnDismissListener(listener: () -> Unit) {
        onDismiss = listener
    }

    fun dismiss() {
        if (!isShowing) return
        isShowing = false
        back.remove()
        activity.lifecycle.removeObserver(lifecycleObserver)
        // Removing the view detaches it, which lets PocPageFocus restore the other children. The
        // listener runs last, after isShowing is false, so it may call show() again.
        host.removeView(content)

        onDismiss?.invoke()
    }

    companion object {
        fun isVisible(activity: AppCompatActivity): Boolean {
            val host = activity.findViewById<ViewGroup>(android.R.id.content)
            // Only the topmost child is checked.
            return host.childCount > 0 && host.getChildAt(host.childCount - 1).tag is PocPage
        }
    }
}
