package dev.localtype.launcher.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/*
 * Layout rules for the radial wheel: pure arithmetic over plain values
 * (turned item indices and pixel rectangles), shared by drawing and touch
 * so both work from the same numbers.
 */
object Escapement {

    const val FAR_COS = -0.15
    const val GAP_DP = 10f
    const val GROUP_COS = -0.2
    const val LEAST_DP = 220f
    const val LEAST_ROOM_DP = 48f
    const val LEFT_LIMIT_DP = 84f
    const val MOST_DP = 1100f
    const val NOTCH_DOWN = 0.56
    const val NOTCH_H_DP = 18f
    const val NOTCH_W_DP = 16f
    const val PAD_ACROSS_DP = 4f
    const val PAD_DOWN_DP = 2f
    const val ROOM_FOOT_DP = 8f
    const val ROOM_SHARE = 0.9
    const val ROOM_TOP_DP = 12f
    const val ROWS = 1.9
    const val TARGET_DP = 48f
    const val TARGET_LEFT_DP = 8f
    const val TURN_MS = 200

    /* ——— turning ——— */

    /** Angle between two neighbouring slots: one uniform slot per item around the full circle. */
    fun step(count: Int) = 2 * PI / max(count, 1)

    /* ——— room ——— */

    /**
     * The band the wheel may draw in.
     *
     * @property edgeTop the highest a label box may reach; defaults to [top].
     * @property edgeBottom the lowest a label box may reach; defaults to [bottom].
     */
    data class Room(
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
        val edgeTop: Float = top,
        val edgeBottom: Float = bottom,
    ) {
        val height get() = bottom - top
    }

    fun room(w: Float, readoutTop: Float, left: Float, dp: Float): Room {
        val top = dp * ROOM_TOP_DP
        // The room stays at least LEAST_ROOM_DP tall even when the readout sits high.
        val bottom = max(LEAST_ROOM_DP * dp + top, readoutTop - ROOM_FOOT_DP * dp)
        // Labels may reach from the screen's top down to the readout.
        return Room(left, top, w - 8 * dp, bottom, 0f, max(bottom, readoutTop))
    }

    /**
     * The wheel's radius: a share of the room's height, kept between the
     * least and most sizes, never so small that neighbouring labels crowd
     * each other, and when [tallest] is given, small enough that the
     * tallest label still fits beside the notch.
     */
    fun radius(
        room: Room, rowH: Float, count: Int, spacing: Float, dp: Float,
        tallest: Float = 0f,
    ): Double {
        val s = step(count)
        val least = TARGET_DP * dp
        val height = max(least, room.height).toDouble()
        val d = dp.toDouble()
        val rows = rowH * ROWS
        // rows / s makes the arc between neighbours at least 1.9 rows long.
        val r = min(MOST_DP * d, max(max(ROOM_SHARE * height, rows / s), LEAST_DP * d))
        // From four items down, neighbours are a quarter turn or more apart, and sin(step) reaches
        // zero at one or two items, so the spacing and notch limits are skipped.
        if (s >= PI / 2) return r
        val gap = (dp * GAP_DP).toDouble()
        // Neighbouring labels must stay at least one row apart.
        val low = max(rows, spacing.toDouble()) / sin(s) - gap
        val high = if (tallest <= 0f) Double.MAX_VALUE else {
            val cy = room.top + height * NOTCH_DOWN
            val capacity = min(cy - room.top, room.bottom - cy) -
                max(3.0 * d + tallest / 2.0, least / 2.0)
            // With no room beside the notch, there is no upper limit.
            if (capacity > 0.0) capacity / sin(s) - gap else Double.MAX_VALUE
        }
        // High is applied before low, so when the notch limit and the spacing rule conflict,
        // spacing wins and the radius may exceed what the notch allows.
        return max(min(r, high), low)
    }

    data class Wheel(val cx: Double, val cy: Double, val r: Double, val notchX: Double, val step: Double)

