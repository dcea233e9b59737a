package dev.localtype.launcher.core

import kotlin.math.abs

/**
 * The deck layout, kept free of any UI toolkit: which plates stand, where
 * they sit and how far they turn.
 */
object Plates {

    enum class Mode { PILE, COMPACT, SPREAD }

    /** One plate's place in a rest pose. */
    data class Pose(val x: Float, val y: Float, val turn: Float) {
        companion object {
            val FLAT = Pose(0f, 0f, 0f)
        }
    }

    // Geometry shares.
    const val FAN_REM = 0.45f      // sideways offset between plates, in rem
    const val PIVOT_X = 0.12f
    const val TURN_PER_DP = 0.012f // the turn that rides with a drag
    const val LIFT_PER_DP = 0.06f  // the lift that rides with a drag
    const val LIFT_DP = 14f
    const val SPREAD_WIDE_REM = 44f
    const val SPREAD_TALL_REM = 34f
    const val SPREAD_TURN = 0.6f   // the few buried plates a touch off square

    /** Resting turns per plate, repeating. */
    val TURN = listOf(-1.2f, 0.9f, -0.6f, 1.4f, -1.5f, 0.7f, 1.1f)

    /**
     * floorMod keeps negative indices in range: turn(-1) is 1.1.
     */
    fun turn(index: Int): Float = TURN[Math.floorMod(index, TURN.size)]

    const val FRONT_ROWS = 3       // the spread: a two-wide, three-tall front panel
    const val SPREAD_COLUMNS = 3   // in three columns,
    const val SPREAD_APPS = 2

    const val MOST_DEPTH = 6
    const val CLAIM_DP = 10f
    const val FAR_SHARE = 0.33f  // the drag that arms a draw, as a width share
    /**
     * The threshold is capped here, so any width over about 455 draws at 150.
     */
    const val FAR_DP = 150f
    const val FLICK_SPEED = 0.65f
    const val FLICK_DP = 30f
    const val FLY_MS = 200
    const val TUCK_MS = 480
    const val SPRING_MS = 340
    const val RESTACK_MS = 340
    const val FLY_TURN = 4f        // how far the front pitches while it goes
    const val FLY_SHARE = 0.62f    // and how far across the deck it lands
    const val PREVIEW_SHARE = 0.25f // how far the plate behind eases toward flat

    /**
     * Spread when the screen is wide and tall enough in rem; compact when the
     * pile would not fit the height; otherwise pile.
     */
    fun mode(w: Float, h: Float, rem: Float, groups: Int, head: Float, row: Float, edgeRow: Float = 48f): Mode = when {
        // The rem check keeps a zero or negative rem from reaching the division; both sides must
        // pass.
        rem > 0f && w / rem >= SPREAD_WIDE_REM && h / rem >= SPREAD_TALL_REM -> Mode.SPREAD
        // Compact when the pile would overflow the height. It counts up to seven heads, one extra
        // edgeRow once more than seven groups fold behind, three front rows and one rem. For
        // example, 5 groups with head 40, row 60 and rem 16 need 200 + 180 + 16 = 396.
        minOf(groups, MOST_DEPTH + 1) * head + (if (groups <= MOST_DEPTH + 1) 0f else edgeRow) +
            FRONT_ROWS * row + rem > h -> Mode.COMPACT
        else -> Mode.PILE
    }

    /** Keeps the saved order for groups still present, then appends the new ones. */
    fun keep(order: List<String>, names: List<String>): List<String> {
        val live = names.toSet()
        // Saved names no longer present are dropped and repeats keep their first place. A name
        // already in the saved order is not appended again.
        return (order.filter { it in live }.distinct() + names.filterNot { it in order.toSet() })
    }

    /**
     * The order groups start in: a saved order is kept for the groups still
     * present, with new ones appended; without one the given order stands.
     */
    fun restored(saved: List<String>?, names: List<String>): List<String> =
        saved?.let { keep(it, names) } ?: first(names)

    /** Moves a group to the front, leaving the rest in order. */
    fun toFront(order: List<String>, group: String): List<String> =
        if (group !in order || order.firstOrNull() == group) order
        else listOf(group) + order.filter { it != group }

    /** The front leaves to the back; the deck turns under by one. */
    fun drawn(order: List<String>): List<String> =
        if (order.size < 2) order else order.drop(1) + order.first()

    /** The last card comes back to the front; the rest move one deeper. */
    fun previous(order: List<String>): List<String> =
        if (order.size < 2) order else listOf(order.last()) + order.dropLast(1)

    /** Each group's depth in the deck; the front is 0. */
    fun depths(order: List<String>): Map<String, Int> =
        order.withIndex().associate { it.value to it.index }

    /** More than seven groups keep seven piled; the rest fold behind them. */
    fun piled(order: List<String>): List<String> = order.take(7)
    /**
     * Groups past the seventh, deepest first: with nine groups this is [9th, 8th].
     */
    fun folded(order: List<String>): List<String> = order.drop(MOST_DEPTH + 1).reversed()

    /** -1 back, +1 drawn: the direction a flight leaves and a plate comes from. */
    fun direction(dx: Float): Int = if (dx < 0f) -1 else 1

    /** The buried plates, back first. */
    fun edges(order: List<String>): List<String> = order.drop(1).reversed()

    /** Sideways offset between plates, rounded to whole pixels. */
    fun fanX(rem: Float): Float = Math.round(rem * FAN_REM).toFloat()

    /**
     * Leaves room for six fan offsets, and is zero when the room is narrower. For example, room
     * 360 and fan 7 give 318.
     */
    fun plateWidth(room: Float, fan: Float): Float = (room - MOST_DEPTH * fan).coerceAtLeast(0f)

