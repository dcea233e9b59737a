package dev.localtype.launcher.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Timing and geometry for a split-flap animation. */
object SplitFlap {
    const val FLAP_MS = 90L
    const val ROW_STEP_MS = 12L
    const val COUNT_LAG_MS = 24L
    const val HINGE_EM = 0.34f
    const val STEPPED_ROWS = 8

    data class Leaves(val upper: Float, val lower: Float)

    /**
     * Positions, counted from the right, where the two texts differ. A position present in only one
     * of them counts as changed.
     */
    fun changedFromRight(from: String, to: String): List<Int> =
        (0 until maxOf(from.length, to.length)).filter {
            from.getOrNull(from.length - 1 - it) != to.getOrNull(to.length - 1 - it)
        }

    /**
     * Slots above STEPPED_ROWS share the last delay. For example, slot 8 gives 96 ms, and 120 ms
     * with the count lag.
     */
    fun delay(slot: Int, count: Boolean = false) = slot.coerceIn(0, STEPPED_ROWS) * ROW_STEP_MS +
        if (count) COUNT_LAG_MS else 0L

    fun leaves(progress: Float): Leaves {
        // NaN counts as finished.
        val p = (if (progress.isNaN()) 1f else progress).coerceIn(0f, 1f)
        // The upper leaf folds from 1 to 0 over the first half, then the lower leaf opens from 0
        // to 1.
        return if (p < .5f) Leaves(cos(p * PI).toFloat(), 0f)
        else Leaves(0f, sin((p - .5f) * PI).toFloat())
    }

    /** Insets both edges by [inset]; null when what remains is narrower than [inset]. */
    fun split(left: Float, right: Float, inset: Float): Pair<Float, Float>? {
        val innerLeft = left + inset
        val innerRight = right - inset
        // Left 0, right 10 and inset 3 give (3, 7), because 4 is at least 3.
        return (innerLeft to innerRight).takeIf { innerRight - innerLeft >= inset }
    }
}
