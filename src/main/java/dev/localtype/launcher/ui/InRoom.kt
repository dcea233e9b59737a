/*
 * Data class of integer pairs, an optional slot, two flags and a line, compared by content.
 */
package dev.localtype.launcher.ui

internal data class InRoom(
    val cabins: List<Pair<Int, Int>>,
    val seamSlot: Int?,
    val hair: Boolean,
    val note: Boolean,
    val line: Int,
)
