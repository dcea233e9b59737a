package dev.localtype.launcher.core

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The pull gesture's math — direction, progress, fades and what a release means —
 * as pure functions.
 */
object Pull {
    /**
     * Full-progress drag length; moving 108 dp from 0 gives fraction 0.5.
     */
    const val DISTANCE_DP = 216f
    const val FLING_DP = 500f
    /** Fraction at which the under-view has fully faded out. */
    const val UNDER_GONE = 0.6f
    /** Share of the distance a release must have travelled to change state. */
    const val FAR = 1f / 3f
    /** Fraction at which the over-view starts to appear. */
    const val SHOWS = 0.2f

    enum class Way(val x: Int, val y: Int) {
        UP(0, -1), DOWN(0, 1), LEFT(-1, 0), RIGHT(1, 0);
        /**
         * The drag projected onto this axis; positive means towards this way.
         */
        fun along(dx: Float, dy: Float) = dx * x + dy * y
        val opposite get() = when (this) { UP -> DOWN; DOWN -> UP; LEFT -> RIGHT; RIGHT -> LEFT }
    }

    /** Dominant axis of a drag, or null before it leans either way. */
    fun way(dx: Float, dy: Float) = when { dx == 0f && dy == 0f -> null
        // Equal magnitudes fall through to a vertical way.
        abs(dx) > abs(dy) -> if (dx > 0) Way.RIGHT else Way.LEFT
        dy > 0 -> Way.DOWN else -> Way.UP }

    /** Progress fraction given the drag signed along the way's axis, clamped to 0..1. */
    fun fraction(start: Float, moved: Float, distance: Float) = (start + moved / distance).coerceIn(0f, 1f)

    /** How much of [wholeMs] a release has left to travel to its resting side. */
    fun restMs(fraction: Float, open: Boolean, wholeMs: Int) =
        (wholeMs * (if (open) 1f - fraction else fraction).coerceIn(0f, 1f)).roundToInt()

    /** The under-view's visibility — fully gone by [UNDER_GONE]. */
    fun under(fraction: Float) = (1f - (fraction / UNDER_GONE).coerceIn(0f, 1f))

    /** The over-view's visibility — zero until [SHOWS], then rising to one at the end. */
    fun shown(fraction: Float) = ((fraction - SHOWS) / (1f - SHOWS)).coerceIn(0f, 1f)

    /** A release's verdict: a fast enough throw decides by its direction; otherwise
     *  the gesture must travel a third of the way to change from [wasOpen]. */
    fun opens(wasOpen: Boolean, moved: Float, speed: Float, fling: Float) = when {
        // Speed is checked first, so a fast enough throw overrides how far the drag went.
        speed >= fling -> true
        speed <= -fling -> false
        // An open view stays open unless pulled back a full third; exactly -1/3 closes, exactly
        // 1/3 opens.
        wasOpen -> moved > -1f / 3f
        else -> moved >= 1f / 3f
    }
}
