package dev.localtype.launcher.core

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * The well: app dots fanned over up to three concentric rings, with the geometry for placing the well and
 * its field on screen, placing labels beside dots and deciding what a touch hits. No Compose in here.
 */
object Well {

    const val NEED_DP = 300.0
    /** The shade stays up this long, fading out over the last FADE_MS unless motion is reduced. */
    const val LINGER_MS = 2000L
    const val FADE_MS = 300L
    const val DOCK_MS = 200

    /** Share of the dots placed on the outer ring; MIDDLE_SHARE is the share placed on the middle one. */
    const val OUTER_SHARE = 0.43
    const val MIDDLE_SHARE = 0.33
    const val NEAR_DP = 64.0
    /** How many dots near() returns at most by default. */
    const val NEAR_MOST = 5
    /** Largest dot size, in dp. */
    const val DOT_DP = 9.0
    /** Smallest dot size, in dp. */
    const val SMALLEST_DOT_DP = 4.0
    const val DOCKED_DP = 13.0
    /** Upper bound for the outer ring's radius, in dp. */
    const val MOST_RADIUS_DP = 240.0

    /** Smallest height of the well area and the touch size labels are widened to, in dp. */
    const val TARGET_DP = 48.0

    /** Each ring's radius as a fraction of the room's radius, outer ring first. */
    val RADII = doubleArrayOf(1.0, 0.7125, 0.425)

    /** How many of n dots sit on the outer, middle and inner ring. */
    fun counts(n: Int): IntArray {
        // The small epsilon keeps a product that should be whole, such as 0.43 × 100, from
        // rounding up through float error. For n = 10 this gives 5 outer, 4 middle and 1 inner;
        // for n = 1 it gives 1, 0, 0.
        if (n <= 0) return intArrayOf(0, 0, 0)
        val counts = IntArray(3)
        val outer = minOf(n, ceil(OUTER_SHARE * n - 1e-9).toInt())
        val rest = n - outer
        counts[0] = outer
        // minOf keeps the middle ring from taking more dots than the outer ring left, so the inner
        // count never goes negative.
        val middle = minOf(rest, ceil(n * MIDDLE_SHARE - 1e-9).toInt())
        counts[1] = middle
        counts[2] = rest - middle
        return counts
    }

    fun ringOf(i: Int, n: Int): Int {
        val counts = counts(n)
        return when {
            i < counts[0] -> 0
            i < counts[0] + counts[1] -> 1
            else -> 2
        }
    }

    /**
     * maxOf guards n = 0 against dividing by zero.
     */
    fun step(n: Int): Double = 2 * PI / maxOf(n, 1)

    /** Angle of dot i at the given turn; dot 0 sits at the top when turn is 0. */
    fun angle(i: Int, turn: Double, n: Int): Double = (i - turn) * step(n) - PI / 2

    fun dots(n: Int, turn: Double, room: Room): List<Point> {
        val counts = counts(n)
        return List(n) { i ->
            val ring = if (i < counts[0]) 0 else if (i < counts[0] + counts[1]) 1 else 2
            val a = angle(i, turn, n)
            val r = room.r * RADII[ring]
            Point(room.cx + cos(a) * r, room.cy + sin(a) * r)
        }
    }

    /**
     * Dot size is 0.75 of the arc between neighbours on its ring, clamped to 4–9 dp. With r = 200
     * dp and n = 40 on the outer ring, the arc is about 31 dp, so the dot gets the 9 dp cap.
     */
    fun dotSize(ring: Int, r: Double, n: Int, dp: Double): Double =
        (r * RADII[ring.coerceIn(0, 2)] * step(n) * 0.75).coerceIn(dp * SMALLEST_DOT_DP, dp * DOT_DP)

