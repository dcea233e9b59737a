package dev.localtype.launcher.core

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.tan

/**
 * The two reels — how they turn, snap and resize — kept apart from the UI. Every
 * function is pure (plain values in, plain values out), and points are doubles so the
 * maths is JVM-testable.
 *
 * [browse] applies the cross rule: one finger binds the reel it is running, and the drag
 * crosses to the other reel only when it reaches far enough into it while moving roughly
 * sideways. [run] keeps the anchor of that sideways run. [letGo]/[wraps]/[onLine]/[settled]
 * are the snap physics and geometry; [fade]/[scale]/[edge] give a row its look;
 * [inkFloor] is the colour guard. [nameFit] is the truncation law in one place.
 */
object Reels {

    /** Which reel a drag is on: [GROUPS] left of the room's split, [APPS] from it on. */
    enum class Wheel { GROUPS, APPS }

    /**
     * The reels' room: its size, where the group reel ends and the app reel starts, the
     * touch slop and the sideways reach needed to cross. [split] lies halfway between
     * the two reels.
     */
    data class Room(
        val width: Double,
        val height: Double,
        val groupEnd: Double,
        val appStart: Double,
        val slop: Double,
        val cross: Double,
    ) {
        /**
         * With groupEnd 100 and appStart 140, the split is 120. A touch exactly on the split goes
         * to the apps reel.
         */
        val split: Double get() = (groupEnd + appStart) / 2
    }

    /** Which reel a touch is over, or null outside the room's width. */
    fun wheelAt(x: Double, room: Room): Wheel? = when {
        x < 0 || x > room.width -> null
        x < room.split -> Wheel.GROUPS
        else -> Wheel.APPS
    }

    data class BrowseDrag(
        val wheel: Wheel,
        val y: Double,
        val transferred: Boolean = false,
        val owned: Boolean = transferred,
        val downX: Double = 0.0,
        val downY: Double = y,
        val runX: Double = downX,
        val runY: Double = downY,
    )

    data class BrowseMove(
        val drag: BrowseDrag?,
        val transfer: Wheel? = null,
        val scroll: Double = 0.0,
        val claimed: Boolean = false,
    )

    /**
     * crossSlope is tan 30°, about 0.577, so a reach of 32 allows about 18.5 of vertical drift.
     */
    const val CROSS_DP = 32.0
    const val CROSS_DEGREES = 30.0
    /** Within [CROSS_DEGREES] of horizontal, movement still counts as sideways. */
    private val crossSlope = tan(Math.toRadians(CROSS_DEGREES))

    /** Starts a drag on the reel under the finger, or null outside the room. */
    fun press(x: Double, y: Double, room: Room): BrowseDrag? =
        wheelAt(x, room)?.let { BrowseDrag(it, y, downX = x, downY = y) }

    /**
     * The anchor of a sideways run: kept while the finger stays within the slop
     * vertically or within [CROSS_DEGREES] of horizontal from it, otherwise moved to
     * the finger.
     */
    fun run(runX: Double, runY: Double, x: Double, y: Double, slop: Double): Pair<Double, Double> =
        if (abs(y - runY) <= max(slop, abs(x - runX) * crossSlope)) runX to runY else x to y

