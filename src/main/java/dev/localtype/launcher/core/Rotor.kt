package dev.localtype.launcher.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Geometry of the rotor picker: the dial's layout, which ring a touch falls
 * in, the bearings of the visible ticks and where neighbour labels fit.
 */
object Rotor {
    /** Hub radius as a share of the rim. */
    const val HUB: Double = 0.30

    /** Fewer places than this still divide the circle as if there were this many. */
    const val LEAST_PLACES = 4

    /** Default half-angle of the label window (60 degrees). */
    const val MOST_WINDOW: Double = 1.0471975511965976

    /** Default angular room for a neighbour label (120 degrees). */
    const val NEIGHBOR_MOST: Double = 2.0943951023931953

    /** Radius where the groups ring starts, as a share of the rim. */
    const val SPLIT: Double = 0.64

    /** Past this bearing (108 degrees) labels are flipped so they don't read upside down. */
    const val TURN_OVER: Double = 1.8849555921538759

    const val WIND_MS = 260

    /** Largest dial that fits the box with [margin] on every side, sitting on the bottom edge. */
    fun dial(w: Double, h: Double, margin: Double, most: Double): Dial {
        // Rim is never negative, so a box narrower than twice the margin gives a zero-size dial.
        // For w=400, h=800, margin=16, most=300: rim=min(184, 384, 300)=184 and cy=800-16-184=600.
        val rim = max(0.0, minOf((w - 2 * margin) / 2, (h - 2 * margin) / 2, most))
        return Dial(w / 2, h - margin - rim, rim, rim * SPLIT, rim * HUB)
    }

    /**
     * The hub is not checked here, so a touch on the hub reports APPS. A touch exactly on split
     * counts as GROUPS, and touches up to reach past the rim still count.
     */
    fun ringAt(r: Double, d: Dial, reach: Double): Ring = when {
        r > d.rim + reach -> Ring.NONE
        r >= d.split -> Ring.GROUPS
        else -> Ring.APPS
    }

    fun onHub(r: Double, d: Dial): Boolean = r < d.hub

    /** Angle between neighbouring places. */
    fun step(count: Int): Float = (2 * PI / max(count, LEAST_PLACES)).toFloat()

    /**
     * This is the half-angle a chord of [width] spans at [r]. The sine is capped at 1 when the
     * width exceeds the diameter. Width 100 at r=100 gives 30 degrees, under the 60-degree
     * default.
     */
    fun windowHalf(width: Double, r: Double, most: Double = MOST_WINDOW): Double {
        if (r <= 0.0) return most
        return min(most, asin(min(1.0, width / 2 / r)))
    }

    /**
     * Usable width of each text line in a block centred at [mid], bounded by the
     * outer circle and by the wedge of half-angle [half]. Empty when the block
     * doesn't fit between [inner] and [outer].
     */
    fun lineRooms(
        lines: Int,
        lineHeight: Double,
        inset: Double,
        mid: Double,
        inner: Double,
        outer: Double,
        half: Double,
        pad: Double,
        most: Double,
    ): List<Double> {
        if (lines <= 0 || lineHeight <= 0.0) return emptyList()
        val block = lines * lineHeight
        val top = mid + block / 2
        // The 1e-9 slack keeps a block that exactly touches inner or outer from being rejected by
        // rounding.
        if (top - inset > outer + 1e-9 || top - block + inset < inner - 1e-9) return emptyList()
        return (0 until lines).map { i ->
            val y = top - i * lineHeight - inset
            // y is the line's top edge less the inset; the chord is the circle's width at that
            // height.
            val chord = sqrt(max(0.0, outer * outer - y * y)) * 2
            // The wedge narrows toward the centre, so it is measured at the line's lower edge. For
            // half=30 degrees and a lower edge at 80, the width is 80*2*tan(30)≈92.4, less twice
            // the pad.
            val wedge = max(0.0, top - (i + 1) * lineHeight + inset) * 2 * tan(half) - 2 * pad
            max(0.0, min(chord, min(wedge, most)))
        }
    }

    /** Whether the icon and the readout stacked under it both stay inside the hub circle. */
    fun hubHolds(hub: Double, icon: Double, gap: Double, readoutW: Double, readoutH: Double): Boolean {
        fun inside(width: Double, halfHeight: Double): Boolean {
            val halfWidth = width / 2
            return halfWidth * halfWidth + halfHeight * halfHeight <= hub * hub
        }

        // The stack is centred on the hub. Testing each width against the full half-height checks
        // the outer corners of the icon and of the readout.
        val halfStack = (icon + gap + readoutH) / 2
        return inside(icon, halfStack) && inside(readoutW, halfStack)
    }

    fun inWindow(turn: Float): IntRange = floor(turn).toInt()..ceil(turn).toInt()

    fun shade(across: Float): Float = (1f - abs(across)).coerceIn(0f, 1f)

    /** -1, 0 or 1: which way a tap at [bearing] steps the rotor. */
    fun tapStep(bearing: Float, half: Double): Int {
        val apart = Gear.apart(bearing, 0f)
        return when {
            abs(apart) <= half -> 0
            apart > 0f -> 1
            else -> -1
        }
    }

    /** Bearing and item of every position visible within half a turn of [turn]. */
    fun ticks(turn: Float, count: Int): List<Pair<Double, Int>> {
        if (count <= 0) return emptyList()
        val angle = step(count).toDouble()
        // reach is half the division count in positions. The 1e-6 keeps the opposite position on
        // one side only: count 6 at turn 0 gives positions -3..2, six ticks.
        val reach = PI / angle
        val first = ceil(turn - reach - 1e-6).toInt()
        val last = floor(turn + reach - 1e-6).toInt()
        return (first..last).map { p -> (p - turn) * angle to Gear.itemOf(p, count) }
    }

