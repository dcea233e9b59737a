package dev.localtype.launcher.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.ranges.IntRange

/**
 * Every rule about the radial menu, written once.
 *
 * Pure: no clocks, no android types, no animation. The view passes current
 * values in and gets decisions out.
 */
internal object RadialTree {

    private const val TURN = (PI * 2).toFloat()
    private const val HALF = PI.toFloat()

    /** The widest gap between neighbouring leaves. */
    const val MAX_STEP = PI.toFloat() / 6
    /** No tighter than this. */
    const val MIN_STEP = PI.toFloat() / 12

    const val KIND = 0.50f
    const val LEAF = 0.85f
    const val GAP = 0.07f

    /** Extra hold, in slots, before a held leaf lets go. */
    const val STICK = 0.25f
    /** Extra hold, in sectors, before a held kind lets go. */
    const val KIND_STICK = 0.12f

    /** Middle/ring boundary, in body-radii. */
    const val MIDDLE = 0.20f
    const val GIVE = 0.05f

    const val BRANCH = 0.70f

    /** The span a fan's leaves share out: half a turn. */
    const val FAN = PI.toFloat()

    /** Angle between neighbouring leaves: the half-turn shared out,
     *  clamped to [MIN_STEP]..[MAX_STEP]. */
    fun stepFor(n: Int): Float =
        if (n <= 0) MAX_STEP else (FAN / n).coerceIn(MIN_STEP, MAX_STEP)

    /** The three bands, in the thresholds selections cross them at. */
    class Zones(val middle: Float, val ring: Float, val give: Float) {
        /** The band a finger at radius `r` is in; the ring edge gives way
         *  only after [give] past it, in the direction it is crossed. */
        fun stage(r: Float, was: Stage?): Stage =
            if (r < middle) Stage.MIDDLE
            else when (was) {
                // Hysteresis: with ring 100 and give 5, entering the fan needs r > 105 and leaving
                // it needs r < 95.
                Stage.FAN -> if (r < ring - give) Stage.KINDS else Stage.FAN
                else -> if (r > ring + give) Stage.FAN else Stage.KINDS
            }
    }

    enum class Stage { MIDDLE, KINDS, FAN }

    /**
     * Band radii: the middle is at least [least], and the ring stands at
     * least [band] beyond it.
     */
    fun zones(radius: Float, least: Float, band: Float): Zones {
        // Example: radius 200, least 30 and band 40 give middle 40, ring max(100, 80) = 100 and
        // give max(10, 6.7) = 10.
        val middle = maxOf(radius * MIDDLE, least)
        val ring = maxOf(radius * 0.50f, middle + band)
        return Zones(middle, ring, maxOf(radius * GIVE, band / 6f))
    }

    /** The signed shortest turn from `b` to `a`, in (−π, π]. */
    fun apart(a: Float, b: Float): Float {
        val s = normal(a - b)
        // Exactly π stays positive, which makes the range half-open.
        return if (s > HALF) s - TURN else s
    }

    /** Wraps an angle into [0, 2π). */
    fun normal(a: Float): Float {
        val m = a % TURN
        // Kotlin's % keeps the dividend's sign, so a negative remainder is moved up by a turn.
        return if (m < 0) m + TURN else m
    }

    fun bearing(dx: Float, dy: Float): Float = Radial.bearing(dx.toDouble(), dy.toDouble()).toFloat()
    fun x(angle: Float, r: Float): Float = r * sin(angle)
    /**
     * Angle 0 maps to (0, −r) and π/2 to (r, 0).
     */
    fun y(angle: Float, r: Float): Float = -r * cos(angle)

    /**
     * Distance along the ray at [angle] from the centre to the box whose
     * edges are given relative to that centre.
     */
    fun rayTo(angle: Float, left: Float, top: Float, right: Float, bottom: Float): Float {
        val dx = sin(angle.toDouble()).toFloat()
        val dy = -cos(angle.toDouble()).toFloat()
        var t = Float.MAX_VALUE
        when {
            // On each axis only the edge the ray heads toward is tried. A component within 1e-6 of
            // zero leaves that axis unbounded instead of dividing by almost nothing.
            dx > 1e-6f -> t = minOf(t, right / dx)
            dx < -1e-6f -> t = minOf(t, left / dx)
        }
        when {
            dy > 1e-6f -> t = minOf(t, bottom / dy)
            dy < -1e-6f -> t = minOf(t, top / dy)
        }
        // A centre outside the box can give a negative distance, which is reported as 0.
        return t.coerceAtLeast(0f)
    }

