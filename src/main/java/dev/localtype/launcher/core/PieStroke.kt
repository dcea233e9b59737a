package dev.localtype.launcher.core

import kotlin.math.hypot

/**
 * One touch's lifecycle around the Pie: down → wait → optional stroke → up.
 *
 * Pure and clock-driven: durations and gesture thresholds are injected, time is always handed to
 * it.
 */
class PieStroke(
    private val downX: Double,
    private val downY: Double,
    val downAt: Long,
    private val ringAfter: Long,
    private val slop: Double,
    private val strokeRests: Boolean = false,
) {
    /**
     * PRESSED becomes LOOK by waiting or STROKE by moving past slop; lifted and cancelled always
     * end in DONE.
     */
    enum class Phase { PRESSED, STROKE, LOOK, DONE }

    /**
     * What the finger came up to mean, decided once, at the lift:
     * OPEN = hand over, LEAVE_UP = stay looking with the floor up to select (LOOK), ALL_APPS = a
     * still tap over no slice, NOTHING = empty-handed.
     */
    enum class Lift { ALL_APPS, OPEN, LEAVE_UP, NOTHING }

    var phase: Phase = Phase.PRESSED
        private set

    /** The last resolved hover slice (-1 dead/center), held through transient position loss. */
    var chosen: Int = -1
        private set

    val open: Boolean get() = phase == Phase.STROKE || phase == Phase.LOOK

    /** Advance time; true when the slices just materialized. */
    fun waited(at: Long): Boolean {
        // The check uses >=, so the pie opens at exactly ringAfter: down at 1000 with ringAfter
        // 250 opens at 1250. Only PRESSED advances, so this reports true once.
        if (phase == Phase.PRESSED && at - downAt >= ringAfter) {
            phase = Phase.LOOK
            return true
        }
        return false
    }

    /** Track the pointer; true when the pie just opened, by waiting or by a stroke past the slop. */
    fun moved(at: Long, x: Double, y: Double): Boolean {
        if (phase != Phase.PRESSED) return false
        // Time is checked first, so once ringAfter has passed, a move past slop opens as LOOK, not
        // STROKE.
        if (waited(at)) return true
        // This is the straight-line distance from the down point. With slop 5, a move of (3, 4) is
        // exactly 5 and stays PRESSED.
        if (hypot(x - downX, y - downY) <= slop) return false
        phase = Phase.STROKE
        return true
    }

    /** The slice under the pointer once open; held while unresolvable. */
    fun choose(fx: Double, fy: Double, cx: Double, cy: Double, n: Int, dead: Double): Int {
        chosen = when (phase) {
            // The previous choice is passed in so Pie.choose can keep it when the pointer can't be
            // resolved.
            Phase.STROKE, Phase.LOOK -> Pie.choose(fx, fy, downX, downY, cx, cy, n, dead, chosen)
            Phase.PRESSED, Phase.DONE -> -1
        }
        return chosen
    }

    /** Abort the touch: done, nothing chosen. */
    fun cancelled() {
        phase = Phase.DONE
        chosen = -1
    }

    /**
     * Resolve the lift: [tap] = small movement, [settled] = stood still under the hover ring. A
     * stroke opens its slice unless it must rest and didn't; a look opens only once settled.
     */
    fun lifted(tap: Boolean, settled: Boolean): Lift {
        val result = when (phase) {
            Phase.STROKE -> when {
                chosen < 0 -> Lift.NOTHING
                // Without strokeRests, a stroke opens on lift whether or not it settled.
                strokeRests && !settled -> Lift.LEAVE_UP
                else -> Lift.OPEN
            }
            Phase.LOOK -> when {
                chosen < 0 -> Lift.NOTHING
                settled -> Lift.OPEN
                else -> Lift.LEAVE_UP
            }
            // tap counts only before the pie opened; once open, it is ignored.
            Phase.PRESSED -> if (tap) Lift.ALL_APPS else Lift.NOTHING
            Phase.DONE -> Lift.NOTHING
        }
        // Any lift ends the touch, so later lifted calls return NOTHING and moved or waited change
        // nothing.
        phase = Phase.DONE
        return result
    }

    companion object {
        const val RING_MS = 250L

        /** The system's default long-press timeout. */
        const val SYSTEM_DEFAULT_MS = 500L

        /**
         * At the standard hold with no shortest limit and a system timeout up to the default, the
         * ring comes after [RING_MS]; otherwise after the timing's own hold.
         */
        fun ringAfter(timing: Touch.Timing, system: Long): Long =
            if (timing.hold == Touch.Hold.STANDARD && timing.shortest == Touch.Shortest.ANY &&
                system <= SYSTEM_DEFAULT_MS
            ) {
                RING_MS
            } else {
                timing.holdFor(system)
            }

        /** Rest-to-mean follows the compound settle axis rather than a separate surface setting. */
        fun strokeRests(timing: Touch.Timing): Boolean = timing.settle != Touch.Settle.QUICK
    }
}