    fun wheel(w: Float, room: Room, count: Int, r: Double, dp: Float): Wheel {
        val height = max(TARGET_DP * dp, room.height).toDouble()
        val notchX = notchX(w, dp)
        return Wheel(notchX + r, room.top + height * NOTCH_DOWN, r, notchX, step(count))
    }

    /** Horizontal position of the notch, which the wheel's left edge touches. */
    fun notchX(w: Float, dp: Float): Double {
        val width = w.toDouble()
        val d = dp.toDouble()
        // The right-edge limit wins; at 400dp wide, the notch sits at 232dp.
        return min(width - 96.0 * d, max(d * 150.0, width * 0.58))
    }

    /** Width left for content between the room's left edge and the notch. */
    fun notchWidth(w: Float, room: Room, dp: Float): Float =
        max(1f, (notchX(w, dp) - GAP_DP * dp - room.left - 4 * dp).toFloat())

    /** How far an angle stands from the notch. */
    fun fromNotch(angle: Double): Double = abs(Gear.apart(angle.toFloat(), PI.toFloat()).toDouble())

    /** Length of a tooth on the rim; the first tooth of a group is longer. */
    fun tooth(r: Double, first: Boolean, dp: Float): Double =
        if (first) min(dp * 34.0, r * 0.07) else min(dp * 16.0, r * 0.035)

    fun notchTip(wh: Wheel, dp: Float): Pair<Double, Double> =
        Pair(wh.notchX + min(dp * 30.0, wh.r * 0.06) + 6 * dp, wh.cy)

    /** Whether the room is too short to show anything beside the chosen label. */
    fun constrained(room: Room, chosenHeight: Float, dp: Float): Boolean =
        room.height < max(96 * dp, chosenHeight * 1.6f)

    /** Positions within a quarter turn of [turn], at most one full ring of them. */
    fun near(turn: Float, count: Int): IntRange {
        if (count <= 0) return IntRange.EMPTY
        val half = (PI / 2) / step(count)
        val t = turn.toDouble()
        // The 1e-6 leaves out slots exactly a quarter turn away; with 8 items and turn 0, half is
        // 2 and the range is -1..1.
        val from = ceil(t - half + 1e-6).toInt()
        val to = floor(t + half - 1e-6).toInt()
        // Never returns more than count positions, so no item is listed twice.
        if (to - from + 1 > count) return from until from + count
        return from..to
    }

    /* ——— labels ——— */

