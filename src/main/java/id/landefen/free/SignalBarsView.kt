/*
 * Draws five rounded bars of rising height. setSignal stores how many are lit, their colour and
 * whether the radio is on, then asks for a redraw, and onDraw derives every size from the current
 * width and height.
 */
package id.landefen.free

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** Five rising signal bars, the first [activeBars] drawn in the active colour. */
class SignalBarsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {
    private var activeBars = 0
    private var activeColor = Color.parseColor("#4E5460")
    private var radioOn = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    fun setSignal(active: Int, color: Int, on: Boolean) {
        // Values outside 0..5 are clamped, so −1 lights none and 9 lights all five.
        activeBars = active.coerceIn(0, 5)
        activeColor = color
        radioOn = on
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bars = 5
        val gap = width * 0.07f
        val barWidth = (width - gap * (bars - 1)) / bars
        // Keeps the given RGB but forces the alpha: 0xE6 for lit bars, and 0x26 for unlit bars
        // while on. When off, unlit bars use the fixed grey.
        val activeSolidColor = (activeColor and 0xffffff) or 0xe6000000.toInt()
        val inactiveColor = if (radioOn) (activeColor and 0xffffff) or 0x26000000 else Color.parseColor("#4E5460")
        for (i in 0 until bars) {
            // Heights run 33%, 46%, 59%, 72% and 85% of the view. At width 100 the gap is 7 and
            // each bar is (100 − 28) / 5 = 14.4 wide, with a radius of 7.2 that fully rounds the
            // ends.
            val fraction = 0.33f + (i * 0.13f)
            val barHeight = height * fraction
            val left = i * (barWidth + gap)
            paint.color = if (i < activeBars) activeSolidColor else inactiveColor
            rect.set(left, height - barHeight, left + barWidth, height.toFloat())
            val radius = barWidth / 2f
            canvas.drawRoundRect(rect, radius, radius, paint)
        }
    }
}
