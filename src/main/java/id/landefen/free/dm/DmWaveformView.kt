/*
 * Draws a row of rounded bars, sized from amplitude percentages or from a fixed repeating pattern
 * when there are no samples, and lets the user seek through it as a progress control. Touch, D-pad
 * keys and accessibility scroll actions all change progress. A touch drag reports each position
 * through onSeekPreview and reports onSeekCommit only on release, while key and accessibility
 * steps report both at once. The progress setter clamps and redraws, and onDraw colors each bar by
 * comparing its end fraction with progress.
 */
package id.landefen.free.dm

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

class DmWaveformView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    /**
     * When true and there are more real samples than bars, each bar shows the loudest sample of
     * its slice instead of the surplus samples being dropped.
     */
    var compressSamplesToFit = false
        set(value) { field = value; invalidate() }

    /**
     * When true and there are fewer real samples than bars, the samples are drawn against the
     * right edge instead of the left.
     */
    var alignSamplesToEnd = false
        set(value) { field = value; invalidate() }

    /**
     * Progress captured at ACTION_DOWN so that a cancelled drag can put it back.
     */
    private var dragStartProgress = 0f

    var isScrubbing = false
        private set

    /**
     * Fires with the final fraction when a drag ends or a key or accessibility step lands, while
     * onSeekPreview also fires for every intermediate touch position.
     */
    var onSeekCommit: ((Float) -> Unit)? = null
    var onSeekPreview: ((Float) -> Unit)? = null

    var progress: Float = 0f
        set(value) {
            // Clamping here lets the step handlers pass progress plus or minus a step without
            // bounds checks.
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    var barColor: Int = 0x60FFFFFF
        set(value) {
            field = value
            idlePaint.color = value
            invalidate()
        }

    var playedColor: Int = 0xFFFFFFFF.toInt()
        set(value) {
            field = value
            playedPaint.color = value
            invalidate()
        }

    private val idlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = barColor }
    private val playedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = playedColor }
    /**
     * Reused for every bar in onDraw, so drawing allocates no rectangles.
     */
    private val barRect = RectF()

    private var amplitudes: List<Float> = emptyList()
    var showIdlePattern: Boolean = true
        set(value) { field = value; invalidate() }

    private val density: Float get() = resources.displayMetrics.density
    private val barWidth: Float get() = 3f * density
    private val barGap: Float get() = 2f * density
    private val cornerRadius: Float get() = 1.5f * density

    // Shown when there are no amplitude samples and the idle pattern is enabled.
    private val fallbackPattern = floatArrayOf(
        30f, 55f, 80f, 45f, 95f, 60f, 35f, 75f, 50f, 90f,
        40f, 70f, 25f, 85f, 55f, 65f, 45f, 78f, 30f, 60f,
        88f, 42f, 72f, 52f, 38f, 68f, 48f, 82f, 33f, 58f,
    ).toList()

    init {
        isClickable = true
        isFocusable = true
    }

    fun setAmplitudes(values: List<Float>) {
        // Clamped to 0..100 because onDraw treats each value as a percentage of the bar height
        // range.
        amplitudes = values.map { it.coerceIn(0f, 100f) }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return

        val totalBarW = barWidth + barGap
        // Example: a width of 300 px at density 2 gives (300 − 4) / 10 = 29 bars, and at least one
        // bar is always drawn.
        val barCount = ((width.toFloat() - barGap) / totalBarW).toInt().coerceAtLeast(1)
        if (amplitudes.isEmpty() && !showIdlePattern) {
            return
        }
        val hasRealSamples = amplitudes.isNotEmpty()
        val bars = amplitudes.ifEmpty { fallbackPattern }
        val maxH = height.toFloat()
        // Bars never shrink below 15% of the view height.
        val minH = maxH * 0.15f
        val alignedBarCount = minOf(barCount, bars.size)
        // Example: 5 samples and 29 bars with end alignment give startBar 24, so bars 24 to 28
        // show samples 0 to 4, and the idle pattern ignores alignment.
        val startBar = if (hasRealSamples && alignSamplesToEnd && bars.size < barCount) {
            barCount - alignedBarCount
        } else {
            0
        }

        for (i in 0 until barCount) {
            // With real samples, slots outside the aligned range stay empty, whereas the idle
            // pattern repeats to fill every slot.
            if (hasRealSamples && (i < startBar || i >= startBar + alignedBarCount)) continue
            val index = i - startBar
            val amplitudePct = when {
                !hasRealSamples -> bars[i % bars.size]
                compressSamplesToFit && bars.size > barCount -> {
                    // Splits the samples into barCount even slices, so with 10 samples and 4 bars,
                    // bar 0 covers samples 0–1 and bar 1 covers samples 2–4, and the coerce keeps
                    // every slice at least one sample long.
                    val begin = (bars.size * index) / barCount
                    val end = (bars.size * (index + 1) / barCount).coerceAtLeast(begin + 1)
                    bars.subList(begin, end.coerceAtMost(bars.size)).maxOrNull() ?: 0f
                }
                else -> bars.getOrNull(index) ?: 0f
            }
            val ratio = (amplitudePct / 100f).coerceIn(0f, 1f)
            // With a height of 100 px, amplitude 50 gives 15 + 0.5 × 85 = 57.5 px, which the next
            // line centres at top 21.25.
            val barH = (minH + ratio * (maxH - minH)).coerceIn(minH, maxH)
            val top = (maxH - barH) / 2f
            val left = i * totalBarW
            barRect.set(left, top, left + barWidth, top + barH)

            // A bar counts as played only once progress reaches its right edge, so with 29 bars
            // and progress 0.5, bars 0–13 are played because 14/29 ≈ 0.48 while 15/29 ≈ 0.52.
            val barEnd = (i + 1f) / barCount
            val paint = if (barEnd <= progress) playedPaint else idlePaint
            canvas.drawRoundRect(barRect, cornerRadius, cornerRadius, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops scrolling parents from taking over the gesture, and it is released again
                // on up or cancel.
                parent?.requestDisallowInterceptTouchEvent(true)
                dragStartProgress = progress
                isScrubbing = true
                updateFromTouch(event.x, false)
                return true
            }
            MotionEvent.ACTION_UP -> {
                // The release position is applied once more with commit so that onSeekCommit
                // receives the final fraction.
                updateFromTouch(event.x, true)
                isScrubbing = false
                parent?.requestDisallowInterceptTouchEvent(false)
                performClick()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                updateFromTouch(event.x, false)
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // Restore the position the drag started from.
                progress = dragStartProgress
                // Listeners receive only a preview of the restored position, and no commit is sent
                // for a cancelled drag.
                onSeekPreview?.invoke(progress)
                isScrubbing = false
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
            else -> return super.onTouchEvent(event)
        }
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val delta = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> -KEYBOARD_SEEK_STEP
            KeyEvent.KEYCODE_DPAD_RIGHT -> KEYBOARD_SEEK_STEP
            else -> return super.onKeyDown(keyCode, event)
        }
        // Each arrow press moves progress by 5% and commits at once.
        commitProgress(progress + delta)
        return true
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo?) {
        super.onInitializeAccessibilityNodeInfo(info)
        if (info == null) return
        // Reported as a SeekBar with a float range of 0..1, so accessibility services can read the
        // position and step it.
        info.className = "android.widget.SeekBar"
        info.isScrollable = isEnabled
        info.rangeInfo = AccessibilityNodeInfo.RangeInfo.obtain(
            AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT, 0f, 1f, progress
        )
        if (isEnabled) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
        }
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        if (!isEnabled) return super.performAccessibilityAction(action, arguments)
        return when (action) {
            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> {
                commitProgress(progress + ACCESSIBILITY_SEEK_STEP)
                true
            }
            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> {
                commitProgress(progress - ACCESSIBILITY_SEEK_STEP)
                true
            }
            else -> super.performAccessibilityAction(action, arguments)
        }
    }

    private fun updateFromTouch(x: Float, commit: Boolean) {
        // Maps the touch x to a fraction of the width and clamps drags past either edge, and a
        // zero width yields 0.
        val fraction = if (width > 0) (x / width).coerceIn(0f, 1f) else 0f
        progress = fraction
        onSeekPreview?.invoke(fraction)
        if (commit) {
            onSeekCommit?.invoke(fraction)
        }
    }

    /**
     * Shared by key and accessibility steps: assigning progress clamps it, then both listeners
     * receive the clamped value and a selection event is sent.
     */
    private fun commitProgress(value: Float) {
        progress = value
        onSeekPreview?.invoke(progress)
        onSeekCommit?.invoke(progress)
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
    }

    companion object {
        private const val ACCESSIBILITY_SEEK_STEP = 0.1f
        private const val KEYBOARD_SEEK_STEP = 0.05f
    }
}
