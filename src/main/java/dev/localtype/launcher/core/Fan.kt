package dev.localtype.launcher.core

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The rules of the fan home: a rail of group names along one edge, and beside it the stage where
 * the open group's apps fan out as slips. The slips in sight form a window over the group that
 * scrolls by whole slips; a `first` position is the window's first slip, fractional while it
 * moves.
 *
 * Pure: sizes are plain pixels with `dp` pixels to the dp, and times belong to the caller.
 */
object Fan {
    /** Below this many dp of height per unit of text scale the fan shows a plain column. */
    const val COMPACT_DP = 480f

    /** A stage narrower than this many ems of row text is narrow, and its names hyphenate. */
    const val NARROW_EM = 12f

    /** The most of the width the rail may take. */
    const val RAIL_MOST = 0.5f

    /** The space kept free above and below the slips, in dp. */
    const val EDGE_DP = 16f

    /** How far apart the gathered slips stand while the fan is closed, in dp. */
    const val STACK_DP = 2f

    /** The most a slip tilts while the fan opens, in degrees. */
    const val FAN_DEG = 12f

    /** From this progress on, a released fan settles open. */
    const val SETTLE = 0.5f

    enum class Tap { OPEN, CLOSE, SWAP }

    /** What a rail row that reports its place means for the group name shown beside the slips. */
    enum class RowDecision {
        /** Nothing to do. */
        Hold,

        /** The shown group is gone: another takes its place. */
        Replace,

        /** The shown group may have moved: check that it still has a safe owner. */
        Display,
    }

    /**
     * The slips in sight at rest: [count] of them, [step] apart from [top] down, [x] in from the
     * rail-side edge of the stage, and the [focus] row they gather at when closed.
     */
    data class Spread(val count: Int, val step: Float, val top: Float, val x: Float, val focus: Float)

    /**
     * A slip's pose: [x] in from the rail-side edge of the stage (negative while it is still
     * behind the rail), its [top], its tilt [rot] in degrees and its [alpha].
     */
    data class Place(val x: Float, val top: Float, val rot: Float, val alpha: Float)

    fun easeOutCubic(t: Float): Float = 1f - (1f - t) * (1f - t) * (1f - t)

    /**
     * A tap on rail [key] while rail [open] (−1 for none) stands at progress [prog]: the open rail
     * closes when it would settle open, and opens on otherwise; another rail swaps.
     */
    fun tap(open: Int, prog: Float, key: Int): Tap = when {
        open < 0 -> Tap.OPEN
        open == key -> if (settle(prog) >= 1f) Tap.CLOSE else Tap.OPEN
        else -> Tap.SWAP
    }

    /**
     * What the report of rail row [key] means for the group [shown] beside the slips, [shifted]
     * when it stands off its own row. Groups no longer among [keys] are first dropped through
     * [retain]. A shown group that is gone is replaced; until its row is among the [measured]
     * ones there is nothing to check it against; after that its own row moving, or any row
     * moving while it is shifted, calls for a check.
     */
    fun rowDecision(
        key: String,
        measured: Set<String>,
        keys: List<String>,
        shown: String,
        shifted: Boolean,
        retain: (Collection<String>) -> Boolean,
    ): RowDecision {
        retain(keys)
        return when {
            shown !in keys -> RowDecision.Replace
            shown !in measured -> RowDecision.Hold
            key == shown || shifted -> RowDecision.Display
            else -> RowDecision.Hold
        }
    }

    /** Whether every one of [keys] has reported its place. */
    fun complete(keys: List<String>, measured: Set<String>): Boolean = measured.containsAll(keys)

    /** The group of [shown] when it is still listed and its row is placed in [tops]; else null. */
    fun safeOwner(keys: List<String>, shown: Pair<String, Float>, tops: Map<String, *>): String? =
        shown.first.takeIf { it in keys && tops.containsKey(it) }

    /** The last first position of a window of [slots] over [count] slips; 0 when it does not scroll. */
    fun windowEnd(count: Int, slots: Int): Float = if (slots in 1 until count) (count - slots).toFloat() else 0f

    /** Whether slips are hidden before the window. */
    fun earlier(first: Float): Boolean = first > 0f

    /** Whether slips of the [n] are hidden after a window of [count] from [first]. */
    fun later(first: Float, n: Int, count: Int): Boolean = first + count < n

    /** The slips of the [n] that show at least in part in a window of [count] from [first]. */
    fun inSight(first: Float, n: Int, count: Int): IntRange =
        floor(first).toInt().coerceAtLeast(0)..min(n - 1, ceil(first).toInt() + count - 1)

    /** The first position after a drag of [dy] px from [from], a slip per [step]; moving up shows later slips. */
    fun scrolled(from: Float, dy: Float, step: Float, count: Int, slots: Int): Float =
        if (step <= 0f) from else (from - dy / step).coerceIn(0f, windowEnd(count, slots))

