package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Margin
import dev.localtype.launcher.core.Tile

/**
 * Rows shown by the wheel.
 *  - [tiles] the tiles on the rim.
 *  - [freeze] the margin freeze they were taken with.
 *  - [marked] the marked count.
 */
internal class WheelRows(val tiles: List<Tile>, val freeze: Margin.Freeze, val marked: Int)
