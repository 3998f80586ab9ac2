/*
 * Fits the radio home and other screens to the current window. `policy` turns the window size into
 * dp and asks `PocLayoutPolicy` for the sizes to use. `prepare` walks a view tree and clamps text
 * size, padding, margins, width, height and touch height against those sizes. `resizeRadio`
 * rebuilds the radio home: it moves name, channel and device views into their panels, sets fixed
 * heights and exact text sizes, and hands the minimal theme to `resizeMinimalRadio`, which ends in
 * `prepare`. `attachRadio` runs `resizeRadio` once after posting and again on every size change,
 * so each step checks current state before changing it.
 */
package id.landefen.free

import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import id.landefen.free.dm.DmWaveformView
import kotlin.math.abs
import kotlin.math.roundToInt

/** Clamps authored POC spacing and text sizes to the live window bounds. */
internal object PocResponsiveUi {
    /**
     * Keys for `View.setTag(int, Object)`. On a view's first pass they store its authored
     * `Spacing` and its authored text size in sp. Later passes clamp from these stored values, so
     * repeated passes do not shrink an already clamped size further.
     */
    private const val ORIGINAL_SPACING = 1347371783
    private const val ORIGINAL_TEXT = 1347371781

    /**
     * Snapshot of a view's authored layout, all in px. Padding is ordered left, top, right,
     * bottom. Margins are null when the layout params are not `MarginLayoutParams`. Width and
     * height keep the `MATCH_PARENT` and `WRAP_CONTENT` constants as they are.
     */
    private data class Spacing(
        val padding: IntArray,
        val margins: IntArray?,
        val width: Int,
        val height: Int,
        val minWidth: Int,
        val minHeight: Int
    )

    /**
     * Measures the window in dp from the live root. For example, a 1080 px root at density 2.625
     * gives 411 dp. Before the first layout the root reports 0, so the configuration's screen dp
     * is used instead. A `rootBody` view measures itself; any other view measures its window root.
     */
    fun policy(view: View): PocLayoutPolicy {
        val metrics = view.resources.displayMetrics
        val configuration = view.resources.configuration
        val root = if (view.id == R.id.rootBody) view else view.rootView
        val width = if (root.width > 0) (root.width / metrics.density).roundToInt() else configuration.screenWidthDp
        val height = if (root.height > 0) (root.height / metrics.density).roundToInt() else configuration.screenHeightDp
        return PocLayoutPolicy.forWindow(width, height)
    }

    /**
     * Converts dp to px with rounding; for example, 40 dp at density 2.75 gives 110 px.
     */
    private fun dp(view: View, value: Int): Int =
        (value * view.resources.displayMetrics.density).roundToInt()

    /**
     * Views treated as touch targets, which get a minimum height from `actionHeight` in `prepare`.
     * The waveform only counts while a seek callback is set.
     */
    private fun sizedAction(view: View): Boolean =
        view.isClickable || view.isLongClickable || view is EditText || view is CompoundButton ||
            view is AdapterView<*> || view is SeekBar || view is WebView ||
            (view is DmWaveformView && view.onSeekCommit != null)

    /**
     * Returns the minimum touch height in px. Id rules are checked before type rules, so the PTT
     * button, tabs and channel search keep their own sizes whatever their class. Radio identity
     * views, `WebView` and `ZoomableImageView` get 0, meaning no minimum. Example: an `EditText`
     * with rowHeight 56 gets 42 dp, inside 40..64. A footer action with rowHeight 50 gets 35,
     * raised to 40 dp.
     */
    fun actionHeight(view: View, sizes: PocLayoutPolicy = policy(view)): Int {
        if (PocLauncherUi.isRadioIdentity(view)) return 0
        val value = when (view.id) {
            R.id.btnPTT -> sizes.pttHeight
            R.id.tabUmum, R.id.tabRegional,
            R.id.inboxTabChats, R.id.inboxTabRequests, R.id.inboxTabBlocked -> if (sizes.compact) 40 else 56
            R.id.channelSearch -> if (sizes.compact) 44 else 64
            else -> when {
                // This type check comes before the `EditText` rule, so image and compound buttons
                // never reach the row-based rules below.
                view is ImageButton || view is ImageView || view is CompoundButton -> if (sizes.compact) 40 else 56
                // The early return skips the dp conversion, since 0 needs none.
                view is WebView || view is ZoomableImageView -> return 0
                view is EditText -> (sizes.rowHeight * 0.75f).roundToInt().coerceIn(40, 64)
                PocLauncherUi.isFooterAction(view) -> (sizes.rowHeight * 0.7f).roundToInt().coerceAtLeast(40)
                else -> sizes.rowHeight
            }
        }
        return dp(view, value)
    }

