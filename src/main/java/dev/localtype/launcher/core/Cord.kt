package dev.localtype.launcher.core

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * The geometry of the cord: every coordinate, width and hit test, and no rendering.
 * Pure Kotlin, so the layout can be computed without Android.
 */
object Cord {
    /** The gutter between the cord's ends and the left/right screen edges, in dp. */
    const val GUTTER_DP = 24f

    /** The least sag of the cord, in dp. */
    const val SAG_MIN_DP = 22f

    /** The most sag of the cord, in dp. */
    const val SAG_MAX_DP = 84f

    /** The share of the free height the sag takes before clamping. */
    const val SAG_SHARE = 0.16f

    /** x spacing between the ranks of the named band, in dp. */
    const val S0_DP = 20f

    /** x spacing between the ranks beyond the named band, in dp. */
    const val S1_DP = 8f

    /** How far below the cord a touch still hits a tag, in dp. */
    const val CORD_BELOW_DP = 44f

    /** How far above the cord a touch still hits a tag, in dp. */
    const val CORD_ABOVE_DP = 28f

    /** How far sideways from a tag a touch still hits it, in dp. */
    const val CORD_NEAR_DP = 24f

    /** A drag of this many [S0_DP] spacings moves the position by one item. */
    const val DRAG_SPAN = 1.5f

    const val DROP_TAG_DP = 9f

    const val KNOT_DP = 3.2f

    const val FOOT_DP = 16f

    /** The space above the cord, in dp. */
    const val TOP_DP = 14f

    /** The inset of a lane from the gutter, in dp. */
    const val PAD_DP = 11f

    /** How far a post rises above the cord's ends, in dp. */
    const val POST_RISE_DP = 12f

    /** The space between the cord and the lanes, and above the readout, in dp. */
    const val DROP_DP = 16f

    /** The space left free above the readout, on top of [DROP_DP], in dp. */
    const val FOOT_GAP_DP = 8f

    /** Vertical gap between lanes, in dp. */
    const val GAP_DP = 6f

    /** How far a post reaches below the cord's ends, in dp. */
    const val POST_FOOT_DP = 18f

    /** The share of words whose width [wordWidth] must cover. */
    const val WHOLE_WORDS = 0.95f

    /** Touch target and least lane height, in dp. */
    const val TARGET_DP = 48f

    /** The most named ranks on each side. */
    const val KMAX = 6

    /** The least lane width, in font sizes. */
    const val MIN_EM = 5.5f

    /** The least lane width for large text, in font sizes. */
    const val MIN_EM_LARGE = 3.4f

    // ---- geometry ---------------------------------------------------------

    /** The signed ring distance from [pos] to item [i], wrapped into the ring of [n]. */
    fun signedU(i: Int, pos: Float, n: Int): Float = wrap(i - pos, n)

    /** The item nearest to [pos]. */
    fun nearest(pos: Float, n: Int): Int = Gear.itemOf(pos.roundToInt(), n)

    /** Ring distance from the focal sitting place. */
    fun level(u: Float): Int = abs(u.roundToInt())

    /** +1 right of center, -1 left, 0 at it. */
    fun side(u: Float): Int = u.roundToInt().sign

    /** A tag's alpha: full near a sitting place, down to 0.4 between sitting places. */
    fun fade(u: Float): Float = 1f - (abs(u - u.roundToInt()) - 0.3f).coerceAtLeast(0f).div(0.2f).coerceAtMost(1f) * 0.6f

    /** The integer position that brings item [i] to the center the short way round. */
    fun bring(i: Int, pos: Float, n: Int): Int = (pos + signedU(i, pos, n)).roundToInt()

    // ---- stacked filter groups ---------------------------------------------

    /** Where each non-empty group's items begin in the combined list. */
    fun starts(sizes: List<Int>): List<Int> {
        val out = ArrayList<Int>()
        var at = 0
        for (size in sizes) {
            // Empty groups get no start, so sizes [3, 0, 2] give [0, 3].
            if (size > 0) out += at
            at += size
        }
        return out
    }

