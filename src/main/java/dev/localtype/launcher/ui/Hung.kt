/*
 * Read-only holder of a name, weight, flag, optional tile and line; compared by identity, not
 * content.
 */
package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Tile

internal class Hung(
    val name: String,
    val weight: Double,
    val more: Boolean,
    val tile: Tile?,
    val line: String?,
)