    /**
     * The labels to draw: the held position's first, then the nearest
     * others (the next and previous ones before the rest) wherever they fit
     * in the room without overlapping one already placed.
     *
     * @param size measures an item's label for a given maximum width, as (width, height).
     */
    fun labels(
        count: Int,
        turn: Float,
        held: Int,
        wh: Wheel,
        room: Room,
        dp: Float,
        size: (Int, Float) -> Pair<Float, Float>,
    ): List<Label> {
        if (count <= 0) return emptyList()
        val chosen = Gear.itemOf(held, count)
        val gap = dp * GAP_DP

        fun anchorX(θ: Double) = (wh.cx + cos(θ) * (wh.r + gap)).toFloat()
        fun anchorY(θ: Double) = (wh.cy + sin(θ) * (wh.r + gap)).toFloat()

        fun label(k: Int): Label {
            val θ = angle(k, turn, wh.step)
            val x = anchorX(θ)
            val y = anchorY(θ)
            // Width available from the anchor back to the room's left edge.
            val maxWidth = max(1f, x - room.left - 4 * dp)
            val item = Gear.itemOf(k, count)
            val (width, height) = size(item, maxWidth)
            // The box is at least a touch target tall even for short text.
            val blockH = max(TARGET_DP * dp, height)
            return Label(
                item, k, θ, x, y, max(room.left, x - width - TARGET_LEFT_DP * dp),
                y - blockH / 2, x, blockH / 2 + y, maxWidth, item == chosen,
                y - height / 2, y + height / 2,
            )
        }

        val front = label(held)
        val out = mutableListOf(front)
        // In a short room, only the chosen label is shown.
        if (!constrained(room, front.bottom - front.top, dp)) {
            val pad = 3 * dp
            val half = TARGET_DP * dp / 2
            // The held item's other turns are dropped because labels compare items, not turned
            // positions.
            val order = near(turn, count)
                .filter { Gear.itemOf(it, count) != chosen }
                .sortedWith(
                    compareBy<Int>(
                        { when (it) { held + 1 -> 0; held - 1 -> 1; else -> 2 } },
                        { abs(it - turn) },
                    ),
                )
            for (k in order) {
                val θ = angle(k, turn, wh.step)
                // Only slots on the left side, and less than a quarter turn from the notch, get
                // labels.
                if (cos(θ) > FAR_COS || fromNotch(θ) >= PI / 2) continue
                val x = anchorX(θ)
                val y = anchorY(θ)
                // The anchor must leave at least LEFT_LIMIT_DP for text on its left.
                if (x - room.left < LEFT_LIMIT_DP * dp || x > room.right - pad ||
                    y < room.top + pad || y > room.bottom - pad
                ) continue
                val top = y - half
                if (top < room.edgeTop) continue
                val bottom = y + half
                if (bottom > room.edgeBottom) continue
                // A quick check with the least box before measuring the label.
                val left = max(room.left, x - TARGET_LEFT_DP * dp)
                // The least box is what any full label at this anchor would cover at minimum, so a
                // hit here means the full label would collide too, and the item is skipped before
                // being measured.
                if (out.any { overlaps(it.left, it.top, it.right, it.bottom, left, top, x, bottom, dp) }) continue
                val next = label(k)
                if (next.textTop >= room.top + pad && next.textBottom <= room.bottom - pad &&
                    next.top >= room.edgeTop && next.bottom <= room.edgeBottom &&
                    out.none {
                        overlaps(it.left, it.top, it.right, it.bottom, next.left, next.top, next.right, next.bottom, dp)
                    }
                ) out += next
            }
        }
        return out
    }

    /**
     * One placed label.
     *
     * @property item the item it names.
     * @property position the turned slot it stands at.
     * @property angle its angle on the wheel.
     */
    data class Label(
        val item: Int,
        val position: Int,
        val angle: Double,
        val anchorX: Float,
        val anchorY: Float,
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
        val maxWidth: Float,
        val chosen: Boolean,
        val textTop: Float = top,
        val textBottom: Float = bottom,
    ) {
        /**
         * Edges count as inside.
         */
        fun contains(x: Float, y: Float): Boolean = x in left..right && y in top..bottom
    }

    /* ——— group marks ——— */

    /**
     * One group's mark.
     *
     * @property group the group's index.
     * @property x the mark's anchor.
     */
    data class GroupMark(
        val group: Int,
        val x: Float,
        val y: Float,
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
    )

    /**
     * Marks for the groups whose first item sits on the visible side of the
     * wheel, inside the room and clear of the placed labels.
     *
     * @param size measures a group's mark, as (width, height).
     */
    fun groupMarks(
        starts: List<Int>,
        count: Int,
        turn: Float,
        wh: Wheel,
        room: Room,
        placed: List<Label>,
        tight: Boolean,
        dp: Float,
        size: (Int) -> Pair<Float, Float>,
    ): List<GroupMark> {
        if (tight || count <= 0) return emptyList()
        /**
         * Marks sit inside the rim, clear of the longest tooth.
         */
        val r = wh.r - tooth(wh.r, true, dp) - 8 * dp
        val taken = placed.map { floatArrayOf(it.left, it.top, it.right, it.bottom) }.toMutableList()
        val out = mutableListOf<GroupMark>()
        val pad = 3 * dp
        starts.forEachIndexed { group, start ->
            // The turned position of the group's first item nearest the current turn.
            val k = start + ((turn - start) / count).roundToInt() * count
            // Halfway between slot k and slot k + 1.
            val θ = angle(k, turn, wh.step) + wh.step / 2
            // Marks need a stricter left-side angle than labels.
            if (cos(θ) >= GROUP_COS) return@forEachIndexed
            val x = (wh.cx + cos(θ) * r).toFloat()
            val y = (wh.cy + sin(θ) * r).toFloat()
            val (width, height) = size(group)
            val half = height / 2
            val box = floatArrayOf(x, y - half, width + x, half + y)
            if (box[0] >= room.left + pad && box[2] <= room.right - pad &&
                box[1] >= room.top + pad && box[3] <= room.bottom - pad &&
                taken.none { overlaps(it[0], it[1], it[2], it[3], box[0], box[1], box[2], box[3], dp) }
            ) {
                // Accepted marks are added, so later marks keep clear of earlier ones as well as
                // of labels.
                taken += box
                out += GroupMark(group, x, y, box[0], box[1], box[2], box[3])
            }
        }
        return out
    }