    class Layout(
        val cx: Float, val cy: Float, val radius: Float,
        val readLeft: Float, val readRight: Float, val readY: Float,
        val boxLeft: Float, val boxTop: Float, val boxRight: Float, val boxBottom: Float,
        val upright: Boolean,
    ) {
        /** How far past [from] the ray at [angle] can reach inside the box. */
        fun room(angle: Float, from: Float): Float =
            (rayTo(angle, boxLeft, boxTop, boxRight, boxBottom) - from).coerceAtLeast(0f)
    }

    fun layout(
        width: Float, height: Float, top: Float,
        edge: Float, gap: Float,
        labelW: Float, labelH: Float, nameRoom: Float,
        readH: Float,
        inset: Float = 0f, readLeast: Float = 0f,
    ): Layout {
        val footW = maxOf(labelW, nameRoom)
        val topRoom = maxOf(0f, top - edge)
        val half = (height - topRoom) / 2f

        // Side by side: the wheel on the right, the read line to its left.
        val sideR = (half - edge - gap - maxOf(footW, labelH)).coerceAtLeast(0f)
        val right = width - edge
        val sideCx = right - footW - gap - sideR
        val readFrom = edge + inset
        val readLeft = readFrom + 8f
        val readRight = sideCx - sideR - gap - footW - 8f
        val tall = height >= 1.2f * width

        // Side by side unless the area is at least 1.2 times taller than wide, or the read line
        // would be narrower than readLeast.
        if (!tall && !(readRight - readLeft < readLeast)) {
            val cy = half + topRoom
            return Layout(
                sideCx, cy, sideR,
                readLeft, maxOf(readLeft, readRight), cy,
                readRight + 4f - sideCx, topRoom + edge - cy, right - sideCx, height - edge - cy,
                false,
            )
        }

        // Upright: the wheel at the bottom, the read line above it.
        val across = width - readFrom - edge
        // Vertical room for the diameter, with label room reserved twice: above and below the
        // wheel.
        val down = height - top - readH - edge - (gap + maxOf(footW, labelH)) * 2f - 8f
        val halfAcross = across / 2f
        val upR = minOf(halfAcross - gap - footW, down / 2f).coerceAtLeast(0f)
        val cx = halfAcross + readFrom
        val bottom = height - edge
        val cy = bottom - maxOf(footW, labelH) - gap - upR
        val readHalf = readH / 2f
        // The read line sits above the wheel's top labels, but never closer to top than half its
        // own height.
        val readY = maxOf(top + readHalf, cy - upR - gap - footW - 8f - readHalf)
        return Layout(
            cx, cy, upR,
            readLeft, right - 8f, readY,
            readFrom - cx, readHalf + readY + 4f - cy, right - cx, bottom - cy,
            true,
        )
    }

    /**
     * The rows of one kind's list: up to seven, no more than fit between
     * [top] and [bottom], frozen around the middle of the group.
     */
    fun kindRows(
        tree: Tree, g: Int, y: Float, row: Float, top: Float, bottom: Float,
    ): Margin.Freeze {
        val span = tree.size(g)
        if (span == 0) return Margin.Freeze(0, 0, top, row)
        // Example: a group of 20, with 100 of height and rows of 24, fits 4 rows. take is then 4,
        // and the pivot is 2 rows into the group.
        val take = minOf(7, span.coerceAtMost(((bottom - top) / row).toInt().coerceAtLeast(1)))
        return Margin.freeze(tree.groupStart(g) + take / 2, y, tree.count, row, top, bottom, take)
    }

    /**
     * One label per kind, at its own bearing outside the ring, nudged apart
     * where neighbours overlap. [Labels.apart] tells whether they all cleared.
     */
    fun labels(tree: Tree, sizes: List<Pair<Float, Float>>, ring: Float, pad: Float): Labels {
        if (tree.groups == 0) return Labels(emptyList(), true)
        // Sector centres, not yet wrapped, on the same bearings as kindAngle.
        val leaf = FloatArray(tree.groups) { (it + 0.5f) * tree.share + HALF }
        fun place(a: FloatArray) = List(tree.groups) {
            outside(normal(a[it]), ring, sizes[it].first, sizes[it].second)
        }
        val b = leaf.copyOf()
        var boxes = place(b)
        // The push stays bounded: a label may move at most to the edge of
        // its own sector.
        val room = minOf(0.6f, tree.share / 2)
        for (pass in 0 until 600) {
            var moved = false
            for (i in 0 until tree.groups) for (j in i + 1 until tree.groups) {
                if (!boxes[i].overlaps(boxes[j], pad)) continue
                // Orders the pair around the circle. When j lies within a half-turn ahead of i, i
                // is behind; otherwise the pair straddles the wrap and j is behind. The one behind
                // is pushed back and the other forward.
                val o = if (leaf[j] - leaf[i] <= HALF) i to j else j to i
                // Each nudge is 0.004 rad, and a label moves only while it stays within room of
                // its own target.
                if (b[o.first] - 0.004f >= leaf[o.first] - room) { b[o.first] -= 0.004f; moved = true }
                if (b[o.second] + 0.004f <= leaf[o.second] + room) { b[o.second] += 0.004f; moved = true }
            }
            if (!moved) break
            boxes = place(b)
        }
        // Overlap is checked again, because the pass limit or the room cap can stop the push with
        // labels still overlapping.
        return Labels(boxes, boxes.indices.all { i ->
            boxes.indices.all { j -> j <= i || !boxes[i].overlaps(boxes[j], pad) }
        })
    }