    /** Each rear plate reveals only this much head above the plate behind it. */
    fun step(tallestHead: Float, hairline: Float = 1f): Float =
        (tallestHead - hairline).coerceAtLeast(0f)

    /** Rest height from the rear plates standing, at most seven. */
    fun top(plates: Int, step: Float, gap: Float): Float =
        (plates.coerceAtMost(MOST_DEPTH + 1) - 1).coerceAtLeast(0) * step + gap

    /**
     * Offsets grow with depth up to the sixth plate and hold there.
     */
    fun pilePose(depth: Int, fan: Float, step: Float, turn: Float): Pose =
        if (depth <= 0) Pose.FLAT
        else Pose(depth.coerceAtMost(MOST_DEPTH) * fan, -depth.coerceAtMost(MOST_DEPTH) * step, turn)

    /** What a drag means once it has decided. */
    enum class Claim { WAIT, DRAW, SCROLL }

    /**
     * A mostly vertical drag past the slop scrolls, a mostly sideways drag
     * past CLAIM_DP draws; anything smaller waits.
     */
    fun claim(dx: Float, dy: Float, slop: Float = CLAIM_DP): Claim = when {
        // Scroll is tested first, so a drag with equal dx and dy scrolls. A slop above CLAIM_DP
        // never delays it.
        abs(dy) > minOf(slop, CLAIM_DP) && abs(dy) >= abs(dx) -> Claim.SCROLL
        // Drawing always needs more than CLAIM_DP sideways, whatever slop is passed.
        abs(dx) > CLAIM_DP && abs(dx) > abs(dy) -> Claim.DRAW
        else -> Claim.WAIT
    }

    /** A drag past half the slop that is more sideways than vertical. */
    fun sideways(dx: Float, dy: Float, slop: Float): Boolean =
        abs(dx) > slop / 2 && abs(dx) > abs(dy)

    /** Blends the latest drag speed into the running velocity. */
    fun smooth(v: Float, ddx: Float, dt: Float): Float = v * 0.6f + ddx / maxOf(1f, dt) * 0.4f

    /**
     * The lift a drag shows on the front plate — raised and turned with
     * the travel.
     */
    fun dragPose(dx: Float): Pose =
        Pose(dx, -minOf(LIFT_DP, abs(dx) * LIFT_PER_DP), TURN_PER_DP * dx)

    /** How far counts as deliberately far, in width share and dp. */
    fun far(width: Float): Float = minOf(width * FAR_SHARE, FAR_DP)

    /** Far enough, or a fast flick past FLICK_DP, draws. */
    fun draws(dx: Float, v: Float, width: Float): Boolean =
        abs(dx) > far(width) || (abs(v) > FLICK_SPEED && abs(dx) > FLICK_DP)

    /** A drawn plate leaves across the deck, leaning out and away. */
    fun flyPose(dir: Int, width: Float): Pose = Pose(dir * width * FLY_SHARE, -14f, dir * FLY_TURN)
    /**
     * Returns the share of the way to the draw threshold, from 0 to 1. At width 300 the threshold
     * is 99, so dx 49.5 gives 0.5. A zero threshold counts as fully reached.
     */
    fun nearing(dx: Float, width: Float): Float = far(width).let {
        if (it <= 0f) 1f else (abs(dx) / it).coerceIn(0f, 1f)
    }

    fun passed(dx: Float, width: Float): Boolean = abs(dx) > far(width)

    /**
     * Even fully near, the plate behind moves only a quarter of the way to flat.
     */
    fun previewPose(behind: Pose, near: Float): Pose =
        lerp(behind, Pose.FLAT, near.coerceIn(0f, 1f) * PREVIEW_SHARE)

    /**
     * t is not clamped, so values outside 0..1 extrapolate.
     */
    fun lerp(a: Pose, b: Pose, t: Float): Pose =
        Pose(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.turn + (b.turn - a.turn) * t)

    /**
     * The spread mosaic: the front group takes a two-by-three home at the top
     * left, the next three stand in the right column, and the rest continue
     * in three columns below. Without a front every group flows in the columns.
     */
    data class Cell(val column: Int, val row: Int, val columns: Int = 1, val rows: Int = 1)
    fun spread(names: List<String>, front: String?): Map<String, Cell> = buildMap {
        if (front != null && front in names) put(front, Cell(0, 0, 2, FRONT_ROWS))
        var other = 0
        names.filterNot { it == front }.forEach { group ->
            val cell = when {
                // With no front, or one not among the names, groups flow row by row: other = 4
                // gives (1, 1).
                front == null || front !in names -> Cell(other % SPREAD_COLUMNS, other / SPREAD_COLUMNS)
                // The first three other groups fill column 2, rows 0 to 2, beside the front block.
                other < FRONT_ROWS -> Cell(SPREAD_COLUMNS - 1, other, 1, 1)
                else -> Cell((other - FRONT_ROWS) % SPREAD_COLUMNS, SPREAD_COLUMNS + (other - FRONT_ROWS) / SPREAD_COLUMNS)
            }
            put(group, cell)
            other += 1
        }
    }

    /** A group's whole self in one sentence: name, then count, then front. */
    fun spoken(group: String, apps: Int, front: Boolean): String =
        "$group, ${if (apps == 1) "1 app" else "$apps apps"}${if (front) ", in front" else ""}"

    /** The starting order when nothing was saved: as given. */
    fun first(names: List<String>): List<String> = names

    /** Buried plates keep a softened turn in the spread; the front stands square. */
    fun spreadTurn(depth: Int, turn: Float): Float = if (depth <= 0) 0f else turn * SPREAD_TURN
}
