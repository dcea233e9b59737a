package dev.localtype.launcher.core

import kotlin.math.max
import kotlin.math.min

/**
 * Layout arithmetic for the grid: slots, columns, fitting scales and row heights.
 *
 * Pure: group in, plan out.
 */
object Almanac {

    /** The chosen scale, the lines the words take at it, and whether they fit whole. */
    data class Fit(val scale: Double, val lines: Int, val whole: Boolean)

    /** Slot 0 reads; up to the caption count get caption slots; the rest are counted as [more]. */
    data class Slots(val reading: Int?, val captions: List<Int>, val more: Int)

    /** Uniform columns: left edges, one shared width, and the rule positions between them. */
    data class Columns(val lefts: List<Double>, val width: Double, val rules: List<Double>)

    /** One rung: how many captions a cell shows and whether the overflow line shows. */
    data class Level(val captions: Int, val more: Boolean = true)

    /** One cell's demand: app count, top height, caption heights and the overflow line's height. */
    data class Need(val apps: Int, val top: Double, val captions: List<Double>, val more: Double)

    /** The first app reads; the next ones, up to [captions], get captions; the rest are counted. */
    fun slots(apps: Int, captions: Int = CAPTIONS): Slots = when {
        /**
         * No apps means no reading slot; otherwise captions are capped at apps - 1, e.g. 5 apps
         * with 2 captions give reading 0, captions [1, 2] and 2 more.
         */
        apps <= 0 -> Slots(null, emptyList(), 0)
        else -> Slots(0, (1..min(max(0, captions), apps - 1)).toList(), apps - 1 - min(max(0, captions), apps - 1))
    }

    /** The overflow line for [n] apps beyond the captions. */
    fun more(n: Int) = "and $n more"

    /** The cell's spoken description: group name and app count. */
    fun spoken(group: String, apps: Int) =
        "$group, ${if (apps == 1) "1 app" else "$apps apps"}"

    /** Splits [width] into [count] even columns with a rule centred in each gutter. */
    fun columns(width: Double, count: Int = COLUMNS, gutter: Double): Columns {
        // At least one column, so the divide below never hits zero.
        val count = max(1, count)
        // Width 300, gutter 15, 3 columns give width 90, lefts 0, 105, 210 and rules 97.5, 202.5.
        val w = ((width - (count - 1) * gutter) / count).coerceAtLeast(0.0)
        val lefts = (0 until count).map { it * (w + gutter) }
        val rules = (1 until count).map { it * (w + gutter) - gutter / 2 }
        return Columns(lefts, w, rules)
    }

    /** Finds the largest scale at which the words fit [width] within [most] lines. */
    fun fit(words: List<Double>, space: Double, width: Double, most: Int = 2,
            step: Double = STEP, shrinkFirst: Boolean = true, floor: Double = step * step): Fit =
        fit({ s -> words.map { it * s } to space * s }, width, most, step, shrinkFirst, floor)

    /**
     * Tries (scale, line cap) pairs in order; with [shrinkFirst] one line at the first two scales
     * is preferred over more lines. Falls back to the smallest scale, marked not whole.
     */
    fun fit(measure: (Double) -> Pair<List<Double>, Double>, width: Double, most: Int = 2,
            step: Double = STEP, shrinkFirst: Boolean = true, floor: Double = step * step): Fit {
        // With the defaults this is [1.0, 0.82, 0.6724], since the floor equals step squared.
        val scales = smaller(step, floor)
        // Plan entries revisit the same scale index, so each scale is measured once and cached.
        val lines = HashMap<Int, Int?>()
        fun lines(i: Int) = lines.getOrPut(i) {
            val (widths, space) = measure(scales[i])
            Checker.lines(widths, space, width)
        }
        // Order is the preference: with shrinkFirst a single line at scale 1.0 or step beats more
        // lines at full size.
        val plan = if (shrinkFirst) listOf(0 to 1, 1 to 1, 0 to most, 1 to most, 2 to 1, 2 to most)
            else (0..2).map { it to most }
        for ((s, c) in plan + (3 until scales.size).map { it to most }) {
            val n = if (s < scales.size) lines(s) else null
            // A null line count never counts as fitting.
            if (n != null && n <= c) return Fit(scales[s], n, true)
        }
        // Nothing fit, so the smallest scale is returned with one line and whole false.
        return Fit(scales.last(), 1, false)
    }

    /** Scales from 1.0 down by [step], ending at [floor]. */
    fun smaller(step: Double = STEP, floor: Double = step * step): List<Double> {
        val out = mutableListOf(1.0, step, step * step)
        // The 1e-9 slack keeps float error from adding a near-duplicate scale just above the
        // floor.
        while (out.last() * step > floor + 1e-9) out.add(out.last() * step)
        if (floor < out.last() - 1e-9) out.add(floor)
        return out
    }

    /** The biggest column count that still carves a [least]-wide column. */
    fun count(width: Double, gutter: Double, least: Double): Int =
        (3 downTo 2).firstOrNull { (width - (it - 1) * gutter) / it >= least } ?: 1

    /** The height a cell needs on [level]: top, shown captions, and the overflow line if any. */
    fun height(need: Need, level: Level): Double {
        val slots = slots(need.apps, level.captions)
        return need.top + need.captions.take(slots.captions.size).sum() +
            if (slots.more > 0 && level.more) need.more else 0.0
    }

    /** The height of each row, a row as tall as its tallest cell on the rung [level]. */
    fun rows(needs: List<Need>, level: Level, columns: Int = COLUMNS): List<Double> =
        needs.chunked(max(1, columns)).map { row -> row.maxOf { height(it, level) } }

    /** The rungs, most to least: the first that fits the [room] is chosen. */
    fun level(needs: List<Need>, room: Double, columns: Int = COLUMNS): Level =
        LEVELS.firstOrNull { rows(needs, it, columns).sum() <= 0.5 + room } ?: LEVELS.last()

    /** Spread the leftover [room] as even vertical leading, capped at the [most] a row may take. */
    fun spread(rows: List<Double>, room: Double, most: Double): List<Double> {
        if (rows.isEmpty()) return rows
        // Leading is never negative, so rows that exceed the room keep their heights.
        val gap = ((room - rows.sum()) / rows.size).coerceIn(0.0, max(0.0, most))
        return rows.map { it + gap }
    }

    /** Two columns when every half fits whole, else one. */
    fun pageColumns(halves: List<Fit>): Int =
        if (halves.all { it.whole }) 2 else 1

    /** App indices grouped into rows of [columns]. */
    fun pageRows(apps: Int, columns: Int): List<List<Int>> =
        (0 until max(0, apps)).chunked(max(1, columns))

    /**
     * Ordered richest first; the last rung is used when none fits.
     */
    val LEVELS = listOf(Level(2), Level(1), Level(0), Level(0, more = false))
    const val STEP = 0.82
    const val COLUMNS = 3
    const val CAPTIONS = 2
}
