/*
 * Keeps a theme choice, either "minimal" or "landefen", in the "poc_theme" preferences and, when
 * minimal is chosen, reshapes an already built view tree in place. choose shows a picker whose
 * rows save the id and recreate the activity, so the rebuilt screens read the new value. prepare
 * walks the tree, turning clickable images into text-drawn controls and hiding the other icons.
 * home runs prepare and then moves and restyles the status header. Both return at once unless
 * minimal is stored, and each step checks the current state first, so a repeat call on the same
 * tree adds no second label and moves nothing again.
 */
package id.landefen.free

import android.app.Dialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

object PocThemeUi {
    /**
     * Tag key that marks an icon-only container which has already received its text label, so a
     * later walk does not add another.
     */
    private const val CONTROL_LABEL = 0x504F4330
    /**
     * Only a stored "minimal" yields minimal, and an unset value defaults to it. Any other stored
     * value, including an unknown one, maps to "landefen".
     */
    fun selected(context: Context) = if (context.getSharedPreferences("poc_theme",0).getString("selected","minimal") == "minimal") "minimal" else "landefen"
    /**
     * True on first run too, since selected falls back to minimal when nothing is stored.
     */
    fun isMinimal(context: Context) = selected(context)=="minimal"

    fun choose(activity: AppCompatActivity) {
        val dialog = Dialog(activity)
        val panel = LinearLayout(activity).apply { orientation=LinearLayout.VERTICAL; setPadding(8,8,8,8) }
        panel.addView(TextView(activity).apply { text="TEMA"; textSize=20f; setTextColor(0xffffffff.toInt()) })
        listOf("landefen" to "Landefen","minimal" to "Minimalis").forEach { (id,name) ->
            panel.addView(TextView(activity).apply {
                // The mark is decided when each row is built, so it shows the value stored when
                // the dialog opened.
                text = name + if (selected(activity)==id) " (aktif)" else ""
                textSize = 20f; gravity=Gravity.CENTER; minimumHeight=(48*resources.displayMetrics.density).toInt()
                // The choice is saved before recreate(); apply() updates the in-memory preferences
                // at once, so the recreated activity's selected() already sees the new id.
                setOnClickListener { activity.getSharedPreferences("poc_theme",0).edit().putString("selected",id).apply(); dialog.dismiss(); activity.recreate() }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        dialog.setContentView(panel); dialog.show(); PocDialogUi.apply(dialog)
    }

    /**
     * Minimal only. The listed frames and the signal icon are hidden by id after the walk,
     * whatever the walk did with them; ids not in this tree are skipped.
     */
    fun prepare(root: View) {
        if (!isMinimal(root.context)) return
        visit(root)
        listOf(R.id.avatarFrame, R.id.saAvatarFrame, R.id.sheetAvatarFrame, R.id.signalIcon).forEach { root.findViewById<View>(it)?.visibility=View.GONE }
    }

    private fun visit(view: View) {
        // A gone view is skipped along with its whole subtree.
        if (view.visibility==View.GONE) return
        // Direct-message rows and everything inside them keep their look.
        if (view.id==R.id.dmRowMine || view.id==R.id.dmRowPeer) return
        if (view is ImageView) {
            // Avatar image ids are left out here, so even when clickable they fall to the hiding
            // branch below.
            if (view.isClickable && view.id !in setOf(R.id.avatarImage,R.id.avatarImg,R.id.saAvatar,R.id.sheetAvatar)) {
                // Clickable icons are redrawn as a text label.
                val label = view.contentDescription?.toString()?.takeIf { !it.isBlank() } ?: "Buka"
                // The drawable is replaced only if it is not already a TextControl with this
                // label, so walking again keeps the current one. A null or blank description gives
                // "Buka".
                if ((view.drawable as? TextControl)?.label != label) view.setImageDrawable(TextControl(label))
            } else {
                // Other icons are hidden; a container of only icons becomes a text button or disappears.
                view.visibility = View.GONE
                val parent = view.parent as? ViewGroup
                // The just-hidden view counts too. Example: a frame holding one plain ImageView
                // gets a "Kembali"-style label if it has a click listener, otherwise the frame is
                // hidden. Any non-image child leaves the parent alone.
                if (parent != null && parent.childCount > 0 && (0 until parent.childCount).all { parent.getChildAt(it) is ImageView }) {
                    if (parent.hasOnClickListeners()) {
                        // Once the label is added the parent no longer holds only images; the tag
                        // also stops repeat labels if its children change.
                        if (parent.getTag(CONTROL_LABEL) != true) {
                            parent.setTag(CONTROL_LABEL, true)
                            val label = view.contentDescription?.toString()?.takeIf { !it.isBlank() } ?: "Kembali"
                            parent.addView(TextView(view.context).apply { text=label; gravity=Gravity.CENTER; setTextColor(PocLauncherUi.textColors); textSize=12f }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                        }
                    } else parent.visibility=View.GONE
                }
            }
        }
        // Depth-first: children are visited after the view's own handling, so a child hidden above
        // is skipped by the check at the top.
        if (view is ViewGroup) (0 until view.childCount).forEach { visit(view.getChildAt(it)) }
    }

    fun home(root: View) {
        if (!isMinimal(root.context)) return
        prepare(root)
        // If either header view is missing, the rest of the header rework is skipped, though
        // prepare has already run.
        val top = root.findViewById<LinearLayout>(R.id.pocTopStatus) ?: return
        val metaRow = root.findViewById<LinearLayout>(R.id.pocHeaderMeta) ?: return
        // Moves the meta row to the end of the top status bar, only when it sits elsewhere.
        if (metaRow.parent != top) {
            (metaRow.parent as? ViewGroup)?.removeView(metaRow)
            top.addView(metaRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        if (top.orientation != LinearLayout.VERTICAL) top.orientation = LinearLayout.VERTICAL
        val topParams = top.layoutParams
        if (topParams != null && topParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            topParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            top.layoutParams = topParams
        }
        root.findViewById<View>(R.id.displayPanel)?.visibility = View.GONE
        listOf(R.id.vuMeterPanel, R.id.pocHeaderId, R.id.channelDesc).forEach { root.findViewById<View>(it)?.visibility = View.GONE }
        listOf(R.id.pocChannelGroup, R.id.userGroup, R.id.pocLatencyGroup).forEach { id ->
            root.findViewById<View>(id)?.let { v ->
                v.visibility = View.VISIBLE
                // The unchecked cast requires each of these groups to sit in a LinearLayout. Width
                // 0 with weight 1 shares the row equally among them.
                val lp = v.layoutParams as LinearLayout.LayoutParams
                if (lp.width != 0 || lp.height != ViewGroup.LayoutParams.WRAP_CONTENT || lp.weight != 1f) {
                    lp.width = 0; lp.height = ViewGroup.LayoutParams.WRAP_CONTENT; lp.weight = 1f; v.layoutParams = lp
                }
            }
        }
        listOf(R.id.userCount, R.id.channelNumber).forEach { id ->
            root.findViewById<TextView>(id)?.apply { textSize=22f; setTextColor(0xffffffff.toInt()) }
        }
        root.findViewById<TextView>(R.id.pocBatteryPercent)?.let { battery ->
            if (battery.parent != metaRow) {
                (battery.parent as? ViewGroup)?.removeView(battery)
                // Battery text joins the meta row with weight 1, taking an equal share of the
                // width.
                metaRow.addView(battery, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
        }
        // Status values: bold and centred.
        listOf(R.id.channelNumber,R.id.userCount,R.id.pingText,R.id.pocBatteryPercent).forEach {
            root.findViewById<TextView>(it)?.apply {
                typeface = Typeface.DEFAULT_BOLD; textSize = 22f; includeFontPadding=false; gravity=Gravity.CENTER
            }
        }
        val hl = root.findViewById<LinearLayout>(R.id.headerLayout)
        val ch = root.findViewById<TextView>(R.id.channelLabel)
        // Puts the channel label first in the header layout unless it is already at index 0 there.
        if (hl!=null && ch!=null && (ch.parent!=hl || hl.indexOfChild(ch)!=0)) {
            (ch.parent as? ViewGroup)?.removeView(ch)
            hl.addView(ch,0,LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        listOf(R.id.channelLabel, R.id.userName).forEach { id ->
            root.findViewById<TextView>(id)?.apply {
                // Compact policy gives label 32 and name 28; otherwise label 36 and name 38.
                textSize = if (PocResponsiveUi.policy(root).compact) {
                    if (id == R.id.channelLabel) 32f else 28f
                } else if (id == R.id.channelLabel) {
                    36f
                } else {
                    38f
                }
                gravity = Gravity.CENTER
                setTextColor(0xffffffff.toInt())
            }
        }
        // Last PTT line: single line, wrap content height, centred.
        root.findViewById<TextView>(R.id.pocLastPtt)?.apply {
            // Forced onto a single line only when it is not already limited to one line.
            if (maxLines != 1) setSingleLine(true)
            val params = layoutParams
            if (params != null && params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                layoutParams = params
            }
            gravity = Gravity.CENTER; textSize = 16f
        }
    }

    // Draws a centred text label in place of an image control's icon; black when focused, white otherwise.
    private class TextControl(val label: String) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun draw(canvas: Canvas) {
            // State is read on each draw; onStateChange invalidates, so a focus change repaints
            // the colour.
            paint.color = if (state.contains(android.R.attr.state_focused)) 0xff000000.toInt() else 0xffffffff.toInt()
            paint.textAlign = Paint.Align.CENTER
            // Text starts at 40% of the height, at least 8 px. Example: 100×40 bounds give 16; if
            // the label then measures 120, it is scaled by 100/120 to about 13.3 so it fits.
            paint.textSize = (bounds.height() * .40f).coerceAtLeast(8f)
            if (paint.measureText(label) > bounds.width()) paint.textSize *= bounds.width() / paint.measureText(label)
            // Ascent is negative, so subtracting the mean of ascent and descent centres the glyph
            // box on the bounds' middle.
            val centreY = bounds.exactCenterY() - (paint.ascent() + paint.descent()) / 2f
            canvas.drawText(label, bounds.exactCenterX(), centreY, paint)
        }
        /**
         * Must return true, or the drawable does not receive state changes and the focus colour
         * never updates.
         */
        override fun isStateful() = true
        override fun onStateChange(state: IntArray): Boolean { invalidateSelf(); return true }
        override fun setAlpha(alpha: Int) { paint.alpha = alpha }
        override fun setColorFilter(filter: ColorFilter?) { paint.colorFilter = filter }
        @Deprecated("Deprecated in Android")
        override fun getOpacity() = -3
    }
}