    /**
     * Lays out the well and the field: stacked at full size if the field gets big enough, else stacked with a
     * small well, else (on landscape screens) side by side. [tallest] gives the well's height for a width.
     */
    fun room(
        w: Double,
        h: Double,
        dp: Double,
        labelH: Double,
        rtl: Boolean = false,
        tallest: (Boolean, Double) -> Double,
    ): Room {
        val side = 24 * dp
        // The field is accepted once its shorter side reaches 80% of this, which is 300 dp or the
        // width less 32 dp, whichever is smaller.
        val need = minOf(w - 32 * dp, NEED_DP * dp)

        fun stacked(small: Boolean, mode: Mode): Room {
            val wellH = maxOf(TARGET_DP * dp, tallest(small, w - 2 * side))
            val well = Box(side, 0.0, w - side, wellH)
            val field = Box(0.0, wellH + 10 * dp, w, h - 12 * dp)
            return place(mode, small, well, field, dp, labelH)
        }

        fun size(room: Room) = minOf(room.field.width, room.field.height)

        val full = stacked(false, Mode.FULL)
        if (size(full) >= need * 0.8) return full
        val tight = stacked(true, Mode.TIGHT)
        // Portrait screens never go side by side, even when the tight field is too small.
        if (size(tight) >= need * 0.8 || w <= h) return tight

        val fieldW = minOf(h, 0.6 * w)
        val pad = 12 * dp
        val left = w - fieldW
        val top = 6 * dp
        val wellW = left - pad - top
        val most = h - 18 * dp
        // The well is made small only when the full-size well would not fit the height.
        val small = tallest(false, wellW) > most
        val wellH = minOf(most, maxOf(TARGET_DP * dp, tallest(small, wellW)))
        var well = Box(pad, top, pad + wellW, top + wellH)
        var field = Box(left, top, w, h - pad)
        // In right-to-left layouts both boxes are mirrored across the screen width, so the well
        // ends up on the right.
        if (rtl) {
            well = Box(w - well.r, well.t, w - well.l, well.b)
            field = Box(w - field.r, field.t, w - field.l, field.b)
        }
        return place(Mode.SIDE, small, well, field, dp, labelH)
    }

    private fun place(mode: Mode, small: Boolean, well: Box, field: Box, dp: Double, labelH: Double): Room {
        // The radius is half the field's shorter side, less room for labels (at least 14 dp or 0.6
        // label heights). It is at least 40 dp and at most 240 dp.
        val r = minOf(
            MOST_RADIUS_DP * dp,
            maxOf(40 * dp, maxOf(0.0, minOf(field.width, field.height)) / 2 - maxOf(14 * dp, 0.6 * labelH)),
        )
        return Room(mode, small, well, field, field.cx, field.cy, r)
    }

    /** Index of the closest dot within reach, or -1; on a tie the later dot wins. */
    fun dotAt(x: Double, y: Double, dots: List<Point>, reach: Double): Int {
        var best = -1
        var bestDistance = reach
        dots.forEachIndexed { i, p ->
            val d = hypot(p.x - x, p.y - y)
            // <= lets a later dot at equal distance replace the earlier one. Starting at reach
            // excludes anything farther.
            if (d <= bestDistance) {
                best = i
                bestDistance = d
            }
        }
        return best
    }

    /** Indices of the dots within reach, closest first, at most [most] of them. */
    fun near(x: Double, y: Double, dots: List<Point>, reach: Double, most: Int = NEAR_MOST): List<Int> =
        dots.indices.map { it to hypot(dots[it].x - x, dots[it].y - y) }
            .filter { it.second <= reach }
            .sortedBy { it.second }
            .take(most)
            .map { it.first }

    /** What a tap hits: a label under it, else a dot within reach, else the nearest label widened to target size. */
    fun tapTarget(
        x: Double,
        y: Double,
        labels: List<Pair<Box, Int>>,
        dots: List<Point>,
        reach: Double,
        target: Double,
    ): Int? {
        // The order matters: an exact label hit beats a dot, and a dot beats a widened label.
        labels.firstOrNull { it.first.contains(x, y) }?.let { return it.second }
        dotAt(x, y, dots, reach).takeIf { it >= 0 }?.let { return it }
        return labels.filter { it.first.atLeast(target, target).contains(x, y) }
            .minByOrNull { it.first.distance(x, y) }
            ?.second
    }

    /** The position nearest to [held] that shows [item], going whichever way round is shorter. */
    fun nearestPosition(held: Int, item: Int, n: Int): Int {
        if (n <= 0) return held
        val ahead = Math.floorMod(item - Gear.itemOf(held, n), n)
        // ahead runs from 0 to n − 1. Past half the way round, it steps backwards instead. For n =
        // 10 and ahead = 7, it moves −3. Exactly half goes forward.
        return if (ahead > n / 2) held + ahead - n else held + ahead
    }

    /** Indices where a new group begins. */
    fun starts(groups: List<String>): List<Int> =
        groups.indices.filter { it == 0 || groups[it] != groups[it - 1] }

