/*
 * Draws a horizontal ProgressBar as a row of segments in place of the platform drawing, since
 * onDraw never calls super. On each draw it picks a segment count from the inner width. It paints
 * every segment in the quiet color, then overpaints the part up to the progress position in a
 * color chosen by segment index.
 */
package id.landefen.free

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.ProgressBar
import kotlin.math.min

/**
 * Progress bar drawn as discrete segments: green, then amber from 72% and
 * red from 90% of the segments.
 */
class PocLevelMeter @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {

    private val segmentPaint = Paint()
    private val quietColor = Color.rgb(0x2B, 0x39, 0x44)
    private val green = Color.rgb(0x34, 0xD3, 0x99)
    private val amber = Color.rgb(0xFB, 0xBF, 0x24)
    private val red = Color.rgb(0xF8, 0x71, 0x71)

    override fun onDraw(canvas: Canvas) {
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val width = (width - paddingLeft - paddingRight).toFloat()
        val height = (height - paddingTop - paddingBottom).toFloat()
        // With padding wider or taller than the view there is no area, so nothing is drawn.
        if (width <= 0f || height <= 0f) return

        val density = resources.displayMetrics.density
        // Roughly one segment per 7dp. Example: 400px at density 2 gives 400/14 = 28 segments.
        val count = (width / (7f * density)).toInt().coerceIn(12, 40)
        val stride = width / count
        // With 28 segments on 400px, stride is about 14.3px and the gap is min(3.4, 4) = 3.4px.
        val gap = min(stride * 0.24f, 2f * density)
        // Pixel offset of the fill from the left padding. max is raised to 1 to avoid dividing by
        // zero. Progress 50 of 100 on 400px gives 200.
        val active = width * (progress.toFloat() / max.coerceAtLeast(1)).coerceIn(0f, 1f)

        repeat(count) { segment ->
            val segmentLeft = segment * stride
            val segmentRight = segmentLeft + stride - gap
            segmentPaint.color = quietColor
            canvas.drawRect(
                left + segmentLeft,
                top,
                left + segmentRight,
                top + height,
                segmentPaint
            )

            if (active > segmentLeft) {
                segmentPaint.color = when {
                    // Color follows segment position, not progress. With 28 segments, index 26 and
                    // up is red and 21 to 25 is amber.
                    segment >= count * 0.90f -> red
                    segment >= count * 0.72f -> amber
                    else -> green
                }
                canvas.drawRect(
                    left + segmentLeft,
                    top,
                    left + min(segmentRight, active),
                    top + height,
                    segmentPaint
                )
            }
        }
    }
}