    /**
     * Recursive pass. A gone view or the top status is skipped together with all its children.
     * `rootBody` itself is left untouched; only its children are prepared. For every other view
     * the order is: spacing, text size, logo side, touch height, then children, and the userRow
     * avatar frame last. Because the frame is sized last, its value is the one that stays.
     */
    fun prepare(view: View, sizes: PocLayoutPolicy = policy(view)) {
        if (view.visibility == View.GONE || view.id == R.id.pocTopStatus) return
        if (view.id == R.id.rootBody) {
            (view as? ViewGroup)?.let { group ->
                for (i in 0 until group.childCount) prepare(group.getChildAt(i), sizes)
            }
            return
        }
        resizeSpacing(view, sizes)
        if (view is TextView && view.textSize > 0f) {
            // The authored size in sp is textSize in px divided by scaledDensity, read on the
            // first pass and cached in the tag.
            val original = view.getTag(ORIGINAL_TEXT) as? Float
                ?: (view.textSize / view.resources.displayMetrics.scaledDensity).also { view.setTag(ORIGINAL_TEXT, it) }
            // Clickable views and edit fields have a floor of body text; other views have a floor
            // of detail text. Clickable views have a ceiling of action text; others have a ceiling
            // of title text. Example: a non-clickable label authored at 12 sp, with detailText 13,
            // becomes 13 sp.
            val minimum = if (view.isClickable || view is EditText) sizes.bodyText else sizes.detailText
            val maximum = if (view.isClickable) sizes.actionText else sizes.titleText
            var target = original.coerceIn(minimum, maximum)
            // Walks every ancestor to find a userRow. The user name, code and location are sized
            // differently inside a row.
            val inUserRow = generateSequence(view.parent) { it.parent }.any {
                (it as? View)?.id == R.id.userRow
            }
            // Per-id overrides replace the clamped size. Ids not listed keep the clamped size,
            // except menu labels, which take action text.
            target = when (view.id) {
                R.id.pocPairingCode -> if (sizes.compact) 30f else 40f
                // In the minimal theme a standalone user name gets a fixed large size. Inside a
                // userRow it uses the name size, as in the other themes.
                R.id.userName -> if (PocThemeUi.isMinimal(view.context) && !inUserRow) {
                    if (sizes.compact) 28f else 38f
                } else {
                    sizes.nameText
                }
                R.id.channelLabel -> if (PocThemeUi.isMinimal(view.context)) {
                    if (sizes.compact) 32f else 36f
                } else target
                R.id.pocLastPtt -> if (PocThemeUi.isMinimal(view.context)) 16f else target
                R.id.actionTitle, R.id.dmActionItemTitle -> sizes.actionText
                R.id.chName, R.id.chNum, R.id.dmConvName, R.id.dmPeerName,
                R.id.saName, R.id.sheetName -> sizes.nameText
                R.id.saCode, R.id.saLocation, R.id.saLatency,
                R.id.saVersion, R.id.saRoute, R.id.sheetCode,
                R.id.sheetLocation, R.id.sheetLatency, R.id.sheetVersion,
                R.id.sheetRoute -> sizes.detailText
                R.id.userCode, R.id.userLocation -> if (inUserRow) sizes.detailText else target
                // Scales the online count with the name size by 26/28; nameText 28 gives 26 sp,
                // and 21 gives 19.5 sp.
                R.id.chOnlineCount -> sizes.nameText * 26f / 28f
                R.id.tabUmum, R.id.tabRegional, R.id.channelSearch,
                R.id.inboxTabChats, R.id.inboxTabRequests, R.id.inboxTabBlocked -> sizes.statusText
                else -> if (PocLauncherUi.isMenuLabel(view)) sizes.actionText else target
            }
            // The size is only set when it differs by more than 0.1 sp. Rounding drift between px
            // and sp therefore does not cause a relayout on every pass.
            val current = view.textSize / view.resources.displayMetrics.scaledDensity
            if (abs(current - target) > 0.1f) view.setTextSize(TypedValue.COMPLEX_UNIT_SP, target)
        }
        // The channel logo is square and scales with the name size by 48/28; nameText 28 gives 48
        // dp, and 21 gives 36 dp.
        if (view.id == R.id.chLogo) {
            val sideDp = (sizes.nameText * 48f / 28f).roundToInt()
            val side = dp(view, sideDp)
            view.layoutParams?.let { params ->
                if (params.width != side || params.height != side) {
                    params.width = side
                    params.height = side
                    view.layoutParams = params
                }
            }
        }
        // Sets the touch minimum and replaces any fixed height below it with `WRAP_CONTENT`, so
        // the minimum can apply. The range starts at 1, so 0 (weighted) heights and the negative
        // `MATCH_PARENT`/`WRAP_CONTENT` constants are left alone.
        if (sizedAction(view)) {
            val minimum = actionHeight(view, sizes)
            if (view.minimumHeight != minimum) view.minimumHeight = minimum
            view.layoutParams?.let { params ->
                if (params.height in 1 until minimum) {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    view.layoutParams = params
                }
            }
        }
        // Children receive the same sizes object, so the policy is computed only once per tree.
        if (view is ViewGroup) for (i in 0 until view.childCount) prepare(view.getChildAt(i), sizes)
        if (view.id == R.id.userRow) {
            val frame = view.findViewById<View>(R.id.avatarImg)?.parent as? View
            frame?.layoutParams?.let { params ->
                val side = dp(view, (sizes.rowHeight - 8).coerceAtLeast(40))
                if (params.width != side || params.height != side) {
                    params.width = side
                    params.height = side
                    frame.layoutParams = params
                }
            }
        }
    }