    /** The group that owns item [i]: the last group starting at or before it, else the last group;
     *  -1 when there are no groups. */
    fun groupAt(i: Int, starts: List<Int>): Int {
        if (starts.isEmpty()) return -1
        val g = starts.indexOfLast { it <= i }
        // The first start is always 0, so only a negative item falls back to the last group.
        return if (g < 0) starts.size - 1 else g
    }

    /** The signed step from item [at] to the first item of the group [by] groups away,
     *  going right when [by] is positive and left otherwise. */
    fun groupStep(at: Int, by: Int, starts: List<Int>, n: Int): Int {
        if (starts.isEmpty() || n <= 0) return 0
        val target = starts[Gear.itemOf(groupAt(at, starts) + by, starts.size)]
        // A zero by takes the left branch and steps back to the start of the current group.
        return if (by > 0) Gear.itemOf(target - at, n) else -Gear.itemOf(at - target, n)
    }

    /**
     * The knot labels, greedy from left to right: a label shows the group's name when it
     * fits the gap before the next knot, else its initials, else nothing; a label that would
     * overlap the previous one is skipped. [knots] are `(x, group)`; [full]/[short] give a
     * group's name and initials width. The result is ordered by x.
     */
    fun knotLabels(
        knots: List<Pair<Float, Int>>,
        right: Float, least: Float,
        gap: Float, pad: Float,
        full: (Int) -> Float,
        short: (Int) -> Float,
    ): List<KnotLabel> {
        val sorted = knots.sortedBy { it.first }
        val out = ArrayList<KnotLabel>()
        var free = Float.NEGATIVE_INFINITY
        for (i in sorted.indices) {
            val (x, group) = sorted[i]
            val slot = x - pad
            // A label whose left edge falls inside the run reserved by the previous label is
            // dropped.
            if (slot < free) continue
            // The room runs to the next knot even when that knot's label is later skipped, and to
            // right for the last knot.
            val room = (sorted.getOrNull(i + 1)?.first ?: right) - x - gap
            val kind = when {
                full(group) <= room -> Rotor.Kind.NAME
                short(group) <= room -> Rotor.Kind.INITIALS
                else -> continue
            }
            val width = if (kind == Rotor.Kind.NAME) full(group) else short(group)
            out += KnotLabel(group, x, kind, width)
            // The reserved run is at least least wide, so short initials still keep room after
            // them. With x 100, pad 4, width 10 and least 40, free becomes 136.
            free = slot + maxOf(width + 2 * pad, least)
        }
        return out
    }

    /** The width that covers [WHOLE_WORDS] of the given word widths. */
    fun wordWidth(longest: List<Float>): Float =
        if (longest.isEmpty()) 0f else longest.sorted().let { it[(ceil(it.size * WHOLE_WORDS).toInt() - 1).coerceIn(0, it.size - 1)] }

    /** How a sitting-place tag is read aloud. */
    fun spoken(app: String, group: String): String =
        if (group.isBlank()) app else "$app, $group"

    data class KnotLabel(val group: Int, val x: Float, val kind: Rotor.Kind, val width: Float)

    // ---- layout -----------------------------------------------------------

    data class Room(val w: Float, val h: Float, val dp: Float, val readout: Float, val large: Boolean)

    /** How many lines a caption at [level] may take. */
    fun maxLines(level: Int): Int = if (level <= 0) 2 else 3

    /** How much of the lane width the text at [level] may take. */
    fun share(level: Int, large: Boolean): Float = when {
        level <= 0 -> 1f
        level == 1 -> if (large) 0.80f else 0.88f
        else -> if (large) 0.72f else 0.80f
    }

    /** A cache key unique to an item at a level and side. */
    fun textKey(i: Int, level: Int, side: Int): Long = (i.toLong() * 7 + level) * 3 + (side + 1)

    /** [d] wrapped into `[-n/2, n/2)`; 0 for an empty ring. */
    fun wrap(d: Float, n: Int): Float {
        if (n <= 0) return 0f
        val ring = n.toFloat()
        val half = ring / 2f
        // Kotlin's float % keeps the dividend's sign, so adding ring makes it non-negative before
        // shifting by half. With n = 10 and d = -7 this gives (-7 + 10 + 5) % 10 - 5 = 3, and d =
        // 5 maps to -5.
        return (d % ring + ring + half) % ring - half
    }

