package dev.localtype.launcher.ui

import androidx.compose.ui.text.TextStyle

/**
 * The set of text styles a theme uses.
 * [scale] is the size factor baked into the set (see [scaled]);
 * [cellScale] records that factor for [cell], which itself is left
 * unscaled.
 */
class TypeSet(
    val clock: TextStyle,
    val readout: TextStyle,
    val label: TextStyle,
    val title: TextStyle,
    val heading: TextStyle,
    val tile: TextStyle,
    val cell: TextStyle,
    val cellScale: Float,
    val row: TextStyle,
    val body: TextStyle,
    val note: TextStyle,
    val scale: Float = 1f,
) {
    /**
     * The set with every style but [cell] scaled by [by]; at 1 it's this
     * exact instance.
     */
    fun scaled(by: Float): TypeSet =
        if (by == 1f) this
        else TypeSet(
            clock.scaled(by), readout.scaled(by), label.scaled(by), title.scaled(by),
            heading.scaled(by), tile.scaled(by), cell, cellScale * by, row.scaled(by),
            body.scaled(by), note.scaled(by), scale * by,
        )
}
