package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Rose
import dev.localtype.launcher.core.Tile

/** A laid-out glass ring: its tiles, page, measured names, hub labels and bloom layout. */
internal class GlassRing(
    val tiles: List<Tile>,
    val page: Rose.Page,
    val names: List<List<GlassName>>,
    val hub: List<GlassName>,
    val bloom: Rose.Layout,
)