    class Labels(val boxes: List<Label>, val apart: Boolean)

    /**
     * A group's leaves fanned around the finger: the whole group when it
     * fits the half-turn, otherwise a scrolling window of it.
     */
    internal class Fan(tree: Tree, val group: Int, crossing: Float) {
        val size = tree.size(group)
        val first = tree.groupStart(group)
        val step = stepFor(size)
        /**
         * True exactly when size is at most 12. Up to 6 leaves use π/6 each, and 7 to 12 leaves
         * span exactly π, which the 1e-4 allows for after rounding. 13 leaves at π/12 span 13π/12.
         */
        val whole = size * step <= HALF + 1e-4f
        val anchor = if (whole) tree.kindAngle(group) else normal(crossing)
        /** The fractional slot that sits at [anchor]. */
        val anchorAt = if (whole) (size - 1) / 2f else tree.restPosition(crossing, group)
        /** Leaves visible at once. */
        val shown = if (whole) size else floor(HALF / step + 1e-3f).toInt()
        /**
         * The turn may run a quarter turn past the first and last leaf before it stops.
         */
        private val least = -anchorAt * step - PI.toFloat() / 2
        private val most = (size - 1 - anchorAt) * step + PI.toFloat() / 2

        fun angleOf(j: Int): Float = anchor + (j - anchorAt) * step

        /** The turn a hand at [angle] starts from, measured from [anchor]. */
        fun startTurn(angle: Float): Float = apart(angle, anchor).coerceIn(least, most)

        /** The turn after the hand moves from [from] to [to]. */
        fun turned(turn: Float, from: Float, to: Float): Float =
            if (whole) startTurn(to) else
                (turn + apart(to, from)).coerceIn(least, most)

        /** The fractional leaf index under the turn. */
        fun position(turn: Float): Float =
            if (size <= 1) 0f else (anchorAt + turn / step).coerceIn(0f, (size - 1).toFloat())

        /** A held leaf stays picked until the turn moves [stick] past its slot. */
        fun pick(turn: Float, held: Int, stick: Float = STICK): Int {
            if (size == 0) return -1
            val slot = position(turn); val s = slot.roundToInt()
            // A held leaf survives until the slot is stick + 0.5 away. With STICK 0.25, held 3
            // stays picked at slot 3.7 and gives way only past 3.75.
            return if (held in 0 until size && held != s && abs(slot - held) < stick + 0.5f) held else s
        }

        /** Indices of the leaves shown around [at]. */
        fun window(at: Int): IntRange =
            if (whole) 0 until size else
                (at - shown / 2).coerceIn(0, maxOf(0, size - shown)).let {
                    it until minOf(size, it + shown) }
    }

    data class Label(val x: Float, val y: Float, val w: Float, val h: Float, val angle: Float) {
        val left get() = x - w / 2
        val right get() = x + w / 2
        val top get() = y - h / 2
        val bottom get() = y + h / 2
        /**
         * Strict comparisons: boxes that only touch do not overlap unless pad is positive.
         */
        fun overlaps(o: Label, pad: Float = 0f) =
            left < o.right + pad && o.left < right + pad &&
                top < o.bottom + pad && o.top < bottom + pad
        fun contains(px: Float, py: Float, slack: Float = 0f) =
            px >= left - slack && px <= right + slack && py >= top - slack && py <= bottom + slack
        /** Distance from the centre to the nearest point of the box. */
        fun nearest(): Float = hypot(0f.coerceIn(left, right), 0f.coerceIn(top, bottom))
    }

