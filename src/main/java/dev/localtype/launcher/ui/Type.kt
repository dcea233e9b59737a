/*
 * Exposes the text styles of whatever TypeSet LocalTypeSet currently provides; each getter is
 * composable, so it resolves at the call site.
 */
package dev.localtype.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

/** The current theme's text styles, read from [LocalTypeSet]. */
object Type {
    /**
     * Read fresh on each access, so under a set from scaled(2f) the sizes come back already
     * doubled.
     */
    val clock: TextStyle @Composable get() = LocalTypeSet.current.clock
    val readout: TextStyle @Composable get() = LocalTypeSet.current.readout
    val label: TextStyle @Composable get() = LocalTypeSet.current.label
    val title: TextStyle @Composable get() = LocalTypeSet.current.title
    val heading: TextStyle @Composable get() = LocalTypeSet.current.heading
    val tile: TextStyle @Composable get() = LocalTypeSet.current.tile
    val row: TextStyle @Composable get() = LocalTypeSet.current.row
    val body: TextStyle @Composable get() = LocalTypeSet.current.body
    val note: TextStyle @Composable get() = LocalTypeSet.current.note
}
