package dev.localtype.launcher.core

import kotlin.comparisons.compareValues

internal class RadialSortedByLayoutIndex<T> : Comparator<Pair<T, List<T>>> {
    override fun compare(
        a: Pair<T, List<T>>,
        b: Pair<T, List<T>>,
    ): Int {
        // Each pair's list must hold exactly one element, or single() throws. Pairs are ordered by
        // that element's position in TransitMap.INNER.
        val first = TransitMap.INNER.indexOf(a.second.single())
        val second = TransitMap.INNER.indexOf(b.second.single())
        return compareValues(first, second)
    }
}