    /**
     * Caps padding at 1 dp and margins at 2 dp, measured from the authored values. It then
     * recomputes width, height and minimum sizes. A view without layout params is skipped. Params
     * are reassigned only when a value changed, which avoids needless layout requests.
     */
    private fun resizeSpacing(view: View, sizes: PocLayoutPolicy) {
        val params = view.layoutParams ?: return
        // The first visit records the authored spacing. Later visits reuse it, so values that were
        // already clamped are never taken as authored.
        val baseline = view.getTag(ORIGINAL_SPACING) as? Spacing ?: Spacing(
            padding = intArrayOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom),
            margins = (params as? ViewGroup.MarginLayoutParams)?.let {
                intArrayOf(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin)
            },
            width = params.width,
            height = params.height,
            minWidth = view.minimumWidth,
            minHeight = view.minimumHeight
        ).also { view.setTag(ORIGINAL_SPACING, it) }

        val allowedPadding = dp(view, 1)
        // Each side is capped at 1 dp; smaller authored padding, including 0, is kept as it is.
        val padding = baseline.padding.map { it.coerceAtMost(allowedPadding) }
        if (view.paddingLeft != padding[0] || view.paddingTop != padding[1] ||
            view.paddingRight != padding[2] || view.paddingBottom != padding[3]
        ) {
            view.setPadding(padding[0], padding[1], padding[2], padding[3])
        }

        var changed = false
        baseline.margins?.let { authored ->
            (params as? ViewGroup.MarginLayoutParams)?.let { margins ->
                val maximum = dp(view, 2)
                // Each margin is capped at 2 dp; negative authored margins stay unchanged.
                val next = authored.map { it.coerceAtMost(maximum) }
                if (margins.leftMargin != next[0] || margins.topMargin != next[1] ||
                    margins.rightMargin != next[2] || margins.bottomMargin != next[3]
                ) {
                    margins.setMargins(next[0], next[1], next[2], next[3])
                    changed = true
                }
            }
        }

        val iconAction = view is ImageButton || (view is ImageView && view.isClickable)
        // A FrameLayout that holds at least one ImageView child.
        val avatarFrame = view is FrameLayout &&
            (0 until view.childCount).any { view.getChildAt(it) is ImageView }
        // In compact windows, text views and clickable groups authored at 32 dp or taller switch
        // to `WRAP_CONTENT` height so they shrink to their content. All other dimensions go
        // through `resizeSpacingDimension`.
        var width = resizeSpacingDimension(view, sizes, avatarFrame, iconAction, baseline.width)
        var height = if (sizes.compact &&
            (view is TextView || (view is ViewGroup && view.hasOnClickListeners())) &&
            baseline.height >= dp(view, 32)
        ) {
            ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            resizeSpacingDimension(view, sizes, avatarFrame, iconAction, baseline.height)
        }
        // A fixed height below the touch minimum becomes `WRAP_CONTENT`, so the minimumHeight set
        // in `prepare` can take effect.
        if (sizedAction(view) && height in 1 until actionHeight(view, sizes)) {
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }

