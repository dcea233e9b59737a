package dev.localtype.launcher.ui

import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.TileTarget

/**
 * The contextual sheet the launcher can raise. Each is a fully-typed variant, so
 * `when(state.sheet)` proves exhaustiveness.
 */
internal sealed interface Sheet {
    /** The clock's settings. */
    data object Clock : Sheet

    /** The home panel. */
    data object Home : Sheet

    /** Per-app actions for [app]. */
    data class ForApp(val app: AppEntry) : Sheet

    /** Actions for the group named [name]. */
    data class ForGroup(val name: String) : Sheet

    /** Per-name actions for [tile]. */
    data class ForTile(val tile: Tile) : Sheet

    /** The group builder for [tile]. */
    data class Group(val tile: Tile) : Sheet

    /** The rename panel for [tile]. */
    data class Rename(val tile: Tile) : Sheet

    /** The move picker for the apps at these keys. */
    data class MoveApps(val keys: List<String>) : Sheet

    /** Put [target] on a pie slot. */
    data class PutOnPie(val target: TileTarget) : Sheet

    /** Per-pie-slice actions for the [target] at [slot]. */
    data class ForPieSlice(val slot: Int, val target: TileTarget) : Sheet
}