    data class Lane(val level: Int, val top: Float, val height: Float, val width: Float)

    data class Layout(
        val w: Float, val h: Float, val dp: Float,
        val gutter: Float, val s0: Float, val s1: Float,
        val pad: Float, val drop: Float,
        val k: Int,
        val compact: Boolean,
        val top0: Float, val sagD: Float,
        val readoutTop: Float, val readoutH: Float,
        val lanes: List<Lane>,
    ) {
        /** The center line's x. */
        val c: Float get() = w / 2f

        /** Half the cord's span between its gutters. */
        val half: Float get() = (w / 2f) - gutter

        /** The cord's deepest point. */
        val sagY: Float get() = top0 + sagD

        /** The posts' top. */
        val postTop: Float get() = top0 - dp * POST_RISE_DP

        /** The posts' bottom. */
        val postBottom: Float get() = top0 + dp * POST_FOOT_DP

        /** The ranks spaced by [s0] on each side. */
        val named: Int get() = if (compact) 1 else k

        /** A third of the width between the lane insets. */
        val third: Float get() = (w - 2f * gutter - 2f * pad) / 3f

        /** The signed x offset from the center of ring distance [u]: [s0] per rank in the
         *  named band, [s1] beyond it. */
        fun fish(u: Float): Float {
            val a = abs(u)
            // The band reaches half a rank past the last named rank, and fish stays continuous
            // there. With named 6, s0 20 and s1 8, u = 8 gives 1.5 * 8 + 130 = 142.
            val edge = named + 0.5f
            val d = if (a <= edge) a * s0
            else (a - edge) * s1 + s0 * edge
            return sign(u) * d
        }

        /** The x of ring distance [u]. */
        fun x(u: Float): Float = c + fish(u)

        /** The cord's y at [x] — a parabola through the gutters. */
        fun cordY(x: Float): Float {
            // y grows downward, so the center is the lowest point at sagY and the gutters sit at
            // top0. With no span, the cord is flat at sagY.
            val t = if (half > 0f) (x - c) / half else 0f
            return top0 + sagD * (1f - t * t)
        }

        /** Whether [x] lies between the gutters. */
        fun between(x: Float): Boolean = x >= gutter && x <= w - gutter
    }

