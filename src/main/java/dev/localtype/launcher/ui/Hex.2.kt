package dev.localtype.launcher.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setCustomActions
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.AppIcons
import dev.localtype.launcher.system.HomeSettings

/**
 * Every tile requests its look at this one size, whatever [size] it is drawn at.
 */
private val ICON_LOAD = 48.dp

/** The top-level Hex grid: every app, or just the chosen types. */
@Composable
fun HexHome(c: HomeController, host: HomeHost, reduceMotion: Boolean) {
    // Any setting other than EVERY_APP falls through to the per-type grid.
    if (c.hexShows == HomeSettings.HexShows.EVERY_APP) HexFieldHome(c, host, reduceMotion)
    else HexKindsHome(c, host, reduceMotion)
}

/**
 * One app tile on the hex canvas: a hex with the app icon and the app's label, at a fixed
 * [size]. [dashed] asks the tile for a dashed outline.
 */
@Composable
private fun AppHex(
    controller: HomeController,
    tile: Tile,
    line: String,
    size: Dp,
    modifier: Modifier,
    strong: Boolean = false,
    named: Boolean = true,
    dashed: Boolean = false,
    clickLabel: String = "open",
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // The look is only loaded when icons or app colours need it.
    val showIcons = controller.icons || controller.colors == HomeSettings.Colors.APPS
    val look: AppIcons.Look? = if (showIcons) rememberLook(controller, tile, ICON_LOAD) else null
    // The look can be loaded for app colours alone; the icon is then dropped, so the tile shows no
    // icon when icons are off.
    val icon: Bitmap? = if (controller.icons) look?.icon else null
    // Recomputed only when the bitmap instance changes, so recomposition doesn't re-wrap the same
    // icon.
    val src: ImageBitmap? = remember(icon) { icon?.asImageBitmap() }
    // The line's hue, passed explicitly to the tile.
    val hue = hueOf(controller, line, look)
    val contentDescription = controller.label(tile)
    // TalkBack actions for this tile, outside picking mode.
    val semantics = modifier.semantics {
        with(controller) { setCustomActions(tileActions(tile, picking = false)) }
    }
    HexTile(
        label = contentDescription, size = size,
        modifier = semantics,
        strong = strong, clickLabel = clickLabel,
        iconBitmap = src, hue = hue,
        named = named, dashed = dashed,
        onClick = onClick, onLongClick = onLongClick,
    )
}
