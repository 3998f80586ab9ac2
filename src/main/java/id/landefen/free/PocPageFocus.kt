package id.landefen.free

import android.view.View
import android.view.ViewGroup

/**
 * Blocks focus and accessibility on a host's existing children while a page
 * is attached, and restores them and the previously focused view when the
 * page detaches.
 */
object PocPageFocus {

    fun attach(host: ViewGroup, page: View) {
        // The page swallows clicks but does not take focus itself.
        page.isClickable = true
        page.isFocusable = false

        // The focused view is captured before the siblings are blocked, so focus can be handed
        // back on detach.
        val owner = host.findFocus()
        val children = ArrayList<View>()
        // The children are snapshotted before the page is added, so the page itself is never
        // blocked.
        repeat(host.childCount) { index -> children += host.getChildAt(index) }
        // Non-ViewGroup children store null here, and the restore step skips them.
        val descendantPolicies = children.map {
            (it as? ViewGroup)?.descendantFocusability
        }
        val accessibilityPolicies = children.map { it.importantForAccessibility }

        children.forEach { child ->
            (child as? ViewGroup)?.descendantFocusability =
                ViewGroup.FOCUS_BLOCK_DESCENDANTS
            child.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
        owner?.clearFocus()
        host.addView(page)

        page.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = Unit

            override fun onViewDetachedFromWindow(view: View) {
                // Restoring on detach covers every way the page can be removed, not only
                // dismiss(). Only a block that still stands is restored: when a page beneath this
                // one left first, it already gave its children back their own policies.
                children.forEachIndexed { index, child ->
                    descendantPolicies[index]?.let {
                        val group = child as ViewGroup
                        if (group.descendantFocusability == ViewGroup.FOCUS_BLOCK_DESCENDANTS) {
                            group.descendantFocusability = it
                        }
                    }
                    if (child.importantForAccessibility == View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS) {
                        child.importantForAccessibility = accessibilityPolicies[index]
                    }
                }
                page.removeOnAttachStateChangeListener(this)
                // This is posted so it runs after the detach completes. It is skipped if the old
                // focus owner is no longer shown.
                host.post { if (owner?.isShown == true) PocDpadUi.requestInitialFocus(owner) }
            }
        })

        PocDpadUi.prepare(page)
        // This runs again from posted work, and is skipped if the page has already been removed.
        page.post { if (page.isAttachedToWindow) PocDpadUi.prepare(page, true) }
    }
}