    /** First item of every non-empty group. */
    fun starts(sizes: List<Int>): List<Int> {
        var at = 0
        // An empty group still moves the start along; sizes [2, 0, 3] give [0, 2].
        return sizes.mapNotNull { size -> (if (size > 0) at else null).also { at += size } }
    }

    fun groupOf(item: Int, starts: List<Int>): Int =
        starts.indexOfLast { it <= item }.coerceAtLeast(0)

    /** Steps forward to the next group's first item; a full ring when it is the same one. */
    fun toNextGroup(item: Int, starts: List<Int>, count: Int): Int {
        if (count <= 0 || starts.size < 2) return 0
        // The last group wraps to the first; with starts [0, 4, 7], count 10 and item 8, this is 2
        // steps.
        val steps = Math.floorMod(starts[(groupOf(item, starts) + 1) % starts.size] - item, count)
        return if (steps == 0) count else steps
    }

    /** Steps back to the previous group's first item, as a negative number. */
    fun toPreviousGroup(item: Int, starts: List<Int>, count: Int): Int {
        if (count <= 0 || starts.size < 2) return 0
        val steps = Math.floorMod(item - starts[Math.floorMod(groupOf(item, starts) - 1, starts.size)], count)
        return -(if (steps != 0) steps else count)
    }

    /** The shortest signed turn from [item] to [first]. */
    fun toGroup(item: Int, first: Int, count: Int): Int {
        if (count <= 0) return 0
        val steps = Math.floorMod(first - item, count)
        // An exact half turn goes forward; with count 10, 5 stays 5 and 6 becomes -4.
        return if (steps > count / 2) steps - count else steps
    }

    /** A mark's touch target, grown around it to at least [least] each way. */
    fun markTarget(m: GroupMark, least: Float): FloatArray {
        // Growth is split evenly between both sides; a side already wide enough is left as it is.
        val dx = max(0f, (least - (m.right - m.left)) / 2)
        val dy = max(0f, (least - (m.bottom - m.top)) / 2)
        return floatArrayOf(m.left - dx, m.top - dy, m.right + dx, m.bottom + dy)
    }

    /** The least distance neighbouring labels need, from the tallest neighbouring pair. */
    fun spacing(heights: List<Float>, dp: Float): Float {
        if (heights.size < 2) return 0f
        var most = 0f
        for (i in heights.indices) {
            val least = TARGET_DP * dp
            // The last height is paired with the first, since the items form a ring.
            most = max(most, (max(least, heights[i]) + max(least, heights[(i + 1) % heights.size])) / 2)
        }
        return most + PAD_DOWN_DP * dp + 1 * dp
    }

    fun spoken(app: String, group: String, item: Int, count: Int): String =
        "$app, $group, ${item + 1} of $count"

    /** Angle of slot [k]; the slot at [turn] sits at the notch. */
    fun angle(k: Int, turn: Float, step: Double): Double = (k - turn) * step + PI

    /** Whether two boxes come closer than the padding allows. */
    fun overlaps(
        al: Float, at: Float, ar: Float, ab: Float,
        bl: Float, bt: Float, br: Float, bb: Float,
        dp: Float,
    ): Boolean {
        val across = PAD_ACROSS_DP * dp
        val down = dp * PAD_DOWN_DP
        // Strict comparisons: boxes exactly the padding apart do not overlap.
        return al < br + across && ar > bl - across && at < bb + down && ab > bt - down
    }
}