    /**
     * Picks the most named ranks (up to [KMAX]) whose lanes are wide enough for their text and
     * fit the height, or the compact form when none do, and places the lanes below the cord.
     */
    fun layout(
        room: Room,
        font: (Int) -> Float,
        tallest: (index: Int, width: Float) -> Float,
        word: (Int) -> Float = { 0f },
    ): Layout {
        val dp = room.dp
        val w = room.w
        val gutter = GUTTER_DP * dp; val s0 = S0_DP * dp
        val pad = PAD_DP * dp; val drop = DROP_DP * dp
        val gap = GAP_DP * dp
        val c = w / 2f
        val readout = room.readout
        val s1 = S1_DP * dp
        // The lowest y the lanes may reach.
        val bottom = room.h - (readout + drop) - FOOT_GAP_DP * dp
        var top0 = TOP_DP * dp
        val span = bottom - top0
        val target = TARGET_DP * dp
        var sagD = (SAG_SHARE * span).coerceIn(SAG_MIN_DP * dp, SAG_MAX_DP * dp)
        val heights = HashMap<Int, Float>()
        val minEm = if (room.large) MIN_EM_LARGE else MIN_EM

        // Level 0 spans both gutters. Level L runs from its rank's edge to one gutter: with w 400
        // and dp 1, level 1 is 200 - 30 - 24 - 11 = 135.
        fun laneWidth(level: Int): Float =
            if (level == 0) w - 2 * gutter else c - (level + 0.5f) * s0 - gutter - pad

        // laneWidth does not depend on k, so one cached height per level serves every k tried and
        // the final placement.
        fun laneHeight(level: Int): Float =
            heights.getOrPut(level) { maxOf(target, tallest(level, laneWidth(level))) }

        var k = KMAX
        while (k > 0) {
            if ((1..k).all { laneWidth(it) >= maxOf(font(it) * minEm, word(it)) }) {
                var needed = top0 + sagD + drop
                // This counts k + 1 lanes, including level 0, each with its gap.
                for (level in k downTo 0) needed += laneHeight(level) + gap
                if (needed <= bottom) break
            }
            // k also drops when the widths fail, so the loop ends at the largest fitting k, or at
            // 0 without testing k = 0.
            k--
        }
        val compact = k == 0

        // The compact form has a single lane a third wide.
        val columnH = if (compact) {
            val third = (w - 2f * gutter - 2f * pad) / 3f
            // The single lane is tall enough for both the level 0 and the level 1 text at a third
            // of the width.
            maxOf(target, maxOf(tallest(0, third), tallest(1, third)))
        } else 0f
        val stack = if (compact) {
            columnH + gap + drop
        } else {
            var total = drop
            for (level in k downTo 0) total += laneHeight(level) + gap
            total
        }

        // Spare height deepens the sag a little and moves the cord down.
        val slack = bottom - (top0 + sagD + stack)
        if (slack > 0f) {
            // The sag grows by at most half the slack, and only up to 20% of span. Three quarters
            // of the remaining slack lowers the cord. With slack 100, span 400 and sagD 64, the
            // sag grows by 16 and top0 by 63.
            val deeper = minOf(slack * 0.5f, maxOf(0f, span * 0.2f - sagD))
            sagD += deeper
            top0 += (slack - deeper) * 0.75f
        }

        // The layout is built without lanes first, so cordY and sagY use the final top0 and sagD
        // while the lanes are placed.
        val scene = Layout(
            w, room.h, dp, gutter, s0, s1, pad, drop,
            k = k, compact = compact, top0 = top0, sagD = sagD,
            readoutTop = room.h - readout, readoutH = readout, lanes = emptyList(),
        )
        val lanes = if (compact) {
            listOf(Lane(0, scene.sagY + drop, columnH, scene.third))
        } else {
            // Outer lanes first: each starts below the cord at its rank and below the lane before.
            val built = arrayOfNulls<Lane>(k + 1)
            var ceiling = Float.NEGATIVE_INFINITY
            for (level in k downTo 0) {
                // Each lane top stays drop below the cord at its rank's inner edge, where level 0
                // uses the center, and gap below the outer lane placed before it. Inner lanes
                // therefore sit lower.
                val top = maxOf(ceiling + gap, scene.cordY(c + maxOf(0f, level - 0.5f) * s0) + drop)
                built[level] = Lane(level, top, laneHeight(level), laneWidth(level))
                ceiling = top + laneHeight(level)
            }
            // The loop fills every slot from k down to 0, so none is null.
            built.map { it!! }
        }
        return scene.copy(lanes = lanes)
    }

    /** The item whose tag is hit at ([x], [y]), or -1. */
    fun tagAt(x: Float, y: Float, layout: Layout, pos: Float, n: Int): Int {
        val dp = layout.dp
        // Touches past the ends are tested against the cord's end height.
        val cordY = layout.cordY(x.coerceIn(layout.gutter, layout.w - layout.gutter))
        // The band is uneven: 28 dp above the cord and 44 dp below it.
        if (y < cordY - CORD_ABOVE_DP * dp || y > cordY + CORD_BELOW_DP * dp) return -1
        var best = Float.MAX_VALUE
        var found = -1
        for (i in 0 until n) {
            val tagX = layout.x(signedU(i, pos, n))
            if (layout.between(tagX)) {
                val d = abs(tagX - x)
                // Strict < keeps the lower index on a tie.
                if (d < best) {
                    found = i
                    best = d
                }
            }
        }
        // With no tag between the gutters, best stays MAX_VALUE and this returns -1.
        return if (best < dp * CORD_NEAR_DP) found else -1
    }

    /** The position after dragging [dx] from position [p0]. */
    fun dragged(p0: Float, dx: Float, s0: Float): Float = p0 - dx / (s0 * DRAG_SPAN)
}
