/*
 * Binds state and controller into a callback that passes each tile to wheelLayerOpen.
 */
package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Tile

internal fun wheelOpenNow(state: WheelState, controller: HomeController): (Tile) -> Unit =
    { tile -> wheelLayerOpen(state, controller, tile) }