    /**
     * One move of a drag. With other than one finger, or with the apps reel dragged out
     * of the room, the move yields no drag. A sideways reach of at least [Room.cross]
     * into the other reel, within [CROSS_DEGREES] of the run, hands the drag over to
     * that reel; otherwise an owned drag scrolls its reel, and a group drag claims the
     * gesture once it moves beyond the slop.
     */
    fun browse(drag: BrowseDrag, x: Double, y: Double, room: Room, pointers: Int = 1): BrowseMove {
        if (pointers != 1) return BrowseMove(null)
        // Only an apps drag ends on leaving the room; a group drag keeps going.
        if (drag.wheel == Wheel.APPS && (x !in 0.0..room.width || y !in 0.0..room.height)) {
            return BrowseMove(null)
        }

        // The anchor is updated before the cross test, so a run that turned too vertical is
        // measured from its new start.
        val runStart = run(drag.runX, drag.runY, x, y, room.slop)
        // Sideways reach toward the other reel, and whether the finger is over that reel.
        val reach = when (drag.wheel) {
            // Reach is positive toward the other reel: rightward for groups and leftward for apps.
            Wheel.GROUPS -> x - runStart.first to (x >= room.appStart)
            Wheel.APPS -> runStart.first - x to (x <= room.groupEnd)
        }
        if (
            reach.second &&
            reach.first >= room.cross &&
            abs(y - runStart.second) <= reach.first * crossSlope
        ) {
            val other = if (drag.wheel == Wheel.GROUPS) Wheel.APPS else Wheel.GROUPS
            // The run anchor restarts at the finger, so crossing back needs a fresh reach of
            // Room.cross. Scroll stays 0 on the handover move.
            return BrowseMove(
                drag.copy(wheel = other, y = y, transferred = true, owned = true, runX = x, runY = y),
                transfer = other,
            )
        }

        // Only a group drag can claim, and only once. An apps drag starts unowned and gains
        // ownership only by being handed over. Travel is measured straight from the press: with a
        // slop of 8, a move of (6, 6) is about 8.49 and claims.
        val claimed = !drag.owned && drag.wheel == Wheel.GROUPS &&
            hypot(x - drag.downX, y - drag.downY) > room.slop
        // Only an owned drag scrolls, by the finger's travel since the last move.
        val scroll = if (drag.owned) drag.y - y else 0.0
        // The claiming move itself does not scroll, because the scroll uses the ownership from
        // before this move. The y is stored on every move, so each later scroll is the travel
        // since the previous move, not since the press.
        return BrowseMove(
            drag.copy(y = y, owned = drag.owned || claimed, runX = runStart.first, runY = runStart.second),
            scroll = scroll,
            claimed = claimed,
        )
    }

    /**
     * The row a released drag settles on, or -1 for an empty list. A fling leaves the
     * current line in its direction, carrying further with speed up to [MOST_FLUNG] rows;
     * a light drag of [LIGHT] to half a row moves one row from [start]; anything else
     * rounds to the nearest row.
     */
    fun letGo(start: Int, rows: Double, velocity: Double, count: Int): Int {
        if (count <= 0) return -1
        val drift = rows - start
        return (when {
            // Extra rows come from velocity × FLING_S, rounded and capped. Velocity 20 gives 2.4,
            // rounded to 2, for one extra row. Velocity 30 gives 3.6, rounded to 4 and capped at
            // 3, for two extra rows. Velocity 3 gives 0.36, which is raised to 1, for none.
            abs(velocity) >= 3 -> {
                // A fling carries the settle toward the fling's direction: inertia, not cursor.
                val toward = if (velocity > 0) 1 else -1
                // On a line, the fling leaves it; between lines, it finishes the one it
                // was heading for.
                val nearest = rows.roundToInt()
                val line = if (abs(rows - nearest) <= ON_ROW) nearest + toward else {
                    if (toward > 0) ceil(rows).toInt() else floor(rows).toInt()
                }
                // Faster flings carry extra rows, at most [MOST_FLUNG] in all.
                line + toward * ((abs(velocity) * FLING_S).roundToInt().coerceIn(1, MOST_FLUNG) - 1)
            }
            // Drift is measured from start, not from rows. With start 4 and rows 3.7, this gives 3
            // where rounding alone would give 4.
            abs(drift) >= LIGHT && abs(drift) < 0.5 -> start + if (drift > 0) 1 else -1
            else -> rows.roundToInt()
        }).coerceIn(0, count - 1)
    }

    // The tuning: a light drag moves one row; only a fling carries further, and
    // [MOST_FLUNG] caps how far.
    const val LIGHT = 0.25
    private const val FLICK_S = 0.25
    const val FLING_ROWS_S = 3.0
    const val FLING_S = 0.12
    const val MOST_FLUNG = 3
    /** How close to a line, in rows, still counts as on it. */
    private const val ON_ROW = 0.1

    /** The row a fling heads for, looking ahead from [scroll] by [FLICK_S] times [velocity]. */
    fun flungTo(scroll: Double, velocity: Double, pitch: Double, count: Int): Int =
        onLine(scroll + velocity * FLICK_S, pitch, count)

    /** The row nearest [scroll]: -1 for an empty list, 0 without a pitch. */
    fun onLine(scroll: Double, pitch: Double, count: Int): Int =
        if (count <= 0) -1 else if (pitch <= 0.0) 0 else (scroll / pitch).roundToInt().coerceIn(0, count - 1)

