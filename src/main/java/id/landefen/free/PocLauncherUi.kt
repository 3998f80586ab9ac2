/*
 * Restyles an inflated Android view tree into a black, white and gray look and rearranges some
 * rows, walking the tree recursively from prepare. The walk in style passes an insideAction flag
 * down, so labels and containers under a clickable action drop their own backgrounds and can
 * mirror its state. Integer tag keys on each view make the colors, fonts and action backgrounds
 * apply only once when prepare runs again. Marquee setup, switch-row promotion, row stacking and
 * background clearing run on every pass. After the walk, prepare passes the same root to
 * PocThemeUi.prepare.
 */
package id.landefen.free

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat

/**
 * Holds no state besides constant sets; every mark it leaves is stored as a tag on the views
 * passed in.
 */
object PocLauncherUi {

    /**
     * Keys for View.setTag/getTag: STYLED marks finished one-time styling, ACTION_STYLED finished
     * action styling, FOOTER rows stacked from exactly two actions, SWITCH_ROW rows whose click
     * toggles their switch.
     */
    private const val STYLED = 1347371792
    private const val ACTION_STYLED = 1347371793
    private const val FOOTER = 1347371794
    private const val SWITCH_ROW = 1347371795

    // Labels that scroll as a marquee instead of being cut off.
    private val runningLabels = setOf(
        R.id.userName, R.id.deviceId, R.id.channelLabel, R.id.setHwBindTitle,
        R.id.userCode, R.id.userLocation, R.id.chName, R.id.chDesc, R.id.dmConvName, R.id.dmPeerName, R.id.dmPeerCode,
        R.id.profDisplayName, R.id.profDisplayEmail, R.id.setProfileName, R.id.setProfileEmail, R.id.ciTitle,
        R.id.saName, R.id.saCode, R.id.saLocation, R.id.saVersion, R.id.saRoute,
        R.id.sheetName, R.id.sheetCode, R.id.sheetLocation, R.id.sheetVersion, R.id.sheetRoute,
        R.id.requestActionName
    )

    // Detail cards keep their own background.
    private val detailCards = setOf(
        R.id.saIdentityCard, R.id.saLatencyRow, R.id.saVersionRow,
        R.id.sheetIdentityCard, R.id.sheetLatencyRow, R.id.sheetVersionRow
    )

    /**
     * Skips input fields and unlisted labels. A MarqueeTextView keeps its own setup; other labels
     * are made single line with an endless marquee only when not already set. Selection is applied
     * on every call because a marquee scrolls only while its view is selected.
     */
    private fun runningText(tv: TextView) {
        if (tv is EditText) return
        if (tv.id !in runningLabels) return
        if (tv !is MarqueeTextView && (tv.maxLines != 1 || tv.ellipsize != TextUtils.TruncateAt.MARQUEE)) {
            tv.isSingleLine = true
            tv.ellipsize = TextUtils.TruncateAt.MARQUEE
            tv.marqueeRepeatLimit = -1
        }
        if (!tv.isSelected) tv.isSelected = true
    }

    /**
     * True only when the direct parent carries the FOOTER tag set by stackActions; a parent that
     * is not a View gives false.
     */
    fun isFooterAction(view: View): Boolean =
        (view.parent as? View)?.getTag(FOOTER) == true

    /**
     * Counts plain ImageViews, not ImageButtons, and FrameLayouts holding at least one such image
     * with CENTER_CROP; style leaves these backgrounds untouched.
     */
    fun isPhotoAction(view: View): Boolean =
        (view is ImageView && view !is ImageButton) ||
            (view is FrameLayout && (0 until view.childCount).any { index ->
                val child = view.getChildAt(index)
                child is ImageView &&
                    child !is ImageButton &&
                    child.scaleType == ImageView.ScaleType.CENTER_CROP
            })

