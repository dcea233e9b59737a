package dev.localtype.launcher.core

import kotlin.ranges.coerceIn

/**
 * The base-size logic for the Quick Draw tiles, ranked by how much their apps
 * are opened.
 */
internal object PetalUse {
    /** The smallest tile size, in dp. */
    const val FLOOR_DP = 48f
    const val LEVELS = 3

    /** One week, in milliseconds. */
    const val WEEK_MS = 7L * 24L * 60L * 60L * 1000L

    /**
     * Ranks each use value into 1..[levels]; the hottest get [levels].
     *
     * Zero, negative, NaN and infinite values all get 1.
     */
    fun steps(use: List<Double>, levels: Int = LEVELS): List<Int> {
        require(levels >= 1) { "At least one step" }
        return use.map { hot ->
            if (hot <= 0.0 || !hot.isFinite()) return@map 1

            // NaN never counts as hotter, since any comparison with it is false.
            val hotter = use.count { it > hot }
            // Integer division, so ties share a step and the result stays in 1..levels. For use
            // [4, 3, 2, 1] and 3 levels: 3, 3 - 3/4 = 3, 3 - 6/4 = 2, 3 - 9/4 = 1.
            levels - hotter * levels / use.size
        }
    }

    /**
     * Total opens per group. Apps missing from [opens] count as zero.
     */
    fun use(groups: List<List<String>>, opens: Map<String, Double>): List<Double> =
        groups.map { cell ->
            // An app listed more than once in a group is counted once.
            cell.toSet().sumOf { opens[it] ?: 0.0 }
        }

    /**
     * The steps keyed by name, or an empty map when no group has any use.
     */
    fun sizing(
        names: List<String>,
        groups: List<List<String>>,
        opens: Map<String, Double>,
        levels: Int = LEVELS,
    ): Map<String, Int> {
        val hot = use(groups, opens)

        // No use at all gives no sizes rather than every tile at step 1.
        if (hot.none { it > 0.0 }) return emptyMap()

        // zip stops at the shorter list, so extra names or groups get no entry.
        return names.zip(steps(hot, levels)).toMap()
    }

    /**
     * Steps for [names] from the kept sizes, clamped to 1..[levels]; names
     * without a kept size get 1. Null when nothing is kept.
     */
    fun stepsFor(names: List<String>, kept: Map<String, Int>, levels: Int = LEVELS): List<Int>? {
        if (kept.isEmpty()) return null

        return names.map { (kept[it] ?: 1).coerceIn(1, levels) }
    }

    /**
     * True when the scores were never computed, are a week old or more, or
     * carry a time in the future.
     */
    fun due(at: Long, now: Long): Boolean =
        at <= 0L || now - at >= WEEK_MS || now < at
}
