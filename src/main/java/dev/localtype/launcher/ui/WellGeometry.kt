package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Well

/**
 * Where the letters are: the well's [room], its letter count [n], and each
 * letter's box paired with its index.
 */
internal class WellGeometry(val room: Well.Room, val n: Int) {
    /**
     * Empty until filled; each box carries the index of its letter.
     */
    var labels: List<Pair<Well.Box, Int>> = emptyList()
}
