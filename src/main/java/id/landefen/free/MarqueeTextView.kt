package id.landefen.free

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.text.Layout
import android.util.AttributeSet
import android.view.Gravity
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatTextView

/**
 * TextView satu baris yang, saat `isSelected` true dan teksnya lebih lebar dari
 * area tampil, menggulir teksnya terus-menerus dengan jeda antar siklus. Selain
 * itu view berperilaku seperti TextView biasa.
 */
class MarqueeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /** Kecepatan gulir, dalam dp per detik. */
    var marqueeDpPerSec = 12f
    /** Jeda sebelum teks mulai bergeser, dan antar siklus. */
    var marqueePauseMs = 1000L

    private var animator: ValueAnimator? = null
    private var ticking = false
    private var offset = 0
    private var cycle = 0
    /**
     * Generation counter: pending posts and animator callbacks carry the value they started with
     * and stop once it changes.
     */
    private var gen = 0

    init {
        isSingleLine = true
        ellipsize = null // gambar-manual — tanpa '…'
    }

    /** Gravitasi awal view; dipulihkan saat berhenti bergeser. */
    private val baseGravity = gravity

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // Deferred so width and layout reflect the new state before measuring.
        if (selected) post { refresh() } else stopTicker()
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        if (isSelected) post { refresh() }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (isSelected) post { refresh() }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Runs directly; the cycle check stops repeated layouts from restarting the scroll.
        if (isSelected) refresh()
    }

    private fun contentWidth(): Int {
        // Lebar teks satu baris penuh, diukur langsung dengan paint.
        val t = text
        if (!t.isNullOrEmpty()) {
            val w = paint.measureText(t, 0, t.length)
            if (w > 0f) return Math.ceil(w.toDouble()).toInt()
        }
        // Cadangan: lebar baris pertama layout.
        val l = layout ?: return 0
        return Math.ceil(l.getLineWidth(0).toDouble()).toInt()
    }

    /**
     * Excludes compound drawables and padding, matching the clip in onDraw.
     */
    private fun avail() = width - compoundPaddingLeft - compoundPaddingRight

    private fun refresh() {
        val avail = avail()
        val cw = contentWidth()
        if (avail > 0 && cw > avail) {
            // Celah antar salinan teks: setengah lebar area, minimal 48dp.
            val minGap = (48f * resources.displayMetrics.density).toInt()
            // For example, avail 200 px at density 2 gives minGap 96 and gap 100; cw 500 then
            // makes cycle 600.
            val gap = (avail / 2).coerceAtLeast(minGap)
            val newCycle = cw + gap
            // refresh() bisa terpanggil berkali-kali (lewat post dan dari onLayout);
            // siklus yang sedang berjalan tidak diulang bila lebarnya sama.
            if (ticking && newCycle == cycle) return
            startTicker(newCycle)
        } else {
            stopTicker()
        }
    }

    private fun startTicker(newCycle: Int) {
        // cancel() fires onAnimationEnd while gen still holds the old value, so a cycle is posted.
        // The ++gen below makes it quit when it runs.
        animator?.cancel()
        applyTickGravity()
        ticking = true
        cycle = newCycle
        offset = 0
        invalidate()
        val myGen = ++gen
        scheduleCycle(myGen)
    }

    private fun scheduleCycle(myGen: Int) {
        postDelayed({
            if (myGen != gen || !isSelected) return@postDelayed
            val pxPerSec = marqueeDpPerSec * resources.displayMetrics.density
            // For example, a 600 px cycle at 24 px/s lasts 25000 ms; short cycles take at least
            // 1000 ms.
            val dur = (((cycle / pxPerSec) * 1000f).toLong()).coerceAtLeast(1000L)
            val anim = ValueAnimator.ofInt(0, cycle)
            anim.duration = dur
            anim.interpolator = LinearInterpolator()
            anim.addUpdateListener { offset = it.animatedValue as Int; invalidate() }
            anim.addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (myGen != gen || !isSelected) return
                    // The text returns to its start and holds there for marqueePauseMs before the
                    // next pass.
                    offset = 0; invalidate()
                    scheduleCycle(myGen)
                }
            })
            anim.start()
            animator = anim
        }, marqueePauseMs)
    }

    /** Saat bergeser, gravitasi horizontal dipindah ke awal (start) dengan
     *  gravitasi vertikal dasar tetap, agar teks digambar dari titik mulai yang tepat. */
    private var gravitySet = false
    private fun applyTickGravity() {
        val want = (baseGravity and Gravity.VERTICAL_GRAVITY_MASK) or Gravity.START or Gravity.CENTER_HORIZONTAL
        if (gravity != want) gravity = want
        gravitySet = true
    }
    /** Kembalikan gravitasi dasar bila sebelumnya diubah oleh applyTickGravity. */
    private fun restoreGravity() {
        if (gravitySet) { gravity = baseGravity; gravitySet = false }
    }

    private fun stopTicker() {
        // Invalidates any pending scheduleCycle post and any end listener from the running
        // animator.
        gen++
        ticking = false
        animator?.cancel(); animator = null
        offset = 0
        restoreGravity()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (ticking && cycle > 0) {
            val l = layout ?: run { super.onDraw(canvas); return }
            paint.color = currentTextColor
            val x = compoundPaddingLeft.toFloat()
            val vspace = height - compoundPaddingTop - compoundPaddingBottom
            val voff = compoundPaddingTop + when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.CENTER_VERTICAL -> (vspace - l.height) / 2
                Gravity.BOTTOM -> vspace - l.height
                else -> 0
            }
            canvas.save()
            canvas.clipRect(
                compoundPaddingLeft.toFloat(), 0f,
                (width - compoundPaddingRight).toFloat(), height.toFloat()
            )
            // At offset == cycle, the second copy sits exactly where the first began, so resetting
            // to 0 shows no jump.
            canvas.translate(x - offset, voff.toFloat())
            // Gambar dua kali: salinan kedua menyusul sejauh satu siklus.
            l.draw(canvas)
            // One cycle is the text width plus the gap, so the copies never overlap.
            canvas.translate(cycle.toFloat(), 0f)
            l.draw(canvas)
            canvas.restore()
        } else {
            super.onDraw(canvas)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopTicker()
    }
}
