/*
 * Derives text sizes and row heights for a window from its width and height in dp. The window
 * falls into one of three cases: very small (height under 180 or width under 200), compact (either
 * side under 300), or full. Each case scales base sizes by the shortest side over 300dp and clamps
 * them to its own floors or ranges. A single touch-target size feeds both row and menu heights.
 */
package id.landefen.free

import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Text sizes and row heights for a window of the given size in dp.
 * The shortest side is at least 128dp and, from 300dp up, is rounded down
 * to a 30dp step before it is scaled against 300dp.
 */
data class PocLayoutPolicy(
    val compact: Boolean,
    val statusText: Float,
    val bodyText: Float,
    val actionText: Float,
    val titleText: Float,
    val nameText: Float,
    val detailText: Float,
    val headerHeight: Int,
    val rowHeight: Int,
    val menuHeight: Int,
    val pttHeight: Int,
    val lastHeight: Int
) {

    companion object {
        fun forWindow(widthDp: Int, heightDp: Int): PocLayoutPolicy {
            // compactHeight implies compact, so the first branch below must be tested before the
            // compact one.
            val compactHeight = heightDp < 180 || widthDp < 200
            val compact = compactHeight || widthDp < 300 || heightDp < 300
            val shortestDp = min(widthDp, heightDp).coerceAtLeast(128)
            val bucketedDp = if (shortestDp < 300) {
                shortestDp.toFloat()
            } else {
                ((shortestDp / 30) * 30).toFloat()
            }
            // Worked example: a 1280x720 window has a shortest side of 720, which stays 720 after
            // bucketing, so scale is 2.4. A 350x640 window gives 350, bucketed to 330, so scale is
            // 1.1.
            val scale = bucketedDp / 300f
            // Example: a full 720dp window gives 56×2.4=134, capped to 72. A compact 250x400
            // window gives 48×0.83=40, raised to 44.
            val touchTarget = (if (compact) 48f else 56f)
                .times(scale)
                .roundToInt()
                .coerceIn(
                    minimumValue = if (compact) 44 else 56,
                    maximumValue = if (compact) 52 else 72
                )
            // Here the shortest side is below 200, so scale stays under 0.67 and most sizes land
            // on their floors. For example, bodyText is 24×0.66≈15.9, raised to 18.
            return if (compactHeight) {
                PocLayoutPolicy(
                    compact = true,
                    statusText = 14f,
                    bodyText = (24f * scale).coerceAtLeast(18f),
                    actionText = (28f * scale).coerceAtLeast(20f),
                    titleText = (34f * scale).coerceAtLeast(22f),
                    nameText = (28f * scale).coerceAtLeast(20f),
                    detailText = (20f * scale).coerceAtLeast(16f),
                    headerHeight = 45,
                    rowHeight = touchTarget,
                    menuHeight = touchTarget,
                    pttHeight = 40,
                    lastHeight = 18
                )
            } else if (compact) {
                // Scale is below 1 here, so floors decide most sizes. At a 250dp shortest side,
                // bodyText is 20 (its floor) while titleText is 34×0.83≈28.3.
                PocLayoutPolicy(
                    compact = true,
                    statusText = 16f,
                    bodyText = (24f * scale).coerceAtLeast(20f),
                    actionText = (28f * scale).coerceAtLeast(22f),
                    titleText = (34f * scale).coerceAtLeast(26f),
                    nameText = (28f * scale).coerceAtLeast(22f),
                    detailText = (20f * scale).coerceAtLeast(18f),
                    headerHeight = 88,
                    rowHeight = touchTarget,
                    menuHeight = touchTarget,
                    pttHeight = 44,
                    lastHeight = 22
                )
            } else {
                // Every size is clamped on both sides. At scale 2.4, bodyText 57.6 becomes 30 and
                // headerHeight 259 becomes 160. At scale 1.0, headerHeight 108 is raised to 110.
                PocLayoutPolicy(
                    compact = false,
                    statusText = (16f * scale).coerceIn(18f, 26f),
                    bodyText = (24f * scale).coerceIn(24f, 30f),
                    actionText = (28f * scale).coerceIn(28f, 38f),
                    titleText = (34f * scale).coerceIn(32f, 42f),
                    nameText = (28f * scale).coerceIn(26f, 36f),
                    detailText = (20f * scale).coerceIn(20f, 24f),
                    headerHeight = (108f * scale).roundToInt().coerceIn(110, 160),
                    rowHeight = touchTarget,
                    menuHeight = if (heightDp < 500) touchTarget else touchTarget * 4,
                    pttHeight = 64,
                    lastHeight = 32
                )
            }
        }
    }
}
