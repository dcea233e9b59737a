package dev.localtype.launcher.core

/**
 * Ranks packages for sorting tiles and picking the usual apps.
 *
 * Two producers build it: [byTime] orders by recency (newest first), while [byOpens] orders
 * by open count (most-used first). A package absent from the order ranks last.
 */
class UseOrder private constructor(
    private val ranks: Map<String, Int>,
    /** True when ranks came from recency ([byTime]). */
    val fromUsage: Boolean,
) {
    /** Whether there is anything to order by at all. */
    val isEmpty: Boolean get() = ranks.isEmpty()

    /** Sort rank for [tile]; a target that is not an app, or an unranked package, ranks last. */
    fun rank(tile: Tile): Int =
        (tile.target as? TileTarget.App)?.let { ranks[it.packageName] } ?: Int.MAX_VALUE

    /** True if any of [tiles] has a rank. */
    fun ranksAny(tiles: List<Tile>): Boolean =
        tiles.isNotEmpty() && tiles.any { rank(it) != Int.MAX_VALUE }

    /**
     * Picks [count] usual apps from [shown] in this order; delegates to [Starters.pick].
     */
    fun usual(shown: List<AppEntry>, count: Int = USUAL): List<AppEntry> =
        Starters.pick(shown, packages, count)

    /** Ordered packages, best first — backs [usual]. */
    private val packages: List<String> = ranks.keys.toList()

    companion object {
        /** Default number of usual apps. */
        const val USUAL = 3

        /** An order with no ranks. */
        val EMPTY = UseOrder(emptyMap(), fromUsage = false)

        /**
         * Rank packages by recency: [packages] is most-recently-used first, so that index
         * is the rank (0 ranks ahead of 1). Always [fromUsage].
         */
        fun byTime(packages: List<String>): UseOrder =
            UseOrder(packages.distinct().withIndex().associate { (i, p) -> p to i }, fromUsage = true)

        /**
         * Rank packages by open count: [opens] maps package to its open count; most-opened
         * ranks first and packages with equal counts share a rank. Packages with a non-positive
         * count are dropped (absent → last).
         */
        fun byOpens(opens: Map<String, Double>): UseOrder {
            // Zero, negative and NaN counts all fail the > 0.0 test and are dropped. Ties are
            // broken by package name so the order is stable, and [packages] and [usual] follow
            // this insertion order.
            val kept = opens.filter { it.value > 0.0 }
                .entries.sortedWith(compareByDescending<Map.Entry<String, Double>> { it.value }.thenBy { it.key })
            // Dense ranking over distinct counts, best first: counts a=5, b=5, c=2 give a and b
            // rank 0 and c rank 1, not 2.
            val countRanks = kept.map { it.value }.distinct().withIndex().associate { (i, c) -> c to i }
            // getValue cannot miss here, since every kept count appears in countRanks.
            val ranks = kept.associate { it.key to countRanks.getValue(it.value) }
            return UseOrder(ranks, fromUsage = false)
        }
    }
}