        // In the minimal theme the PTT button gets an exact policy height instead of its authored
        // one.
        if (view.id == R.id.btnPTT) {
            if (PocThemeUi.isMinimal(view.context)) {
                height = dp(view, sizes.pttHeight)
            }
        }

        if (params.width != width || params.height != height) {
            params.width = width
            params.height = height
            changed = true
        }
        if (changed) view.layoutParams = params

        // On compact windows the authored minimum sizes are capped at one row height.
        val minWidth = if (sizes.compact) baseline.minWidth.coerceAtMost(dp(view, sizes.rowHeight)) else baseline.minWidth
        val minHeight = if (sizes.compact) baseline.minHeight.coerceAtMost(dp(view, sizes.rowHeight)) else baseline.minHeight
        if (view.minimumWidth != minWidth) view.minimumWidth = minWidth
        // A touch target's minimum height is left to `prepare`, which sets it from `actionHeight`
        // right after this call.
        if (!sizedAction(view) && view.minimumHeight != minHeight) view.minimumHeight = minHeight
    }

    /**
     * Returns the new px size for one dimension. Non-positive values (`MATCH_PARENT`,
     * `WRAP_CONTENT`, 0 for weights) pass through unchanged. Checks run in order: sheet avatar
     * frames get a fixed 64 or 104 dp, and their avatars keep the authored size. The logo follows
     * name text, a userRow avatar frame follows row height, and icon actions get their touch
     * height, at least 40 dp. Everything else changes only in compact windows.
     */
    private fun resizeSpacingDimension(
        view: View,
        sizes: PocLayoutPolicy,
        avatarFrame: Boolean,
        iconAction: Boolean,
        value: Int
    ): Int {
        if (value <= 0) return value
        if (view.id == R.id.saAvatarFrame || view.id == R.id.sheetAvatarFrame) {
            return dp(view, if (sizes.compact) 64 else 104)
        }
        if (view.id == R.id.saAvatar || view.id == R.id.sheetAvatar) return value
        if (view.id == R.id.chLogo) return dp(view, (sizes.nameText * 48f / 28f).roundToInt())
        if (avatarFrame && (view as? View)?.parent?.let { (it as? View)?.id == R.id.userRow } == true) {
            return dp(view, (sizes.rowHeight - 8).coerceAtLeast(40))
        }
        if (iconAction) return actionHeight(view, sizes).coerceAtLeast(dp(view, 40))
        if (!sizes.compact) return value
        // In compact windows, images and avatar frames authored between 36 and 120 dp scale with
        // row height against a 48 dp base, with a floor of 28 dp. Example at density 2: 96 px with
        // rowHeight 40 gives 80 px, which is 40 dp.
        if ((view is ImageView || avatarFrame) && value <= dp(view, 120) && dp(view, 36) <= value) {
            return (sizes.rowHeight * value / 48f).roundToInt().coerceAtLeast(dp(view, 28))
        }
        return value
    }

    /**
     * Resizes the radio home now and again whenever the root's size changes.
     */
    fun attachRadio(root: View) {
        // The listener reacts only to a change in width or height, so a layout pass that keeps the
        // root's size does not run the resize again.
        root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) resizeRadio(root)
        }
        // The first run is deferred with `post`, so `policy` can use the root's laid-out size once
        // it has one; until then `policy` falls back to the configuration.
        root.post { resizeRadio(root) }
    }

    /**
     * Lays out the radio home; the minimal theme is handed off entirely. A root at most 300 dp
     * wide uses the narrow composition: a horizontal status row whose display panel fills the
     * width left beside the avatar. Each reparenting step checks the current parent first, so
     * reruns on resize move nothing twice. `PocThemeUi.home` runs after all sizing.
     */
    fun resizeRadio(root: View) {
        val sizes = policy(root)
        if (PocThemeUi.isMinimal(root.context)) {
            resizeMinimalRadio(root, sizes)
            return
        }
        // A root that is not yet laid out (width 0) never counts as narrow. Examples: 720 px at
        // density 2.4 is exactly 300 dp and counts as narrow; 1080 px at 2.625 is about 411 dp and
        // does not.
        val pocComposition = root.width > 0 && root.width / root.resources.displayMetrics.density <= 300f
        val compactRadio = PocSystemBars.isCompactRadio(root.context)
        (root.findViewById<View>(R.id.pocHomeContent) as? LinearLayout)?.gravity = if (compactRadio) Gravity.TOP else Gravity.CENTER_VERTICAL

        // Hide the proportional spacers so they reserve no height.
        listOf(R.id.pocHomeIdentitySpacer, R.id.pocHomeMenuSpacer).forEach {
            root.findViewById<View>(it)?.visibility = View.GONE
        }

        // Sets a fixed height in dp and clears the minimum height, so an authored minimum cannot
        // stretch the view past it. Reassigning the params to themselves requests a new layout
        // after the field is changed.
        fun h(id: Int, value: Int) {
            val v = root.findViewById<View>(id) ?: return
            val px = dp(root, value)
            if (v.layoutParams.height != px) {
                v.layoutParams.height = px
                v.layoutParams = v.layoutParams
            }
            v.minimumHeight = 0
        }

        // Sets a text view to an exact sp size, turning auto-sizing off first so it cannot
        // override the size. Font padding is kept only on `deviceId`, which also gets no side
        // padding. Every view except the user name, device id and channel label is truncated with
        // an ellipsis.
        fun t(id: Int, value: Float) {
            val v = root.findViewById<TextView>(id) ?: return
            TextViewCompat.setAutoSizeTextTypeWithDefaults(v, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, value)
            v.includeFontPadding = id == R.id.deviceId
            val padX = if (id == R.id.deviceId) 0 else dp(v, 1)
            v.setPadding(padX, 0, padX, 0)
            if (id !in setOf(R.id.userName, R.id.deviceId, R.id.channelLabel)) {
                v.ellipsize = TextUtils.TruncateAt.END
            }
        }

        // In the narrow composition the status row and the avatar are a fixed 102 dp; otherwise
        // they use the policy's header height.
        h(R.id.pocTopStatus, if (pocComposition) 102 else sizes.headerHeight)
        h(R.id.pocLastPtt, sizes.lastHeight)
        h(R.id.btnPTT, sizes.pttHeight)
        root.findViewById<View>(R.id.speakerPanel)?.minimumHeight = dp(root, if (sizes.compact) 44 else 64)
        root.findViewById<View>(R.id.pocLastPtt)?.visibility = View.VISIBLE

        // A header of 45 dp or less counts as short and gets the smallest meter, icon and text
        // sizes below.
        val shortHeader = sizes.headerHeight <= 45
        h(R.id.vuMeterPanel, if (shortHeader) 6 else if (sizes.compact) 10 else 16)
        h(R.id.vuMeter, if (shortHeader) 4 else if (sizes.compact) 6 else 10)
        root.findViewById<View>(R.id.volumeIcon)?.visibility = View.GONE
        root.findViewById<View>(R.id.vuMeter)?.let { bar ->
            bar.setPadding(0, 0, 0, 0)
            (bar.layoutParams as? LinearLayout.LayoutParams)?.let {
                it.width = ViewGroup.LayoutParams.MATCH_PARENT
                it.weight = 0f
                it.setMargins(0, 0, 0, 0)
                bar.layoutParams = it
            }
        }
        root.findViewById<View>(R.id.avatarFrame)?.let { avatar ->
            avatar.layoutParams?.let {
                val side = dp(root, if (pocComposition) 102 else sizes.headerHeight)
                it.width = side
                it.height = side
                avatar.layoutParams = it
            }
            avatar.setPadding(0, 0, 0, 0)
        }

        val vuPanel = root.findViewById<View>(R.id.vuMeterPanel)
        val display = root.findViewById<ViewGroup>(R.id.displayPanel)
        val displayContent = root.findViewById<LinearLayout>(R.id.displayScreen)
        val header = root.findViewById<ViewGroup>(R.id.headerLayout)
        val speaker = root.findViewById<View>(R.id.speakerPanel)
        val userName = root.findViewById<TextView>(R.id.userName)
        val deviceId = root.findViewById<TextView>(R.id.deviceId)
        deviceId?.apply {
            gravity = Gravity.CENTER
            textAlignment = View.TEXT_ALIGNMENT_GRAVITY
            setPadding(0, 0, 0, 0)
            includeFontPadding = true
        }
        val channelLabel = root.findViewById<TextView>(R.id.channelLabel)
        listOfNotNull(userName, channelLabel).forEach {
            it.gravity = Gravity.CENTER
            it.textAlignment = View.TEXT_ALIGNMENT_GRAVITY
        }

        if (pocComposition) {
            root.findViewById<LinearLayout>(R.id.pocTopStatus)?.orientation = LinearLayout.HORIZONTAL
            root.findViewById<LinearLayout>(R.id.pocTopStatus)?.gravity = Gravity.CENTER_VERTICAL
            // Width 0 with weight 1 lets the display panel take all the horizontal space the
            // avatar leaves.
            display?.let { panel ->
                panel.layoutParams?.let { params ->
                    params.width = 0
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT
                    (params as? LinearLayout.LayoutParams)?.weight = 1f
                    panel.layoutParams = params
                }
            }
            displayContent?.orientation = LinearLayout.VERTICAL
            // Moves the user name to index 0 of the header when it lives elsewhere; on a rerun it
            // is already there and nothing happens.
            userName?.let { name ->
                (name.parent as? ViewGroup)?.let { parent ->
                    if (header != null && parent != header) {
                        parent.removeView(name)
                        header.addView(name, 0)
                    }
                }
            }
            deviceId?.let { device ->
                (device.parent as? ViewGroup)?.let { parent ->
                    if (displayContent != null && parent != displayContent) {
                        parent.removeView(device)
                        // The device id fills the display content's remaining height (height 0,
                        // weight 1) and is inserted right after `pocHeaderMeta`. Example: with
                        // children [a, meta, b] it goes to index 2. Without a meta view it goes to
                        // index 1, capped at the child count.
                        device.layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            0,
                            1f
                        )
                        val meta = (0 until displayContent.childCount)
                            .firstOrNull { displayContent.getChildAt(it)?.id == R.id.pocHeaderMeta }
                            ?: 0
                        displayContent.addView(device, (meta + 1).coerceAtMost(displayContent.childCount))
                    }
                }
            }
            channelLabel?.let { label ->
                (label.parent as? ViewGroup)?.let { parent ->
                    if (header != null && parent != header) {
                        parent.removeView(label)
                        label.layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        // The channel label goes right after the user name. If the name is not in
                        // the header, the fallback index 0 places the label at index 1.
                        val nameIndex = userName?.let { header.indexOfChild(it).takeIf { index -> index >= 0 } } ?: 0
                        header.addView(label, (nameIndex + 1).coerceAtMost(header.childCount))
                    }
                }
                label.visibility = View.VISIBLE
                label.gravity = Gravity.CENTER
            }
            listOfNotNull(deviceId).forEach { it.visibility = View.VISIBLE }
            root.findViewById<View>(R.id.pocMenuScroll)?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            root.findViewById<View>(R.id.pocLastPtt)?.visibility = View.VISIBLE
        } else {
            channelLabel?.gravity = Gravity.CENTER
            root.findViewById<View>(R.id.deviceId)?.let { device ->
                (device.parent as? ViewGroup)?.let { parent ->
                    if (displayContent != null && parent != displayContent) {
                        parent.removeView(device)
                        device.layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            0,
                            1f
                        )
                        val meta = (0 until displayContent.childCount)
                            .firstOrNull { displayContent.getChildAt(it)?.id == R.id.pocHeaderMeta }
                            ?: 0
                        displayContent.addView(device, (meta + 1).coerceAtMost(displayContent.childCount))
                    }
                }
            }
            root.findViewById<View>(R.id.channelLabel)?.let { label ->
                (label.parent as? ViewGroup)?.let { parent ->
                    if (header != null && parent != header) {
                        parent.removeView(label)
                        label.layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        // Here a missing name falls back to -1, so the label is inserted at index
                        // 0 of the header.
                        val nameIndex = userName?.let { header.indexOfChild(it).takeIf { index -> index >= 0 } } ?: -1
                        header.addView(label, (nameIndex + 1).coerceAtLeast(0).coerceAtMost(header.childCount))
                    }
                }
            }
            root.findViewById<View>(R.id.deviceId)?.visibility = View.VISIBLE
            root.findViewById<View>(R.id.channelLabel)?.visibility = View.VISIBLE
            speaker?.visibility = View.VISIBLE
            header?.visibility = View.VISIBLE
            root.findViewById<View>(R.id.pocMenuScroll)?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        }

        // A compact radio pins the status shell in the sticky header; otherwise
        // the shell goes back to the top of the home content.
        val stickyHeader = root.findViewById<ViewGroup>(R.id.pocStickyHeader)
        val homeContent = root.findViewById<ViewGroup>(R.id.pocHomeContent)
        if (stickyHeader != null && homeContent != null) {
            val targetParent = if (compactRadio) stickyHeader else homeContent
            val topStatusView = root.findViewById<View>(R.id.pocTopStatus)
            // The status view is detached from its old parent before being added, because
            // `addView` throws for a view that already has a parent. Index 0 makes it the first
            // child.
            if (topStatusView != null && topStatusView.parent != targetParent) {
                (topStatusView.parent as? ViewGroup)?.removeView(topStatusView)
                targetParent.addView(topStatusView, 0)
            }
            stickyHeader.visibility = if (compactRadio) View.VISIBLE else View.GONE
        }

        // Place the VU panel right after the top status, full width, without weight or margins.
        root.findViewById<View>(R.id.pocTopStatus)?.let { status ->
            val parent = status.parent as? ViewGroup
            if (parent != null && vuPanel != null) {
                // The VU panel is moved only when it is not directly after the status view. The
                // index is read again after removal, because removing the panel from the same
                // parent ahead of the status view shifts the status view's index.
                if (vuPanel.parent != parent || parent.indexOfChild(vuPanel) != parent.indexOfChild(status) + 1) {
                    (vuPanel.parent as? ViewGroup)?.removeView(vuPanel)
                    parent.addView(vuPanel, parent.indexOfChild(status) + 1)
                }
                vuPanel.setPadding(0, 0, 0, 0)
                (vuPanel.layoutParams as? LinearLayout.LayoutParams)?.let {
                    it.width = ViewGroup.LayoutParams.MATCH_PARENT
                    it.weight = 0f
                    it.setMargins(0, 0, 0, 0)
                    vuPanel.layoutParams = it
                }
            }
        }
        root.findViewById<View>(R.id.pocTopStatus)?.setPadding(0, 0, 0, 0)
        root.findViewById<View>(R.id.displayPanel)?.let { panel ->
            (panel.layoutParams as? ViewGroup.MarginLayoutParams)?.let { margins ->
                margins.marginStart = 0
                panel.layoutParams = margins
            }
        }
        // The status texts first get the policy size; in the narrow composition some are then
        // overridden with fixed sizes, so this order matters.
        listOf(R.id.pingText, R.id.userCount, R.id.channelNumber).forEach {
            t(it, sizes.statusText)
        }
        if (pocComposition) {
            t(R.id.channelNumber, 22f)
            t(R.id.pingText, 18f)
            t(R.id.userCount, 20f)
            t(R.id.pocChannelCaption, 9f)
            t(R.id.pocLatencyCaption, 8f)
            t(R.id.pocUserCaption, 9f)
        }
        // Outside narrow composition the caption is 70% of the status size; 14 sp gives 9.8 sp.
        if (!pocComposition) t(R.id.pocChannelCaption, if (shortHeader) 8f else sizes.statusText * 0.7f)
        t(R.id.pocBatteryPercent, if (pocComposition) 16f else sizes.statusText)
        t(R.id.pocHeaderId, if (pocComposition) 16f else sizes.statusText)
        // A marquee only scrolls while its view is selected, hence `isSelected`.
        root.findViewById<TextView>(R.id.pocHeaderId)?.apply {
            ellipsize = TextUtils.TruncateAt.MARQUEE
            isSelected = true
        }
        t(R.id.pocOnlineCaption, sizes.statusText * 0.7f)
        root.findViewById<View>(R.id.pocOnlineCaption)?.visibility =
            if (sizes.compact) View.GONE else View.VISIBLE
        listOf(R.id.channelNumber).forEach {
            root.findViewById<TextView>(it)?.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        }
        root.findViewById<View>(R.id.btnMessages)?.visibility = View.GONE
        listOf(R.id.usersIcon, R.id.volumeIcon).forEach {
            root.findViewById<View>(it)?.let { icon ->
                icon.layoutParams?.let { params ->
                    val side = dp(root, if (shortHeader) 7 else if (sizes.compact) 10 else 14)
                    params.width = side
                    params.height = side
                    icon.layoutParams = params
                }
            }
        }
        val panelPadH = if (pocComposition) 1 else 1
        val panelPadV = if (pocComposition) 1 else 1
        root.findViewById<View>(R.id.speakerPanel)?.setPadding(
            dp(root, panelPadH), dp(root, panelPadV),
            dp(root, panelPadH), dp(root, panelPadV)
        )
        root.findViewById<View>(R.id.speakerPanel)?.let { panel ->
            (panel.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                // Margins are set to 1 dp and, in the narrow composition, reset to 0 before the
                // params are assigned, so only one layout request is made.
                it.setMargins(dp(root, 1), dp(root, 1), dp(root, 1), dp(root, 1))
                if (pocComposition) it.setMargins(0, 0, 0, 0)
                panel.layoutParams = it
            }
            if (pocComposition) panel.setPadding(0, 0, 0, 0)
        }
        // Drop the vertical margins of the channel label and the device id.
        root.findViewById<View>(R.id.channelLabel)?.let { label ->
            (label.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.topMargin = 0
                it.bottomMargin = 0
                label.layoutParams = it
            }
        }
        root.findViewById<View>(R.id.deviceId)?.let { device ->
            (device.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.topMargin = 0
                it.bottomMargin = 0
                device.layoutParams = it
            }
        }
        // Channel label size: 18 sp narrow, 11 sp with a short header, 14 sp compact, otherwise
        // 95% of detail text with a floor of 16. For example, detailText 15 gives 14.25, raised to
        // 16 sp.
        t(
            R.id.channelLabel,
            if (pocComposition) 18f
            else if (shortHeader) 11f else if (sizes.compact) 14f else (sizes.detailText * 0.95f).coerceAtLeast(16f)
        )
        root.findViewById<TextView>(R.id.channelLabel)?.apply { isSelected = true }
        // The wide case takes 58% of title text within 20..26; titleText 40 gives 23.2 sp.
        t(R.id.userName,
            if (pocComposition) 22f
            else if (shortHeader) 15f else if (sizes.compact) 18f else (sizes.titleText * 0.58f).coerceIn(20f, 26f)
        )
        // The wide case takes 55% of name text within 15..18; nameText 28 gives 15.4 sp.
        t(R.id.deviceId,
            if (pocComposition) 20f
            else if (shortHeader) 12f else if (sizes.compact) 14f else (sizes.nameText * 0.55f).coerceIn(15f, 18f)
        )
        t(R.id.channelDesc, sizes.detailText)
        root.findViewById<View>(R.id.channelDesc)?.visibility = View.GONE
        t(R.id.pocLastPtt, sizes.detailText)
        root.findViewById<View>(R.id.pocLastPtt)?.setPadding(dp(root, 1), 0, dp(root, 1), 0)
        t(R.id.btnPTT, sizes.actionText)
        // Each menu button gets action-sized text, a fixed height of one row and 1 dp side
        // padding.
        listOf(R.id.btnChannelList, R.id.pocUsers, R.id.pocInbox, R.id.pocFriendRequests, R.id.btnSettings)
            .forEach {
                t(it, sizes.actionText)
                h(it, sizes.rowHeight)
                root.findViewById<View>(it)?.setPadding(dp(root, 1), 0, dp(root, 1), 0)
            }
        root.findViewById<ImageView>(R.id.avatarImage)?.clipToOutline = false
        PocThemeUi.home(root)
    }

    /**
     * Minimal theme path. It sets only content gravity, hides the spacers, places the status shell
     * and shows the last-PTT view. All sizing is left to `prepare` over the whole tree, which runs
     * after `PocThemeUi.home`.
     */
    private fun resizeMinimalRadio(root: View, sizes: PocLayoutPolicy) {
        val compactRadio = PocSystemBars.isCompactRadio(root.context)
        (root.findViewById<View>(R.id.pocHomeContent) as? LinearLayout)?.gravity =
            if (compactRadio) Gravity.TOP else Gravity.CENTER_VERTICAL
        listOf(R.id.pocHomeIdentitySpacer, R.id.pocHomeMenuSpacer).forEach {
            root.findViewById<View>(it)?.visibility = View.GONE
        }

        val stickyHeader = root.findViewById<ViewGroup>(R.id.pocStickyHeader)
        val homeContent = root.findViewById<ViewGroup>(R.id.pocHomeContent)
        if (stickyHeader != null && homeContent != null) {
            val targetParent = if (compactRadio) stickyHeader else homeContent
            val statusView = root.findViewById<View>(R.id.pocTopStatus)
            if (statusView != null && statusView.parent != targetParent) {
                (statusView.parent as? ViewGroup)?.removeView(statusView)
                targetParent.addView(statusView, 0)
            }
            stickyHeader.visibility = if (compactRadio) View.VISIBLE else View.GONE
        }
        root.findViewById<View>(R.id.pocLastPtt)?.visibility = View.VISIBLE

        PocThemeUi.home(root)
        // `prepare` skips `pocTopStatus` and everything inside it, so the status shell keeps its
        // own sizes in this theme.
        prepare(root, sizes)
    }
}