    /** The index [by] steps away from [index], or null when that leaves the list. */
    fun step(index: Int, by: Int, count: Int): Int? = (index + by).takeIf { count > 0 && it in 0 until count }

    /**
     * The index to keep once the names change: where [wanted] now is, else [was] clamped
     * into the list; null for an empty list.
     */
    fun keep(names: List<String>, wanted: String?, was: Int): Int? = when {
        // With duplicate names, indexOf picks the first match.
        names.isEmpty() -> null
        else -> (wanted?.let(names::indexOf) ?: -1).takeIf { it >= 0 } ?: was.coerceIn(0, names.lastIndex)
    }

    /** The wheel's accessibility announcement. */
    fun spoken(name: String, index: Int, count: Int): String = "$name, ${index + 1} of $count"

    /** Where the reading line sits, as a share of the window height. */
    const val READ_AT = 0.62

    /**
     * The row band on the reading line: its [top] and [pitch] within the room, and the
     * room left [before] and [after] it.
     */
    data class Band(val top: Double, val pitch: Double, val before: Double, val after: Double) {
        val bottom: Double get() = top + pitch
        val middle: Double get() = top + pitch / 2
    }

    /** The band centred on the reading line, kept inside the room. */
    fun band(windowHeight: Double, roomTop: Double, roomHeight: Double, pitch: Double): Band {
        // The centre is measured from the room's top. With window 1000, roomTop 100, roomHeight
        // 800 and pitch 100, the centre is 520, top is 470, before is 470 and after is 230.
        val centre = windowHeight * READ_AT - roomTop
        // When the room is no taller than a row, the band is centred and its top may be negative.
        // In that case before is 0.
        val clamped = if (roomHeight <= pitch) roomHeight / 2
            else centre.coerceIn(pitch / 2, roomHeight - pitch / 2)
        val top = clamped - pitch / 2
        return Band(top, pitch, max(0.0, top), max(0.0, roomHeight - top - pitch))
    }

    /** Whether [count] rows are enough to fill the room before and after the band, so the reel can wrap. */
    fun wraps(count: Int, band: Band): Boolean =
        band.pitch > 0.0 && count > 1 &&
            count >= ceil(band.before / band.pitch).toInt() + 1 + ceil(band.after / band.pitch).toInt()

    /**
     * A reel's list positions. A wrapping reel of more than one item has [Int.MAX_VALUE]
     * positions that repeat its items; [itemOf] gives the item a position shows, or -1.
     */
    data class Positions(val count: Int, val wraps: Boolean) {
        val size: Int = if (wraps && count > 1) Int.MAX_VALUE else count
        fun itemOf(position: Int): Int =
            if (count <= 0) -1
            else if (wraps) RadialDial.itemOf(position, count)
            else position.takeIf { it in 0 until count } ?: -1
        /** The position showing [item], mid-range on a wrapping reel. */
        fun start(item: Int = 0): Int {
            if (count <= 0) return 0
            // The base is a multiple of count, so it shows item 0. With count 10 it is 1073741820,
            // which leaves room to scroll far both ways.
            val base = if (wraps) size / 2 / count * count else 0
            return base + item.coerceIn(0, count - 1)
        }
        /** The position showing [item] nearest [position], so a relayout never jumps a reel. */
        fun nearest(item: Int, position: Int): Int {
            // A non-wrapping reel returns the item itself and ignores position.
            if (!wraps || count <= 0) return item
            // This takes the shorter way round. With count 10, moving from item 1 to item 9 is -2,
            // not +8.
            val delta = (item - itemOf(position)).let {
                when { it > count / 2 -> it - count; it < -count / 2 -> it + count; else -> it }
            }
            // The sum is done in Long so that a position near Int.MAX_VALUE cannot overflow before
            // the clamp.
            return (position.toLong() + delta).coerceIn(0L, size.toLong() - 1).toInt()
        }
        fun step(position: Int, by: Int): Int? = step(position, by, size)
    }