    /** A label at bearing [angle], pushed outward until it clears [ring]. */
    fun outside(angle: Float, ring: Float, w: Float, h: Float): Label {
        val sx = sin(angle); val sy = -cos(angle)
        // Starts the box just outside the ring point. Scaling by 1.4 and clamping to ±1 lets a
        // diagonal bearing shift the box by its full half-size on both axes.
        var x = ring * sx + (sx * 1.4f).coerceIn(-1f, 1f) * w / 2
        var y = ring * sy + (1.4f * sy).coerceIn(-1f, 1f) * h / 2
        repeat(8) {
            val n = Label(x, y, w, h, angle).nearest()
            if (n >= ring) return Label(x, y, w, h, angle)
            // Each retry moves outward along the bearing by the shortfall plus 0.5. After 8 tries
            // the last position is returned, even if it still reaches inside the ring.
            val grow = ring - n + 0.5f
            x += sx * grow; y += sy * grow
        }
        return Label(x, y, w, h, angle)
    }

class Tree(private val sizes: List<Int>, private val gap: Float = GAP) {
    val groups: Int = sizes.size
    /**
     * Prefix sums of the sizes, with negative sizes counted as zero; starts[groups] is the leaf
     * count.
     */
    private val starts = IntArray(groups + 1) { i ->
        if (i == 0) 0 else (0 until i).sumOf { sizes[it].coerceAtLeast(0) }
    }
    val count: Int = starts[groups]
    private val groupOf = IntArray(count).also { a ->
        for (g in 0 until groups) for (i in starts[g] until starts[g + 1]) a[i] = g
    }
    val share: Float = if (groups != 0) TURN / groups else TURN

    fun groupStart(g: Int) = starts[g]
    fun size(g: Int) = starts[g + 1] - starts[g]
    fun groupAt(i: Int) = groupOf[i]

    /**
     * Sectors start at π, where the point is (0, r). Each is trimmed by half the gap at both ends,
     * and the gap is capped at a quarter of the share. With 4 groups, sector 0 runs from π + 0.035
     * to 3π/2 − 0.035.
     */
    fun sectorFrom(g: Int) = PI.toFloat() + g * share + minOf(gap, share / 4) / 2
    fun sectorTo(g: Int) = PI.toFloat() + (g + 1) * share - minOf(gap, share / 4) / 2
    fun kindAngle(g: Int) = normal(PI.toFloat() + (g + 0.5f) * share)

    fun leafAngle(i: Int): Float {
        val g = groupOf[i]
        val n = size(g)
        val from = sectorFrom(g)
        val to = sectorTo(g)
        // Leaves split the trimmed sector evenly, each at its slot's centre; this spacing is not
        // stepFor's.
        return normal(from + (i - starts[g] + 0.5f) * (to - from) / n)
    }

    /** Angles of a group's first and last leaf, unwrapped next to its
     *  kind angle. */
    fun branchFrom(g: Int) = if (size(g) > 1) kindAngle(g) +
            apart(leafAngle(starts[g]), kindAngle(g)) else kindAngle(g)
    fun branchTo(g: Int) = if (size(g) > 1) kindAngle(g) +
            apart(leafAngle(starts[g + 1] - 1), kindAngle(g)) else kindAngle(g)

    /**
     * The group whose sector holds [angle]. A [held] group keeps the
     * bearing until it is more than [stick] past the edge of its sector.
     */
    fun kindAt(angle: Float, held: Int = -1, stick: Float = KIND_STICK): Int {
        if (groups == 0) return -1
        // The bearing in sectors, counted from the first group's start.
        val at = normal(angle - PI.toFloat()) / share
        // Coerced because float rounding can make at equal to groups.
        val best = floor(at).toInt().coerceIn(0, groups - 1)
        if (held in 0 until groups && held != best && groups != 1) {
            // Circular distance, in sectors, from the held sector's centre, so the held group
            // keeps the bearing up to stick past either edge.
            val d = abs(at - (held + 0.5f)) % groups
            if ((if (d > groups / 2f) groups - d else d) < stick + 0.5f) return held
        }
        return best
    }

    /**
     * The fractional leaf index at [angle] within group [g], with the
     * middle leaf at the kind angle: clamped to 0..count−1.
     */
    fun restPosition(angle: Float, g: Int): Float {
        val n = size(g)
        if (n <= 1) return 0f
        val step = (sectorTo(g) - sectorFrom(g)) / n
        return ((n - 1) / 2f + apart(angle, kindAngle(g)) / step).coerceIn(0f, (n - 1).toFloat())
    }

    /** The leaf resting under [angle], or −1 when its group is empty. */
    fun restLeafAt(angle: Float): Int {
        val kind = kindAt(angle)
        if (kind < 0 || size(kind) == 0) return -1
        return starts[kind] + restPosition(angle, kind).roundToInt()
    }
}
}
