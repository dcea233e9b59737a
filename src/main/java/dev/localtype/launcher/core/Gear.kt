package dev.localtype.launcher.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.roundToInt

/**
 * The turning shared by the wheel homes: positions are whole numbers that run on without end
 * ([itemOf] maps one onto an item), a turn is the fractional position drawn, and the held
 * position is the detent the turn clicks into. A flick coasts on under friction to the detent
 * its speed carries it to.
 *
 * Pure: times and values are plain numbers, the caller owns the clock.
 */
object Gear {
    /** How far past half-way to its neighbour the turn must go before the held detent gives way. */
    const val GIVE = 0.2f

    /** How fast a coast dies away, per second: after t seconds it has run 1 − e^(−FRICTION·t) of its way. */
    const val FRICTION = 4.5f

    /** The slowest release, in positions per second, that still carries the turn on. */
    const val LEAST_SPEED = 0.5f

    /** How far back [Speed] looks from its newest sample, in ms. */
    const val SPEED_MS = 60L

    private const val TURN = (2 * PI).toFloat()
    private const val HALF = PI.toFloat()

    /** The item shown at [position] on a ring of [count]; −1 for an empty ring. */
    fun itemOf(position: Int, count: Int): Int = if (count <= 0) -1 else Math.floorMod(position, count)

    /** The signed shortest turn from bearing [b] to bearing [a], in (−π, π]. */
    fun apart(a: Float, b: Float): Float {
        val d = (a - b) % TURN
        // % keeps the dividend's sign, so d lies in (−2π, 2π); one turn either way brings it into
        // (−π, π]. With a = 0.1 and b = 6.2, d = −6.1 becomes about 0.18.
        return when {
            d > HALF -> d - TURN
            d <= -HALF -> d + TURN
            else -> d
        }
    }

    /** The angle of slot [k] from the notch at [turn], [step] apart. */
    fun angleOf(k: Int, turn: Float, step: Float): Float = (k - turn) * step

    /**
     * The turn after a finger moves round the centre from bearing [from] to [to]: the slot under
     * the finger stays under it, so a clockwise move of one [step] takes the turn back by one.
     * A ring that does not [loop] stops at its first and last of [count] positions.
     */
    fun turned(turn: Float, from: Float, to: Float, step: Float, count: Int, loop: Boolean): Float {
        if (step <= 0f) return turn
        val next = turn - apart(to, from) / step
        return if (loop || count <= 0) next else next.coerceIn(0f, (count - 1).toFloat())
    }

    /**
     * The detent the turn clicks into. The [held] one is kept until the turn goes [give] past
     * half-way to a neighbour, so a finger resting on the boundary does not tick back and forth;
     * with [snap] the nearest detent is taken at once. A ring that does not [wraps] stops at its
     * first and last of [count] positions. An empty ring keeps [held].
     */
    fun detent(
        turn: Float,
        held: Int,
        count: Int,
        give: Float = GIVE,
        snap: Boolean = false,
        wraps: Boolean = true,
    ): Int {
        if (count <= 0) return held
        // With give 0.2, held 3 stays through turn 3.69 and gives way to 4 at 3.7.
        val next = if (!snap && abs(turn - held) < 0.5f + give) held else turn.roundToInt()
        return if (wraps) next else next.coerceIn(0, count - 1)
    }

    /**
     * The detent a release at [turn] coasts to: the one nearest where friction stops a turn moving
     * at [speed] positions per second, which is speed / [FRICTION] further on. A release slower than
     * [least] just settles on the nearest detent. A ring that does not [wraps] stops at its first
     * and last of [count] positions.
     */
    fun coastTarget(
        turn: Float,
        speed: Float,
        count: Int,
        least: Float = LEAST_SPEED,
        wraps: Boolean = true,
    ): Int {
        val carried = if (abs(speed) < least) turn else turn + speed / FRICTION
        val target = carried.roundToInt()
        return if (wraps || count <= 0) target else target.coerceIn(0, count - 1)
    }

    /** Where a coast from [from] to [target] stands after [seconds]: fast at first, easing into the target. */
    fun coast(from: Float, target: Float, seconds: Float): Float =
        target - (target - from) * exp(-FRICTION * seconds.coerceAtLeast(0f))

    fun coast(from: Float, target: Int, seconds: Float): Float = coast(from, target.toFloat(), seconds)

    /**
     * How fast a value moves, in units per second: the newest sample against the oldest one
     * within [SPEED_MS] before it. Signed, so a value falling gives a negative speed.
     */
    class Speed {
        private val times = ArrayDeque<Long>()
        private val values = ArrayDeque<Float>()

        fun add(at: Long, value: Float) {
            times.addLast(at); values.addLast(value)
            // Samples come in time order, so the stale ones are all at the front.
            while (at - times.first() > SPEED_MS) {
                times.removeFirst(); values.removeFirst()
            }
        }

        fun reset() {
            times.clear(); values.clear()
        }

        fun speed(): Float {
            if (times.size < 2) return 0f
            val dt = times.last() - times.first()
            // Samples at one moment give 0 rather than an infinite speed.
            return if (dt <= 0) 0f else (values.last() - values.first()) * 1000f / dt
        }
    }
}
