package dev.localtype.launcher.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Hues
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.TileTarget
import dev.localtype.launcher.system.AppIcons
import dev.localtype.launcher.system.HomeSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Where a tile's mark lives (the thing that owns its icon/color), as a launchable target:
 *  - App → that app ([app(target)]), else the target itself
 *  - Shortcut → the [appList] entry for its host app
 *  - Link has no single launchable app
 */
fun HomeController.iconTarget(tile: Tile): TileTarget.App? = when (val target = tile.target) {
    is TileTarget.App -> app(target)?.target ?: target
    is TileTarget.Shortcut ->
        appList.firstOrNull { it.target.packageName == target.packageName && it.target.profileSerial == target.profileSerial }?.target
    is TileTarget.Link -> null
}

/** A tile's icon + representative color via [AppIcons], re-keyed on the tile's target (null target → none). */
@Composable
fun rememberLook(c: HomeController, tile: Tile, size: Dp = 40.dp): AppIcons.Look? {
    // Link tiles have no app, so they get no look at all.
    val app = c.iconTarget(tile) ?: return null
    val ctx = LocalContext.current
    val d = LocalDensity.current
    // Rounding to whole pixels keeps the load key stable for the same size and density.
    val px = with(d) { size.roundToPx() }
    // The state starts as null and reloads when the target key or pixel size changes, so the first
    // frames have no icon or color.
    return produceState<AppIcons.Look?>(null, app.key, px) {
        value = withContext(Dispatchers.IO) { AppIcons.load(ctx, app, px) }
    }.value
}

/**
 * A line's accent hue under the color-source mode: OFF → none; KINDS → the grouping's hue;
 * APPS → the tile's icon color (via [look]) when available, else back to the grouping hue.
 * Null means "no accent".
 */
fun hueOf(c: HomeController, line: String, look: AppIcons.Look?): Int? = when (c.colors) {
    HomeSettings.Colors.OFF -> null
    HomeSettings.Colors.KINDS -> groupHue(c, line)
    // While the look is still loading or has no color, the grouping hue stands in, so the accent
    // may change once the icon arrives.
    HomeSettings.Colors.APPS -> look?.color ?: groupHue(c, line)
}

/** [hueOf] without an app look: OFF → none, else the grouping hue. */
fun lineHue(c: HomeController, line: String): Int? = if (c.colors == HomeSettings.Colors.OFF) null else groupHue(c, line)

/** The group's hue when the line names a group, else the line's own hue. */
fun groupHue(c: HomeController, line: String): Int? {
    val g = c.groupNamed(line)
    // A group name takes precedence over the line's own hue.
    return if (g != null) Hues.ofGroup(g) else Hues.ofLine(line)
}

/** [groupHue], [hueOf] and [lineHue] as the looks that call them on the controller write them. */
@JvmName("groupHueOn") fun HomeController.groupHue(line: String): Int? = groupHue(this, line)
@JvmName("hueOfOn") fun HomeController.hueOf(line: String, look: AppIcons.Look?): Int? = hueOf(this, line, look)
@JvmName("lineHueOn") fun HomeController.lineHue(line: String): Int? = lineHue(this, line)

/**
 * An accent hue readable as TEXT on the launcher background, so a colored label stays legible.
 * Lightens against the current palette background. [text] = true holds 4.5:1 contrast for
 * label text; false (3:1) suffices for a thin bar/glyph.
 */
@Composable
fun readable(hue: Int, text: Boolean = true): Color {
    val p = LocalPalette.current
    return Color(Hues.readable(hue, p.background.toArgb(), if (text) 4.5 else 3.0))
}

/**
 * The name marks (leading accents on a name): the tile's color bar then its icon, subject to
 * the variant × toggles. Emits nothing unless [looksApply].
 */
@Composable
fun NameMarks(c: HomeController, tile: Tile, line: String, height: Dp = 24.dp) {
    if (!c.looksApply) return
    val wantIcon = c.icons && c.variant.icons
    val wantColor = c.colors != HomeSettings.Colors.OFF && c.variant.colors
    if (!wantIcon && !wantColor) return
    // The look is also loaded when colors come from app icons, even if no icon is shown.
    val look = if (wantIcon || c.colors == HomeSettings.Colors.APPS) rememberLook(c, tile, height) else null
    val hue = if (wantColor) hueOf(c, line, look) else null
    if (hue != null) {
        // The bar is not text, so the 3:1 contrast target is used.
        Box(Modifier.size(3.dp, height).background(readable(hue, text = false)))
        Spacer(Modifier.width(8.dp))
    }
    if (wantIcon) {
        // Keyed on the icon, so the bitmap conversion is not repeated on every recomposition.
        val img = remember(look?.icon) { look?.icon?.asImageBitmap() }
        // The box keeps its size while the icon is still loading or missing, so names stay aligned
        // across rows.
        Box(Modifier.size(height)) { img?.let { Image(it, null, Modifier.size(height)) } }
        Spacer(Modifier.width(10.dp))
    }
}
