/*
 * Sorts pairs by the position of their lone Int in TransitMap.INNER.
 */
package dev.localtype.launcher.core

import kotlin.comparisons.compareValues

internal class RadialSortedByLayoutIndex<T> : Comparator<Pair<T, List<Int>>> {
    override fun compare(
        a: Pair<T, List<Int>>,
        b: Pair<T, List<Int>>,
    ): Int {
        // single() throws unless the list has exactly one element; a value missing from INNER
        // gives -1 and sorts first.
        val first = TransitMap.INNER.indexOf(a.second.single())
        val second = TransitMap.INNER.indexOf(b.second.single())
        return compareValues(first, second)
    }
}
