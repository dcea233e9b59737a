package dev.localtype.launcher.core

import kotlin.math.min

/**
 * Fitting the text bar to its room.
 *
 * Nothing is invented to make it fit. The only move is to set every piece at one size: pieces
 * sharing one size keep the same widths to one another, so the measured fit holds. The line's
 * sizes go down by clean steps, and only as far as the floor.
 *
 * Measuring happens where the metrics are; the descent lives here, so the decision it makes
 * about when a line fits is unit-testable off the device.
 */
object BarFit {
    /** The size changes one 4% step at a time — a clean scale, never an arbitrary fit. */
    const val STEP = 0.04f

    /** The bar's floor as a multiplier: the scale that brings this text size down to 1, never above 1. */
    fun floor(textSize: Float): Float = min(1f, 1f / textSize)

    /**
     * The scales to try, largest first: the default, then clean 4% steps down, then the floor
     * itself.
     */
    fun steps(floor: Float): List<Float> {
        // A text size of 1 or less gives a floor of 1, so only the default scale is tried.
        if (floor >= 1f) return listOf(1f)
        val sizes = mutableListOf(1f)
        var s = 1f - STEP
        // The 0.0001 margin keeps a step that equals the floor up to float error from appearing
        // twice. For text size 5 (floor 0.2), the list is 1, 0.96 … 0.24, then 0.2: 21 scales.
        while (s > floor + 0.0001f) {
            sizes.add(s)
            s -= STEP
        }
        sizes.add(floor)
        return sizes
    }

    /**
     * The largest scale whose span still fits. The last step is returned when none does.
     */
    fun scale(floor: Float, gap: Float, room: Float, widthsAt: (Float) -> List<Float>): Float =
        steps(floor).firstOrNull { fits(widthsAt(it), gap, room) } ?: steps(floor).last()

    /** Whether a line's pieces plus their gaps fit: half a pixel's rounding is not a squeeze. */
    fun fits(widths: List<Float>, gap: Float, room: Float): Boolean =
        widths.sum() + gap * (widths.size - 1).coerceAtLeast(0) <= room + 0.5f
}
