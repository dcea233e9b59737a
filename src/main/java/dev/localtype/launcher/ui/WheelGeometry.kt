package dev.localtype.launcher.ui

import dev.localtype.launcher.core.RadialDial
import dev.localtype.launcher.core.Tile
import kotlin.Pair

/**
 * Geometry of the wheel: its [layout] and [aim], the named tile [groups] it shows, and the
 * page's top and row size.
 */
internal class WheelGeometry(
    val layout: RadialDial.Layout,
    val aim: RadialDial.Aim,
    val groups: List<Pair<String, List<Tile>>>,
    val pageTop: Float,
    val row: Float,
)
