package dev.localtype.launcher.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/** The pie as numbers rather than pixels. */
object Pie {
    data class Box(val left: Double, val top: Double, val right: Double, val bottom: Double) {
        /**
         * Strict < means touching edges do not meet when gap is 0.
         */
        fun meets(other: Box, gap: Double = 0.0): Boolean =
            left < other.right + gap && other.left < right + gap &&
                top < other.bottom + gap && other.top < bottom + gap
    }

    data class Room(
        val width: Double,
        val height: Double,
        val dp: Double,
        val mm: Double,
        /** Space at the top of the room that the ring keeps clear of. */
        val top: Double = 0.0,
    )

    /** What the ring can be cut into. */
    val COUNTS = listOf(4, 6, 8)
    const val DEFAULT_COUNT = 6
    const val MOST = 8
    /**
     * Any other value, including zero or negative, falls back to DEFAULT_COUNT.
     */
    fun count(n: Int) = if (n in COUNTS) n else DEFAULT_COUNT

    const val RADIUS_MM = 18.0
    const val MOST_RADIUS_MM = 22.0
    const val LEAST_RADIUS_DP = 44.0
    const val LEAST_NAME_DP = 24.0
    const val NAME_DP = 104.0
    const val MARGIN_DP = 8.0
    const val GAP_DP = 6.0

    const val DEAD_MM = 6.0
    const val DEAD_SHARE = 0.45

    /** How far past its edge, in radians (five degrees), the current slice stays chosen. */
    val HOLD_ON = 0.08726646259971647

    /** The direction of slice [k], clockwise from straight up. */
    fun angle(k: Int, n: Int) = 2.0 * PI * k / n

    /** The direction of (dx, dy), clockwise from straight up, in [0, 2π). */
    fun bearing(dx: Double, dy: Double): Double {
        // Screen y grows downward, so straight up is -dy; passing dx first makes zero point up and
        // angles run clockwise. For example, (1, 0) gives π/2, which is right.
        val t = atan2(dx, -dy)
        return if (t < 0.0) t + 2 * PI else t
    }

    /** The smaller angle between two bearings. */
    fun apart(a: Double, b: Double): Double {
        // Differences are folded into [0, π]. For a = 0.1 and b = 6.2, d = 6.1, so the result is
        // about 0.18.
        val d = abs(a - b) % (2 * PI)
        return if (d > PI) 2 * PI - d else d
    }

    /** Whether slices [a] and [b] sit next to each other on a ring of [n]. */
    fun besides(a: Int, b: Int, n: Int): Boolean =
        a in 0 until n && b in 0 until n && a != b && ((a - b + n) % n == 1 || (b - a + n) % n == 1)

    /** The slice under (dx, dy) from the centre, or -1 inside the dead zone. The
     *  [current] slice is held until the finger is [HOLD_ON] past its edge. */
    fun sliceAt(dx: Double, dy: Double, n: Int, dead: Double, current: Int = -1): Int {
        // The n <= 0 guard keeps PI / n from dividing by zero.
        if (n <= 0 || hypot(dx, dy) < dead) return -1
        val bearing = bearing(dx, dy)
        val half = PI / n
        // The current slice is held until the finger is half a slice plus HOLD_ON from its centre.
        // With n = 6 that is about 0.52 + 0.09 rad.
        if (current in 0 until n && apart(bearing, angle(current, n)) <= HOLD_ON + half) return current
        // Adding half a slice centres slice 0 on straight up, and % n wraps bearings just under 2π
        // back to 0. With n = 4 and bearing 6.0, (6.0 + 0.785) / 1.571 = 4.3, giving 4 % 4 = 0.
        return ((bearing + half) / (2 * half)).toInt() % n
    }

    /** The slice chosen by a finger at (fx, fy) that went down at (tx, ty), on a ring
     *  centred at (cx, cy); -1 while it has not left the dead zone around the touch. */
    fun choose(
        fx: Double,
        fy: Double,
        tx: Double,
        ty: Double,
        cx: Double,
        cy: Double,
        n: Int,
        dead: Double,
        current: Int = -1,
    ): Int {
        // The finger must first leave the dead zone around where it went down. The same distance
        // is checked again from the centre, which center may have moved.
        if (hypot(fx - tx, fy - ty) < dead) return -1
        return sliceAt(fx - cx, fy - cy, n, dead, current)
    }

    // --- the ring ---------------------------------------------------------------

