/*
 * Draws its text moved up or down so the ink height of capital letters, measured from "TRANSMIT"
 * with the current paint, sits centred in the view, not placed by font metrics.
 */
package id.landefen.free

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class RadioStatusTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {
    private val capitalBounds = Rect()

    override fun onDraw(canvas: Canvas) {
        // Before layout or at zero height there is nothing to measure against, so drawing is left
        // unchanged.
        if (layout == null || height == 0) {
            super.onDraw(canvas)
            return
        }
        paint.getTextBounds("TRANSMIT", 0, 8, capitalBounds)
        // Baseline that centres the capitals: height 100 with bounds top −30 and bottom 0 gives
        // 65, so the capitals span 35 to 65 around 50. With the default baseline at 70 the canvas
        // shifts up by 5.
        val visualCentre = (height - capitalBounds.top - capitalBounds.bottom) / 2f
        val baselineOffset = visualCentre - baseline
        val checkpoint = canvas.save()
        canvas.translate(0f, baselineOffset)
        super.onDraw(canvas)
        canvas.restoreToCount(checkpoint)
    }
}