    /** The start of the group [by] groups away from the one holding [item], wrapping around. */
    fun groupStep(item: Int, starts: List<Int>, by: Int): Int {
        if (starts.isEmpty()) return item
        // An item before the first start gives −1. It is treated as the first group, and floorMod
        // wraps negative steps.
        val at = starts.indexOfLast { it <= item }
        return starts[Math.floorMod(at.coerceAtLeast(0) + by, starts.size)]
    }

    /**
     * Finds a box for each anchor's label: tries each distance in [near] and eight directions around the
     * anchor's angle, keeping the first spot inside [bounds] that overlaps no taken box and no dot; null if
     * none fits. Placed labels count as taken for the anchors after them.
     */
    fun placeNames(
        anchors: List<Anchor>,
        busy: List<Box>,
        bounds: Box,
        dp: Double,
        near: DoubleArray = doubleArrayOf(11 * dp, 18 * dp),
        xs: DoubleArray = DoubleArray(0),
        ys: DoubleArray = DoubleArray(0),
        pad: Double = 0.0,
    ): List<Box?> {
        val taken = busy.toMutableList()
        val margin = 4 * dp
        // With an empty near array no distance is tried, so every label comes back null.
        val far = near.maxOrNull() ?: 0.0
        val close = ArrayList<Box>()
        val closeDots = ArrayList<Int>()
        return anchors.map { a ->
            val reach = Box(a.x - far - a.w, a.y - far - a.h, a.x + far + a.w, a.y + far + a.h)
            close.clear()
            for (box in taken) {
                if (box.overlaps(reach)) close.add(box)
            }
            closeDots.clear()
            for (i in xs.indices) {
                if (xs[i] - pad < reach.r && xs[i] + pad > reach.l && ys[i] - pad < reach.b && ys[i] + pad > reach.t) {
                    closeDots.add(i)
                }
            }
            val c = cos(a.angle)
            val s = sin(a.angle)
            // Order of preference: outward along the angle, inward, the two perpendiculars, then
            // the four diagonals. The diagonals have length √2 and are normalised below.
            val ways = arrayOf(
                c to s,
                -c to -s,
                -s to c,
                s to -c,
                (c - s) to (s + c),
                (s + c) to (s - c),
                (-c - s) to (c - s),
                (s - c) to (-c - s),
            )
            var spot: Box? = null
            search@ for (d in near) {
                for ((wx, wy) in ways) {
                    val len = hypot(wx, wy).takeIf { it > 0.0 } ?: 1.0
                    val ux = wx / len
                    val uy = wy / len
                    val cx = a.x + ux * d
                    val cy = a.y + uy * d
                    // This pushes the box outward so its near side faces the anchor. For direction
                    // (1, 0) the box starts at cx and is centred vertically.
                    val l = cx - a.w / 2 + ux * a.w / 2
                    val t = cy - a.h / 2 + a.h * uy / 2
                    val box = Box(l, t, l + a.w, t + a.h)
                    if (box.l < bounds.l + margin || box.r > bounds.r - margin ||
                        box.t < bounds.t + margin || box.b > bounds.b - margin
                    ) continue
                    if (close.any { it.overlaps(box) }) continue
                    if (closeDots.none {
                            // Dots are tested as squares of half-size pad.
                            xs[it] - pad < box.r && xs[it] + pad > box.l && ys[it] - pad < box.b && ys[it] + pad > box.t
                        }
                    ) {
                        spot = box
                        break@search
                    }
                }
            }
            // Placed labels join taken, so anchors later in the list avoid them. Earlier anchors
            // get the better spots.
            spot?.also { taken.add(it) }
        }
    }

    fun dotBoxes(dots: List<Point>, pad: Double): List<Box> =
        dots.map { Box(it.x - pad, it.y - pad, it.x + pad, it.y + pad) }

    /** The area a hand touching at (x, y) covers. */
    fun hand(x: Double, y: Double, dp: Double): Box =
        Box(x - 28 * dp, y - 26 * dp, x + 28 * dp, y + 120 * dp)

    /** The items just before and after the held one, without the held item itself. */
    fun neighbors(held: Int, n: Int): List<Int> {
        if (n < 2) return emptyList()
        val self = Gear.itemOf(held, n)
        // distinct() drops a repeat when both neighbours are the same item.
        return listOf(Gear.itemOf(held - 1, n), Gear.itemOf(held + 1, n)).distinct().filter { it != self }
    }