    fun near(position: Int, count: Int): Int = if (count <= 0) 0 else Gear.itemOf(position, count)

    fun count(index: Int, total: Int): String = "${index + 1} of $total"

    fun spoken(group: String, app: String?, index: Int, total: Int): String =
        if (app != null && total > 0) "$group, $app, ${count(index, total)}" else group

    /** Half-angle a label of [width] covers at radius [r]. */
    fun spread(width: Double, r: Double): Double {
        if (r <= 0.0) return PI
        return atan(width / 2 / r)
    }

    fun neighborRoom(half: Double, r: Double, gap: Double, most: Double = NEIGHBOR_MOST): Double {
        if (r <= 0.0) return 0.0
        // The gap is turned into an angle by dividing by r, and the room is the chord of what is
        // left. At r=100, half=30 degrees and gap 0, free is 90 degrees and the room is 200.
        val free = most - half - gap / r
        if (free <= 0.0) return 0.0
        return r * 2 * tan(free / 2)
    }

    /**
     * Places labels for the positions around the centred one, nearest first,
     * alternating sides. Each takes the first [Kind] whose [width] fits without
     * overlapping the centre window or a label already placed.
     */
    fun marks(
        count: Int,
        step: Double,
        half: Double,
        r: Double,
        gap: Double,
        least: Double,
        neighbors: Boolean = true,
        every: Boolean = true,
        width: (Int, Kind) -> Double,
    ): List<Mark> {
        if (count < 2 || r <= 0.0) return emptyList()
        // A label must sit wholly outside the centre window widened by the gap.
        val clear = half + gap / r
        val placed = ArrayList<Mark>()

        fun fits(bearing: Double, arc: Double): Boolean {
            if (abs(bearing) - arc < clear - 1e-9) return false
            return placed.none { mark ->
                val apart = abs(Gear.apart(bearing.toFloat(), mark.bearing.toFloat()).toDouble())
                // Labels must not overlap with the gap between them, and their centres must be at
                // least [least] apart along the arc.
                apart < arc + spread(mark.width, r) + gap / r - 1e-9 || apart * r < least - 1e-6
            }
        }

        // Nearest first, alternating sides. Count 5 gives 1,-1,2,-2 and count 4 gives 1,-1,2.
        val offsets = ArrayList<Int>()
        for (k in 1..count / 2) {
            offsets.add(k)
            // With an even count the opposite position is reached from both sides; add it once.
            if (-k != k - count) offsets.add(-k)
        }
        for (offset in offsets) {
            val bearing = offset * step
            if (abs(bearing) > PI + 1e-5) continue
            if (abs(offset) == 1) {
                if (!neighbors) continue
                // Entries go NAME then INITIALS, so initials are the fallback. A width of 0 or
                // less skips that kind.
                for (kind in Kind.entries) {
                    val w = width(offset, kind)
                    if (w <= 0.0) continue
                    val arc = spread(w, r)
                    // Direct neighbours are pushed out past the centre window if needed.
                    val pushed = sign(bearing) * max(abs(bearing), clear + arc)
                    if (fits(pushed, arc)) {
                        placed.add(Mark(offset, pushed, kind, w))
                        break
                    }
                }
            } else if (every) {
                for (kind in Kind.entries) {
                    val w = width(offset, kind)
                    if (w <= 0.0) continue
                    if (fits(bearing, spread(w, r))) {
                        placed.add(Mark(offset, bearing, kind, w))
                        break
                    }
                }
            }
        }
        return placed
    }

    /** Two initials for a multi-word name; a short single word as is, else its first two letters. */
    fun initials(name: String): String {
        // Counting code points keeps a surrogate pair whole.
        fun take(s: String, n: Int): String =
            s.substring(0, if (s.codePointCount(0, s.length) <= n) s.length else s.offsetByCodePoints(0, n))

        // "Mail App" gives "MA", "Calendar" gives "Ca", "Fit" stays "Fit", and blank gives "".
        val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return ""
        if (words.size >= 2) return take(words[0], 1) + take(words[1], 1)
        val word = words[0]
        if (word.codePointCount(0, word.length) <= 3) return word
        return take(word, 2)
    }

    /** Label rotation in degrees, flipped half a turn on the lower side. */
    fun tilt(bearing: Double): Float {
        val degrees = Math.toDegrees(bearing)
        // 120 degrees becomes -60 and -120 becomes 60. Bearings up to 108 degrees are left as they
        // are.
        return (if (abs(bearing) > TURN_OVER) degrees - 180 * sign(bearing) else degrees).toFloat()
    }

    fun markShade(bearing: Double, spread: Double, half: Double, fade: Double): Float {
        if (fade <= 0.0) return if (abs(bearing) - spread >= half) 1f else 0f
        // With half 0.5, spread 0.1, fade 0.2 and bearing 0.7, the shade is 0.5.
        return ((abs(bearing) - spread - half) / fade).coerceIn(0.0, 1.0).toFloat()
    }

    fun across(p: Int, turn: Float): Float = p - turn

    fun turns(count: Int): Boolean = count >= 2

    data class Dial(val cx: Double, val cy: Double, val rim: Double, val split: Double, val hub: Double)

    enum class Kind { NAME, INITIALS }

    data class Mark(val offset: Int, val bearing: Double, val kind: Kind, val width: Double)

    enum class Ring { GROUPS, APPS, NONE }
}