    /** How big the ring is, and how much of a name it can have.
     *
     *  The ring starts at its usual size and shrinks a dp at a time until the name fits
     *  between slices. Failing that it grows toward its largest size; failing that, the
     *  size that left the most room for a name is kept. */
    fun fit(n: Int, room: Room, block: Double, widest: Double): Fit {
        val dp = room.dp
        val far = min(widest, NAME_DP * dp)
        // This is the height left after the top strip, both margins and one name block.
        val height = room.height - room.top - 2 * MARGIN_DP * dp - block
        val least = LEAST_RADIUS_DP * dp
        val most = minOf(RADIUS_MM * room.mm, height / 2)
        var keep: Fit? = null
        var r = most
        while (r >= least - 1e-9) {
            val name = nameRoom(n, r, block, room)
            if (name >= far - 1e-9) return Fit(r, minOf(name, widest).coerceAtLeast(LEAST_NAME_DP * dp), dead(r, room))
            // Only a strictly wider name replaces the kept one, so ties keep the larger radius.
            if (keep == null || name > keep.nameWidth + 1e-9) keep = Fit(r, name, dead(r, room))
            r -= dp
        }
        // Nothing fit while shrinking; try growing instead.
        r = most + dp
        while (r <= minOf(MOST_RADIUS_MM * room.mm, height / 2) + 1e-9) {
            val name = nameRoom(n, r, block, room)
            if (name >= far - 1e-9) return Fit(r, minOf(name, widest).coerceAtLeast(LEAST_NAME_DP * dp), dead(r, room))
            r += dp
        }
        // keep is null only when most < least. Half the height is then used, but never below 8 dp.
        val kept = keep ?: maxOf(height / 2, 8 * dp).let { fallback ->
            Fit(fallback, nameRoom(n, fallback, block, room), dead(fallback, room))
        }
        // Only sizes tried while shrinking are kept; sizes tried while growing never are.
        return kept.copy(nameWidth = minOf(kept.nameWidth, widest).coerceAtLeast(LEAST_NAME_DP * dp))
    }

    data class Fit(val radius: Double, val nameWidth: Double, val dead: Double)

    /** The dead zone: [DEAD_MM] millimetres, but no more than [DEAD_SHARE] of the radius. */
    private fun dead(radius: Double, room: Room) = minOf(DEAD_MM * room.mm, radius * DEAD_SHARE)

    /** How wide a name may be at this radius: the screen left beside the ring, and the
     *  room between slices whose names would otherwise overlap. */
    fun nameRoom(n: Int, radius: Double, block: Double, room: Room): Double {
        val gap = GAP_DP * room.dp
        /**
         * This is the ring's widest horizontal reach in radii. It is 1 for n = 4 or 8, and sin 60°
         * ≈ 0.866 for n = 6.
         */
        val side = (0 until n).maxOf { abs(sin(angle(it, n))) }
        var width = room.width - 2 * MARGIN_DP * room.dp - 2 * radius * side
        for (k in 0 until n) for (m in k + 1 until n) {
            val dx = radius * abs(sin(angle(k, n)) - sin(angle(m, n)))
            val dy = radius * abs(cos(angle(k, n)) - cos(angle(m, n)))
            // Only rows close enough vertically to collide limit the width. Two names centred dx
            // apart each get dx - gap.
            if (dy < block + gap) width = minOf(width, dx - gap)
        }
        return width
    }

    /** One slice's place on a ring centred at ([cx], [cy]). */
    fun point(cx: Double, cy: Double, radius: Double, k: Int, n: Int): Pair<Double, Double> {
        val t = angle(k, n)
        return cx + radius * sin(t) to cy - radius * cos(t)
    }

    /** Moves the centre so the ring and its names stay on screen. */
    fun center(
        x: Double,
        y: Double,
        n: Int,
        radius: Double,
        widths: List<Double>,
        block: Double,
        room: Room,
    ): Pair<Double, Double> {
        val pad = MARGIN_DP * room.dp
        // Not clamped as two independent intervals: on a very small screen the lower
        // bound can land past the upper one, which `coerceIn` refuses outright.
        // Where there is no room the centre settles midway between them.
        var a = Double.NEGATIVE_INFINITY
        var b = Double.POSITIVE_INFINITY
        var c = Double.NEGATIVE_INFINITY
        var d = Double.POSITIVE_INFINITY
        for (k in 0 until n) {
            val (px, py) = point(0.0, 0.0, radius, k, n)
            // A missing width counts as zero, so that name is treated as a point.
            val w = widths.getOrElse(k) { 0.0 }
            a = maxOf(a, pad + w / 2 - px)
            b = minOf(b, room.width - pad - w / 2 - px)
            c = maxOf(c, room.top + pad + block / 2 - py)
            d = minOf(d, room.height - pad - block / 2 - py)
        }
        val cx = if (a <= b) x.coerceIn(a, b) else (a + b) / 2
        val cy = if (c <= d) y.coerceIn(c, d) else (c + d) / 2
        return cx to cy
    }

    fun boxes(cx: Double, cy: Double, radius: Double, n: Int, widths: List<Double>, block: Double): List<Box> =
        List(n) { k ->
            val (px, py) = point(cx, cy, radius, k, n)
            val w = widths.getOrElse(k) { 0.0 } / 2
            Box(px - w, py - block / 2, px + w, py + block / 2)
        }

    /** Where slice [k] sits on the ring, in words. */
    fun place(k: Int, n: Int): String {
        // mod(360) folds k = n back to Top. For n = 8 and k = 3, 135 gives "Lower right".
        val deg = (360.0 * k / n).roundToInt().mod(360)
        return when {
            deg == 0 -> "Top"
            deg < 90 -> "Upper right"
            deg == 90 -> "Right"
            deg < 180 -> "Lower right"
            deg == 180 -> "Bottom"
            deg < 270 -> "Lower left"
            deg == 270 -> "Left"
            else -> "Upper left"
        }
    }
}