    /**
     * The whole first position a released window comes to rest at: where [speed] positions a
     * second coast it, or the nearest one when it should [snap].
     */
    fun windowRest(first: Float, speed: Float, count: Int, slots: Int, snap: Boolean): Int =
        (if (snap) first.roundToInt() else Gear.coastTarget(first, speed, count, wraps = false))
            .coerceIn(0, windowEnd(count, slots).toInt())

    /**
     * The progress of a rail drag from x [from] to [to] that began at [begin]: one [slipW], never
     * under [least] px, is the whole way; [way] is +1 when a move toward smaller x opens.
     */
    fun progress(begin: Float, from: Float, to: Float, slipW: Float, least: Float, way: Int): Float =
        (begin + way * (from - to) / max(slipW, least)).coerceIn(0f, 1f)

    /** The progress a released fan settles at: open (1) or closed (0). */
    fun settle(prog: Float): Float = if (prog >= SETTLE) 1f else 0f

    /** Whether a move of ([dx], [dy]) from the down claims a rail drag: sideways past [slop]. */
    fun claims(dx: Float, dy: Float, slop: Float): Boolean = abs(dx) > slop && abs(dx) > abs(dy)

    /** Whether the fan shows a plain column: the lesser of [minSize] and [maxHeight], in dp, is
     *  short for the text [scale]. */
    fun compact(minSize: Float, maxHeight: Float, scale: Float): Boolean =
        min(minSize, maxHeight) / max(scale, 0.01f) < COMPACT_DP

    /** Whether [lines] rail rows of twice [row] px fit [h], so each name has its first app under it. */
    fun namesFirst(h: Float, lines: Int, row: Float): Boolean = lines * 2 * row <= h

    /** The rail's width: its [widest] text plus [pad], at least [least], at most [RAIL_MOST] of [w]. */
    fun railWidth(widest: Int, pad: Float, least: Float, w: Float): Float =
        min(max(widest + pad, least), w * RAIL_MOST)

    /** A rail row's height: an even share of [h] among the [lines], never under [least]. */
    fun railRow(h: Float, lines: Int, least: Float): Float =
        if (lines <= 0) least else max(least, h / lines)

    /** A slip's width: the [stage] less [margin], at most [most]. */
    fun slipWidth(stage: Float, margin: Float, most: Float): Float = min(stage - margin, most).coerceAtLeast(0f)

    /**
     * How many of [count] slips [slotH] tall show at once in [h]: as many as fit at least
     * [finger] apart; none when a slip does not fit the stage.
     */
    fun slots(count: Int, h: Float, slotH: Float, slipW: Float, stageW: Float, finger: Float, dp: Float): Int {
        val room = h - 2 * EDGE_DP * dp
        if (count <= 0 || slipW <= 0f || slipW > stageW || room < slotH) return 0
        return (1 + floor((room - slotH) / max(finger, 1f)).toInt()).coerceIn(1, count)
    }

    /**
     * Lays out [slots] slips [slotH] tall in [h]: touching where they fit, else overlapping evenly,
     * centred on [focusY] as far as the edges allow, and centred across the stage.
     */
    fun spread(slots: Int, h: Float, slotH: Float, slipW: Float, stageW: Float, focusY: Float, dp: Float): Spread {
        val edge = EDGE_DP * dp
        val step = if (slots <= 1) slotH else ((h - 2 * edge - slotH) / (slots - 1)).coerceIn(0f, slotH)
        val height = slotH + (slots - 1).coerceAtLeast(0) * step
        val top = (focusY - height / 2).coerceIn(edge, max(edge, h - edge - height))
        return Spread(slots, step, top, ((stageW - slipW) / 2).coerceAtLeast(0f), focusY)
    }

    /**
     * The pose of the slip at [slot] (fractional while the window moves) at progress [prog]:
     * closed, the slips stand gathered behind the rail at the focus row, tilted away from it;
     * open, they lie flat at their places. Slips outside the window fade out over one slot.
     */
    fun place(spread: Spread, slot: Float, prog: Float, h: Float, slipH: Float, slipW: Float, dp: Float): Place {
        val t = easeOutCubic(prog.coerceIn(0f, 1f))
        val rest = spread.top + slot * spread.step
        val gathered = (spread.focus - slipH / 2).coerceIn(0f, max(0f, h - slipH)) + slot * STACK_DP * dp
        val top = gathered + (rest - gathered) * t
        val x = -slipW + (spread.x + slipW) * t
        // A slip below the focus row tilts down and one above it up, the more the farther.
        val rot = (1 - t) * FAN_DEG * ((rest + slipH / 2 - spread.focus) / max(h, 1f)).coerceIn(-1f, 1f)
        val outside = max(-slot, slot - (spread.count - 1)).coerceAtLeast(0f)
        return Place(x, top, rot, (1f - outside).coerceIn(0f, 1f))
    }

    /** Whether a stage [stageW] wide is narrow for row text [em] px high. */
    fun narrow(stageW: Float, em: Float): Boolean = stageW < NARROW_EM * em
}