    /** Whether [scroll] lies within [slack] of a row boundary; always true without a pitch. */
    fun settled(scroll: Double, pitch: Double, slack: Double = 1.0): Boolean {
        if (pitch <= 0.0) return true
        // Using floor keeps the offset in 0 until pitch even for a negative scroll. With pitch
        // 100, scroll 199.5 gives an offset of 99.5, which is within 0.5 of the next line.
        val off = scroll - floor(scroll / pitch) * pitch
        return off <= slack || pitch - off <= slack
    }

    /** A row's signed distance from the scroll position, in rows. */
    fun distance(index: Int, scroll: Double, pitch: Double): Double =
        if (pitch <= 0) 0.0 else index - scroll / pitch

    /** The scroll position from the first visible row and its pixel offset. */
    fun scroll(first: Int, offset: Int, pitch: Double): Double = first * pitch + offset

    const val NEAR = 0.7
    const val FAR = 0.6

    /**
     * How present a row is, in 0…1 over its distance from rest: falling to 0.7 at one
     * row, then more slowly, never below [floor].
     */
    fun fade(distance: Double, floor: Double = 0.0): Double {
        val d = abs(distance)
        return (when {
            // Distance 1 gives 0.7, distance 4 gives 0.4, and distance 8 reaches 0 unless floor
            // holds it up.
            d <= 1.0 -> 1.0 - d * 0.3
            else -> 0.7 - (d - 1.0) * 0.1
        }).coerceIn(floor.coerceIn(0.0, 1.0), 1.0)
    }

    /**
     * A row's size over its distance: 1 at rest, shrinking to 0.7 by half a row, held
     * there up to one row, then slowly down to no less than 0.6.
     */
    fun scale(distance: Double): Double {
        val d = abs(distance)
        return when {
            // Distance 0.25 gives 0.85. The last branch reaches its 0.6 minimum at 3.5 rows.
            d <= 0.5 -> 1.0 - d / 0.5 * (1.0 - NEAR)
            d <= 1.0 -> 0.7
            else -> max(0.6, 0.7 - (d - 1.0) * 0.04)
        }
    }

    /**
     * The first scale, from the Almanac's steps down to [floor], at which the name fits
     * [width] in at most [most] lines; otherwise [floor] as not fitting.
     * [measure] shapes one size: widths in slot order plus the space advance.
     */
    fun nameFit(measure: (Double) -> Pair<List<Double>, Double>, width: Double, most: Int, floor: Double): Almanac.Fit {
        val at = floor.coerceIn(0.01, 1.0)
        // Steps below the clamped floor are dropped and the floor is always tried last. Duplicates
        // are removed, so no scale is measured twice.
        val ladder = (Almanac.smaller(floor = at).filter { it >= at } + at).distinct()
        for (scale in ladder) {
            val (widths, gap) = measure(scale)
            // A null line count is skipped, as if nothing fit at that scale.
            Checker.lines(widths, gap, width)?.let { lines ->
                if (lines <= most) return Almanac.Fit(scale, lines, whole = true)
            }
        }
        return Almanac.Fit(at, 1, whole = false)
    }

    /**
     * How much of a row at [distance] from the band stays inside the room: 1 while its
     * centre is a pitch or more from both ends, falling to 0 at an end.
     */
    fun edge(distance: Double, band: Band, roomHeight: Double): Double {
        if (band.pitch <= 0.0) return 1.0
        val centre = band.middle + distance * band.pitch
        // With the band above, distance -5 puts the centre at 20, giving 0.2. Distance 3 puts it
        // at 820, giving 0.
        return min(centre / band.pitch, min((roomHeight - centre) / band.pitch, 1.0)).coerceAtLeast(0.0)
    }

    /**
     * The smallest share of [ink] mixed into [paper] that still reaches [ratio] contrast
     * against the paper; 1 when even full ink falls short.
     */
    fun inkFloor(ink: Int, paper: Int, ratio: Double = 4.5): Double {
        if (Hues.contrast(ink, paper) < ratio) return 1.0
        var lo = 0.0; var hi = 1.0
        // 24 halvings narrow the range to about 6e-8. hi only ever holds a share that passed the
        // test, or its starting 1.
        repeat(24) {
            val mid = (lo + hi) / 2
            // Bisect the mix, keeping the upper end legible.
            if (Hues.contrast(Hues.mix(paper, ink, mid), paper) >= ratio) hi = mid else lo = mid
        }
        return hi
    }
}
