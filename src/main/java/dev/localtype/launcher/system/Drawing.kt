package dev.localtype.launcher.system

import dev.localtype.launcher.core.Dollar
import kotlinx.serialization.Serializable
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * One drawing, stored as strokes of alternating x,y pairs.
 */
@Serializable
data class Drawing(val strokes: List<List<Float>>) {

    /** Largest x and y over all strokes, or 0 when there are none. */
    val width: Float
        get() = strokes.maxOfOrNull { stroke ->
            stroke.filterIndexed { i, _ -> i % 2 == 0 }.maxOrNull() ?: 0f
        } ?: 0f

    val height: Float
        get() = strokes.maxOfOrNull { stroke ->
            stroke.filterIndexed { i, _ -> i % 2 == 1 }.maxOrNull() ?: 0f
        } ?: 0f

    /** Points as [Dollar] expects them, one list per stroke. */
    fun points(): List<List<Dollar.Point>> = strokes.map { stroke ->
        List(stroke.size / 2) { i -> Dollar.Point(stroke[i * 2], stroke[i * 2 + 1]) }
    }

    companion object {
        const val MAX_STROKES = 12
        const val MAX_POINTS = 160

        /**
         * Normalizes raw captured points into a [Drawing]: all strokes are
         * scaled together by a single factor (proportions preserved) into the
         * unit square, then decimated to bound stored size. Returns null for
         * empty input.
         */
        fun of(strokes: List<List<Dollar.Point>>): Drawing? {
            // Empty strokes are dropped before the cap, so MAX_STROKES counts only strokes with
            // points.
            val kept = strokes.filter { it.isNotEmpty() }.take(MAX_STROKES)
            if (kept.isEmpty()) return null
            var minX = Float.POSITIVE_INFINITY
            var minY = Float.POSITIVE_INFINITY
            var maxX = Float.NEGATIVE_INFINITY
            var maxY = Float.NEGATIVE_INFINITY
            for (stroke in kept) for (point in stroke) {
                minX = minOf(minX, point.x)
                minY = minOf(minY, point.y)
                maxX = max(maxX, point.x)
                maxY = max(maxY, point.y)
            }
            // All strokes share the larger of the two spans, so proportions hold: spans 200 by 50
            // give x in 0..1 and y in 0..0.25. A single point or identical points give a span of
            // 0, so 1 is used to avoid dividing by zero.
            val scale = max(maxX - minX, maxY - minY).let { if (it > 1e-6f) it else 1f }
            // Ceiling of total points over MAX_POINTS: 400 points give step 3, keeping indices 0,
            // 3, 6… of each stroke plus its last point. At 160 points or fewer, step is 1 and
            // everything is kept.
            val step = (kept.sumOf { it.size } + MAX_POINTS - 1) / MAX_POINTS
            return Drawing(kept.map { stroke ->
                stroke.filterIndexed { i, _ -> i % step == 0 || i == stroke.lastIndex }
                    .flatMap { point ->
                        listOf(
                            round3((point.x - minX) / scale),
                            round3((point.y - minY) / scale),
                        )
                    }
            })
        }

        /**
         * Rounds to three decimals, e.g. 0.12345 becomes 0.123.
         */
        private fun round3(f: Float) = (f * 1000).roundToInt() / 1000f
    }
}
