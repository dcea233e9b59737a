package dev.localtype.launcher.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp

/**
 * The Mobile effect: icons hanging from arms, each swinging on its own,
 * expressed as pure math.
 *
 * Nothing in this object touches a View, a Resources, or the system clock: it
 * is the whole effect expressed as functions of positions and time.
 *
 * ### The arms
 *
 * Icons are paired along horizontal arms, one on each side. With an odd count
 * the last icon hangs alone on the right.
 *
 * ### The balance rule
 *
 * The side with more weight reaches farther, keeping the left:right ratio of
 * the reaches at the weight ratio, clamped to [MOST_RATIO]. The reaches are
 * then widened by up to [SPREAD] as far as the room allows.
 *
 * ### The sway
 *
 * Each arm swings as a damped cosine of amplitude [SWING] and period
 * [PERIOD_S]; deeper arms swing smaller and faster.
 */
object Mobile {

    /** Amplitude [rad] with which the mobile swings. */
    const val SWING = 0.16

    /** Period [s] of the sway of the top arm. */
    const val PERIOD_S = 0.9

    /** Decay time constant [s] of the sway. */
    const val DECAY_S = 0.32

    /** Largest factor by which the reaches are widened when there is room. */
    const val SPREAD = 1.6

    /** Largest weight ratio between the sides, either way. */
    const val MOST_RATIO = 3.0

    /** The sway is over after this many milliseconds. */
    const val SETTLE_MS = 1400

    /** Weight of a side holding [apps] icons: the square root, counting at least one. */
    fun weight(apps: Int): Double = Math.sqrt(maxOf(apps, 1).toDouble())

    /**
     * The arm lengths for icon widths [a] and [b] and side weights [wl] and
     * [wr], within [room] and keeping at least [gap] clear of the middle.
     * The heavier side reaches farther, in the clamped weight ratio, and both
     * are widened toward [SPREAD] as far as the room allows.
     */
    fun reach(a: Double, b: Double, wl: Double, wr: Double, room: Double, gap: Double): Reach {
        // The right reach is the left reach times this ratio: wl = 2, wr = 1 gives 2, so the right
        // arm is twice as long. Held within 1/3 to 3.
        val ratio = (wl / wr).coerceIn(1.0 / MOST_RATIO, MOST_RATIO)
        val lh = a / 2
        val rh = b / 2
        // The least each side may reach, so its icon clears the middle.
        val lmin = lh + gap
        val rmin = rh + gap
        // What a side can stretch to without its icon leaving the room.
        val lz = maxOf(lmin, room - lh)
        val rz = maxOf(rmin, room - rh)
        // The smallest reaches that keep the ratio.
        val rcb = maxOf(rmin, lmin * ratio)
        // Derived from the right side, so both reaches start at or above their minimum.
        val lcb = rcb / ratio
        // Growth stops at SPREAD or where either side runs out of room, and never goes below 1:
        // lcb 40, rcb 80, lz 100, rz 120 gives boost 1.5, so 60 and 120.
        val boost = minOf(SPREAD, lz / lcb, rz / rcb).coerceAtLeast(1.0)
        var l = lcb * boost; var r = rcb * boost
        // A side out of room is held at its limit and the other follows the ratio.
        if (l > lz) { r = maxOf(rmin, lz * ratio); l = lz }
        // Re-clamping the left can push the right past its limit, so this check runs second.
        if (r > rz) { l = maxOf(lmin, rz / ratio); r = rz }
        // The final cap keeps both within the room even where the ratio can no longer hold.
        return Reach(minOf(l, lz), minOf(r, rz))
    }

    data class Reach(val left: Double, val right: Double)

    /** How many arms the item count hangs from. */
    fun arms(count: Int): Int = (count + 1) / 2

    /** Whether the last icon hangs alone on its arm. */
    fun alone(count: Int): Boolean = count % 2 == 1

    /** How many icons fit in [height] with arms at least [least] apart above [foot]; at least one arm. */
    fun capacity(height: Double, least: Double, foot: Double): Int {
        // Example: height 500, foot 100, least 120 gives 3 + 1 = 4 arms, so 8 icons. A height at
        // or below the foot still gives one arm.
        val hung = maxOf(1, kotlin.math.floor((height - foot) / least).toInt() + 1) * 2
        return hung
    }

    /** Distance between arms, between [least] and [most], so the arms fit in [height] above [foot]. */
    fun tier(height: Double, arms: Int, least: Double, most: Double, foot: Double): Double =
        if (arms <= 1) most else ((height - foot) / (arms - 1)).coerceIn(least, most)

    /**
     * Sway angle [rad] of arm [k] on [side], [seconds] after the sway began.
     * Deeper arms swing smaller and faster; outside the settle window the
     * angle is zero.
     */
    fun sway(seconds: Double, k: Int, side: Int): Double {
        // By 1400 ms the decay has fallen to about 1.3% of the start, so dropping to zero is
        // barely visible.
        if (seconds < 0 || seconds * 1000 >= SETTLE_MS) return 0.0
        // Falls by 0.1 per arm and reaches the 0.3 floor at arm 7.
        val wild = (1.0 - 0.1 * k).coerceAtLeast(0.3)
        val behave = wild * SWING
        val horizon = PERIOD_S / (1.0 + 0.14 * k)
        val horizon2 = 2 * PI * seconds / horizon
        // The 0.6 rad per arm keeps arms out of step, and the side sign mirrors the swing.
        return side * behave * exp(-seconds / DECAY_S) * cos(horizon2 + 0.6 * k)
    }

    /** Where the tip goes: [reach] out on [side], tilted by [tilt]. */
    fun end(reach: Double, side: Int, tilt: Double): Pair<Double, Double> {
        val prices = side * reach
        // One tilt moves a left tip and a right tip in opposite vertical directions.
        return kotlin.math.cos(tilt) * prices to prices * kotlin.math.sin(tilt)
    }

    /** Which side an icon hangs from: alternating left and right, a lone last icon on the right. */
    fun side(index: Int, count: Int): Int =
        if (alone(count) && index == count - 1) 1 else if (index % 2 == 0) -1 else 1
}
