/*
 * Ranks indices into lines by stop count, largest first.
 */
package dev.localtype.launcher.core

import kotlin.comparisons.compareValues

internal class RadialSortedByDescendingStops<T>(
    private val lines: List<TransitMap.LineSize>,
) : Comparator<Int> {
    /**
     * Swapped arguments put 5 stops before 3.
     */
    override fun compare(
        a: Int,
        b: Int,
    ): Int = compareValues(lines[b].stops.size, lines[a].stops.size)
}
