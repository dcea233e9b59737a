/*
 * Works out the disc diameters, tile widths and line wrapping for a row of tiles sized by how
 * often or how recently each was used. A diameter comes from a share in 0..1. The square of the
 * diameter grows linearly from DMIN² to DMAX², so disc area tracks the share.
 */
package dev.localtype.launcher.core

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object Marbles {

    const val DMIN = 2.25

    const val DMAX = 3.25

    const val ICON_SHARE = 0.6

    const val ICON_LEAST = 20.0

    private const val EPSILON = 0.5

    /**
     * Share 0.5 gives sqrt(5.0625 + 5.5 × 0.5) ≈ 2.795.
     */
    val MIDDLE = diameter(1.0, 2.0)

    fun diameter(opens: Double, most: Double): Double {
        val share = if (most > 0) (opens / most).coerceIn(0.0, 1.0) else 0.0
        return sqrt(DMIN * DMIN + (DMAX * DMAX - DMIN * DMIN) * share)
    }

    fun diameters(opens: List<Double?>, counting: Boolean): List<Double> {
        // Null counts are treated as 0. An empty list also yields a maximum of 0, so every result
        // becomes MIDDLE.
        val most = opens.fold(null as Double?) { high, opened -> maxOf(high ?: 0.0, opened ?: 0.0) } ?: 0.0
        if (!counting || most <= 0.0) return opens.map { MIDDLE }
        return opens.map { diameter(it ?: 0.0, most) }
    }

    fun byPlace(tiles: List<Tile>, order: UseOrder): List<Double> {
        val ranks = tiles.map(order::rank)
        // Ranks equal to Int.MAX_VALUE are left out here and fall back to DMIN below.
        val distinct = ranks.filter { it != Int.MAX_VALUE }.distinct().sorted()
        if (distinct.isEmpty()) return tiles.map { MIDDLE }
        // The lowest rank gets share 1 (DMAX) and the highest gets 1/n. With four distinct ranks
        // the shares are 1, 0.75, 0.5 and 0.25.
        val diameters = distinct.indices.associate { place ->
            distinct[place] to diameter((distinct.size - place).toDouble(), distinct.size.toDouble())
        }
        return ranks.map { diameters[it] ?: DMIN }
    }

    fun sized(opens: List<Double?>, counting: Boolean): Boolean =
        counting && opens.any { (it ?: 0.0) > 0.0 }

    fun widest(track: Double, cap: Double, least: Double): Double =
        max(least, min(track / 2, cap))

    fun width(name: Double, disc: Double, pad: Double, target: Double, widest: Double): Double =
        max(target, max(disc, name) + 2 * pad).coerceAtMost(max(widest, target))

    fun lines(widths: List<Double>, track: Double): List<IntRange> {
        if (widths.isEmpty()) return emptyList()
        val wrapped = mutableListOf<IntRange>()
        var start = 0
        var width = 0.0
        widths.indices.forEach { i ->
            val tile = widths[i]
            // The first tile on a line is always accepted, even if it is wider than track. With
            // track 100 and widths 60, 40, 30, the first two sum to exactly 100, within EPSILON,
            // so the lines are 0..1 and 2..2.
            if (i > start && width + tile > track + EPSILON) {
                wrapped.add(start until i)
                start = i
                width = 0.0
            }
            width += tile
        }
        wrapped.add(start until widths.size)
        return wrapped
    }

    fun icon(disc: Double): Double? {
        val mark = disc * ICON_SHARE
        return if (mark >= ICON_LEAST) mark else null
    }

    fun cups(lines: List<IntRange>, diameters: List<Double>): List<Double> =
        lines.map { line -> line.maxOf { diameters[it] } }
}