    /**
     * Climbs to the nearest clickable ancestor and accepts the label only if that action holds
     * exactly one visible TextView. Labels in the identity area or message rows, inputs, toggles
     * and labels with no action above never qualify.
     */
    fun isMenuLabel(tv: TextView): Boolean {
        if (isRadioIdentity(tv) || inMessage(tv) || tv is EditText || tv is CompoundButton) return false
        var ancestor = tv.parent as? ViewGroup
        while (ancestor != null) {
            if (isAction(ancestor)) return countLabels(ancestor) == 1
            ancestor = ancestor.parent as? ViewGroup
        }
        return false
    }

    /**
     * Treats each TextView as a leaf and skips GONE subtrees, while INVISIBLE views still count.
     * Example: icon plus one label gives 1, title plus subtitle gives 2.
     */
    private fun countLabels(node: View): Int {
        if (node.visibility == View.GONE) return 0
        if (node is TextView) return 1

        var count = 0
        if (node is ViewGroup) {
            for (index in 0 until node.childCount) {
                count += countLabels(node.getChildAt(index))
            }
        }
        return count
    }

    /**
     * ColorStateList takes the first matching state set, so a focused view is black even when
     * disabled, a disabled unfocused one light gray, and all others white.
     */
    val textColors = ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_focused),
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf()
        ),
        intArrayOf(Color.BLACK, Color.LTGRAY, Color.WHITE)
    )

    /**
     * Black when focused, white when checked, gray otherwise; focus wins over checked by order.
     */
    private val controlColors = ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_focused),
            intArrayOf(android.R.attr.state_checked),
            intArrayOf()
        ),
        intArrayOf(Color.BLACK, Color.WHITE, Color.GRAY)
    )

    /**
     * Checks the view itself and then every ancestor, so any view under the top status bar, header
     * or avatar frame keeps white text and is never treated as an action.
     */
    fun isRadioIdentity(view: View): Boolean {
        var current: View? = view
        while (current != null) {
            if (current.id == R.id.pocTopStatus ||
                current.id == R.id.headerLayout ||
                current.id == R.id.avatarFrame
            ) {
                return true
            }
            current = current.parent as? View
        }
        return false
    }

    /**
     * Containers need a click listener or long-click to count; for leaf views the clickable flag
     * alone is enough.
     */
    private fun isAction(view: View): Boolean =
        if (view is ViewGroup) view.hasOnClickListeners() || view.isLongClickable
        else view.isClickable || view.isLongClickable

    /**
     * Matches a sent or received message row itself or anything inside it.
     */
    private fun inMessage(view: View): Boolean {
        var current: View? = view
        while (current != null) {
            if (current.id == R.id.dmRowMine || current.id == R.id.dmRowPeer) return true
            current = current.parent as? View
        }
        return false
    }

    /**
     * When the window content frame is found, its children are styled instead of the root, so the
     * frame keeps its own look; otherwise the root is styled directly.
     */
    fun prepare(root: View) {
        root.findViewById<ViewGroup?>(android.R.id.content)?.let { content ->
            for (index in 0 until content.childCount) {
                style(content.getChildAt(index), insideAction = false)
            }
        } ?: style(root, insideAction = false)
        PocThemeUi.prepare(root)
    }

    /**
     * Rows are rearranged before isAction is evaluated, so a row just promoted by promoteSwitchRow
     * already has its click listener and is styled as an action. GONE views and their whole
     * subtree stay unstyled until a later pass finds them visible.
     */
    private fun style(view: View, insideAction: Boolean) {
        if (view.visibility == View.GONE) return

        if (view is LinearLayout) {
            promoteSwitchRow(view)
            stackActions(view)
        }
        val radioIdentity = isRadioIdentity(view)
        if (view is TextView) run {
            runningText(view)
        }
        val action = isAction(view) && !radioIdentity && !inMessage(view)

        // Sits outside the STYLED guard, so a background added after the first pass is cleared
        // again.
        if (view is ViewGroup && insideAction && !action && view.background != null) {
            view.background = null
        }
        // Plain labels inside an action drop their own background.
        if (view is TextView && view !is EditText && view !is CompoundButton && insideAction && !action) {
            view.background = null
        }

        // Everything in this block runs at most once per view.
        if (view.getTag(STYLED) != true) {
            view.setTag(STYLED, true)
            view.elevation = 0f
            if (view is TextView) {
                view.setTextColor(if (radioIdentity) ColorStateList.valueOf(Color.WHITE) else textColors)
                view.setHintTextColor(Color.LTGRAY)
                // Only deviceId keeps the font's extra top and bottom padding.
                view.includeFontPadding = view.id == R.id.deviceId
                // Every text except input fields is bold
                if (view !is EditText) view.setTypeface(view.typeface, Typeface.BOLD)
                // The label takes drawable state from its direct parent, so when that parent is
                // the action, focusing it turns the text black through textColors.
                if (insideAction) view.isDuplicateParentStateEnabled = true
                // Sole label of an action: center it and fill the width when stacked or alone in its parent
                if (isMenuLabel(view)) {
                    view.gravity = Gravity.CENTER
                    view.layoutParams?.let { lp ->
                        val parent = view.parent as? ViewGroup
                        // Example: a WRAP_CONTENT label in a vertical LinearLayout, or the only
                        // visible child of any parent, becomes MATCH_PARENT; a fixed width is
                        // kept.
                        val stacked = parent is LinearLayout && parent.orientation == LinearLayout.VERTICAL
                        val soleChild = parent != null && (0 until parent.childCount).count { i ->
                            parent.getChildAt(i).visibility != View.GONE
                        } == 1
                        if ((stacked || soleChild) && lp.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                            lp.width = ViewGroup.LayoutParams.MATCH_PARENT; view.layoutParams = lp
                        }
                    }
                }
                // Spinner items show no background of their own
                if (view.parent is Spinner) {
                    view.background = null
                }
            }
            // Non-action plain containers never show chrome; action rows keep resource drawables.
            if (view is ViewGroup && view.background != null && !action && !radioIdentity && view.id !in detailCards) {
                // Inside an action the container goes transparent, elsewhere black.
                if (insideAction) view.background = null else view.setBackgroundColor(Color.BLACK)
            }
            if (view is WebView) {
                view.setBackgroundColor(Color.BLACK)
            }
            if (view is CompoundButton) {
                // Set both ways: inside an action the toggle mirrors its parent, elsewhere it
                // keeps its own state.
                view.isDuplicateParentStateEnabled = insideAction
                if (view is SwitchCompat) {
                    view.thumbTintList = controlColors
                    // The track stays dark gray in every state; only the thumb follows
                    // controlColors.
                    view.trackTintList = ColorStateList.valueOf(Color.DKGRAY)
                } else {
                    view.buttonTintList = controlColors
                }
            }
            if (view is SeekBar) {
                // Progress and thumb turn black when focused and light gray when disabled, over a
                // dark gray track.
                view.progressTintList = textColors
                view.thumbTintList = textColors
                view.progressBackgroundTintList = ColorStateList.valueOf(Color.DKGRAY)
            }
            if (view is ImageButton) view.imageTintList = textColors
        }

        // Guarded apart from STYLED, so a view that becomes clickable only after its first pass
        // still gets action styling later.
        if (action && view.getTag(ACTION_STYLED) != true) {
            view.setTag(ACTION_STYLED, true)
            val photoAction = isPhotoAction(view)
            // Photo actions and btnPTT keep their background; inputs get the field drawable, other
            // actions the row drawable.
            if (!photoAction && view.id != R.id.btnPTT) {
                // A new background drawable can replace the view's padding with its own, so the
                // old values are saved and restored.
                val padding = intArrayOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
                view.setBackgroundResource(if (view is EditText) R.drawable.poc_login_field else R.drawable.poc_list_row)
                view.setPadding(padding[0], padding[1], padding[2], padding[3])
            }
            // Action labels are centered and bold.
            if (view is TextView && view !is EditText && view !is CompoundButton) {
                view.gravity = Gravity.CENTER
                view.setTypeface(view.typeface, Typeface.BOLD)
            }
            // Row actions center their children vertically
            if (view is LinearLayout) view.gravity = Gravity.CENTER_VERTICAL
            PocDpadUi.refreshBackground(view)
        }

        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                // Once any ancestor is an action, every descendant is styled as part of it.
                style(view.getChildAt(index), insideAction || action)
            }
        }
    }

    /**
     * Turns a horizontal row with exactly one visible toggle and no other clickable child into one
     * focusable button whose click forwards to the toggle when enabled. Once tagged, later passes
     * only copy the toggle's enabled state to the row, and only if it still has exactly one
     * toggle.
     */
    private fun promoteSwitchRow(row: LinearLayout) {
        if (row.getTag(SWITCH_ROW) == true) {
            val toggle = (0 until row.childCount).map { row.getChildAt(it) }
                .filterIsInstance<CompoundButton>()
                .singleOrNull()
            if (toggle != null && row.isEnabled != toggle.isEnabled) {
                row.isEnabled = toggle.isEnabled
            }
            return
        }
        if (row.orientation != LinearLayout.HORIZONTAL || row.hasOnClickListeners()) return

        val children = (0 until row.childCount).map { row.getChildAt(it) }
            .filter { it.visibility != View.GONE }
        val toggle = children.filterIsInstance<CompoundButton>().singleOrNull() ?: return
        // Example: icon, label and switch qualify; label, clickable info button and switch do not.
        if (children.any { it !== toggle && isAction(it) }) return

        row.setTag(SWITCH_ROW, true)
        row.setOnClickListener { if (toggle.isEnabled) toggle.performClick() }
        row.isFocusable = true
        // Blocking descendant focus keeps focus on the row rather than the toggle inside it.
        row.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    // Horizontal rows of two or more plain actions are stacked vertically; rows of exactly two
    // actions are tagged as footers.
    private fun stackActions(row: LinearLayout) {
        if (row.id == R.id.pocHeaderMeta) return
        if (row.orientation != LinearLayout.HORIZONTAL) return
        val children = (0 until row.childCount).map { row.getChildAt(it) }
            .filter { it.visibility != View.GONE && it.javaClass != View::class.java }
        // All counted children must be clickable, none may be an input, slider or toggle, and they
        // may not all be images.
        if (children.size < 2 || !children.all { isAction(it) }) return
        if (children.any { it is EditText || it is SeekBar || it is CompoundButton }) return
        if (children.all { it is ImageView }) return
        val preserve = setOf(
            R.id.cpLogo,
            R.id.cpLogoDelete,
            R.id.tabUmum,
            R.id.tabRegional,
            R.id.inboxTabChats,
            R.id.inboxTabRequests,
            R.id.inboxTabBlocked,
            R.id.dmVoiceCancel,
            R.id.dmVoicePauseContainer,
            R.id.dmVoiceFinish,
            R.id.pinKey1,
            R.id.pinKey2,
            R.id.pinKey3,
            R.id.pinKey4,
            R.id.pinKey5,
            R.id.pinKey6,
            R.id.pinKey7,
            R.id.pinKey8,
            R.id.pinKey9,
            R.id.pinKey0,
            R.id.pinKeyDelete
        )
        if (children.any { it.id in preserve }) return
        row.orientation = LinearLayout.VERTICAL
        // Example: three buttons become an untagged stack; two become a stack tagged FOOTER, which
        // isFooterAction reads.
        if (children.size == 2) row.setTag(FOOTER, true)
        for (child in children) {
            // Children without LinearLayout params keep their size, but the row still turns
            // vertical.
            val lp = child.layoutParams as? LinearLayout.LayoutParams ?: continue
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT; lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.weight = 0f; lp.gravity = Gravity.CENTER_HORIZONTAL
            // A one-dp bottom gap truncated to whole pixels: density 2.75 gives 2 pixels, density
            // 1 gives 1.
            lp.setMargins(0, 0, 0, (row.resources.displayMetrics.density).toInt())
            child.layoutParams = lp
        }
    }
}