    /** When the name at (nx, ny) is close to the dot at (dx, dy), a wide strip on the dot's other side; else null. */
    fun wrongSide(nx: Double, ny: Double, dx: Double, dy: Double, dp: Double): Box? {
        if (hypot(nx - dx, ny - dy) > 60 * dp) return null
        val far = 10000 * dp
        val half = 30 * dp
        // A name exactly above or below the dot counts as being on the right. The strip then
        // extends left.
        return if (nx >= dx) Box(dx - far, dy - half, dx, dy + half)
        else Box(dx, dy - half, dx + far, dy + half)
    }

    fun spoken(app: String, group: String): String = "$app, $group"

    fun sweep(w: Double, h: Double, dp: Double): Pair<Point, Point> {
        val y = h - 18 * dp
        return Point(0.42 * w, y) to Point(w * 0.94, y)
    }

    fun lingerShade(ms: Long, reduced: Boolean): Float {
        if (ms >= LINGER_MS) return 0f
        // Opacity is 1 until 1700 ms, then falls linearly. At 1850 ms it is 150 / 300 = 0.5. With
        // reduced motion it drops straight from 1 to 0 at 2000 ms.
        if (!reduced && ms > LINGER_MS - FADE_MS) return (LINGER_MS - ms).toFloat() / FADE_MS
        return 1f
    }

    data class Anchor(val x: Double, val y: Double, val angle: Double, val w: Double, val h: Double)

    data class Box(val l: Double, val t: Double, val r: Double, val b: Double) {
        val width: Double get() = r - l
        val height: Double get() = b - t
        val cx: Double get() = (l + r) / 2
        val cy: Double get() = (t + b) / 2

        /**
         * Right and bottom edges are excluded, so two boxes that share an edge never both contain
         * a point.
         */
        fun contains(x: Double, y: Double): Boolean = x >= l && x < r && y >= t && y < b

        /**
         * Boxes that only touch do not overlap, so labels may sit flush against each other or
         * against dots.
         */
        fun overlaps(o: Box): Boolean = l < o.r && r > o.l && t < o.b && b > o.t

        /** This box grown around its centre to at least w by h. */
        fun atLeast(w: Double, h: Double): Box {
            val dx = maxOf(0.0, (w - width) / 2)
            val dy = maxOf(0.0, (h - height) / 2)
            return Box(l - dx, t - dy, r + dx, b + dy)
        }

        /**
         * Returns 0 for points inside the box.
         */
        fun distance(x: Double, y: Double): Double =
            hypot(maxOf(0.0, maxOf(l - x, x - r)), maxOf(0.0, maxOf(t - y, y - b)))
    }

    /** The dots of one room, with positions recomputed only when the turn changes. */
    class Field(val n: Int, val room: Room, dp: Double) {
        val ring = IntArray(n) { ringOf(it, n) }
        /**
         * Radii and sizes depend only on n and the room, so they are computed once.
         */
        private val radius = DoubleArray(n) { room.r * RADII[ring[it]] }
        val size = DoubleArray(n) { dotSize(ring[it], room.r, n, dp) }
        val xs = DoubleArray(n)
        val ys = DoubleArray(n)
        /**
         * NaN equals nothing, so the first at() call always computes positions.
         */
        var turn = Double.NaN
            private set

        fun at(turn: Double): Field {
            // The same turn reuses the cached xs and ys. Callers share this one mutable instance.
            if (turn == this.turn) return this
            this.turn = turn
            for (i in 0 until n) {
                val a = angle(i, turn, n)
                xs[i] = room.cx + cos(a) * radius[i]
                ys[i] = room.cy + sin(a) * radius[i]
            }
            return this
        }

        fun dotAt(x: Double, y: Double, reach: Double): Int {
            var best = -1
            var bestDistance = reach
            for (i in 0 until n) {
                val d = hypot(xs[i] - x, ys[i] - y)
                if (d <= bestDistance) {
                    best = i
                    bestDistance = d
                }
            }
            return best
        }

        fun near(x: Double, y: Double, reach: Double, most: Int = NEAR_MOST): List<Int> =
            (0 until n).map { it to hypot(xs[it] - x, ys[it] - y) }
                .filter { it.second <= reach }
                .sortedBy { it.second }
                .take(most)
                .map { it.first }
    }

    enum class Mode { FULL, TIGHT, SIDE }

    data class Point(val x: Double, val y: Double)

    data class Room(
        val mode: Mode,
        val small: Boolean,
        val well: Box,
        val field: Box,
        val cx: Double,
        val cy: Double,
        val r: Double,
    )
}
