/*
 * Orders pairs ascending by their Int first element, ignoring the second.
 */
package dev.localtype.launcher.core

import kotlin.comparisons.compareValues

internal class RadialSortedByFirst<T> : Comparator<Pair<Int, T>> {
    override fun compare(
        a: Pair<Int, T>,
        b: Pair<Int, T>,
    ): Int = compareValues(a.first, b.first)
}
