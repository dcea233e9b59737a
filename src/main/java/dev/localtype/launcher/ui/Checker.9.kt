package dev.localtype.launcher.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Hues
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.HomeSettings

/** Colour bar and icon shown before a tile's name, hidden from accessibility. */
@Composable
private fun SquareMarks(controller: HomeController, tile: Tile, name: String, square: Dp, ink: Color) {
    val icons = controller.listIcons
    // The look is loaded when icons are shown or when colours come from apps, because hueOf
    // receives it; with both off it stays null.
    val look = if (icons || controller.colors == HomeSettings.Colors.APPS) rememberLook(controller, tile, square) else null
    val hue = if (controller.listColors) hueOf(controller, name, look) else null
    // Fixing the row height to square gives the fillMaxHeight bar a bounded height equal to the
    // icon size.
    Row(Modifier.height(square).clearAndSetSemantics {}, verticalAlignment = Alignment.CenterVertically) {
        if (hue != null) {
            Box(Modifier.width(3.dp).fillMaxHeight().background(Color(Hues.readable(hue, ink.toArgb(), 3.0))))
            Spacer(Modifier.width(6.dp))
        }
        // Keyed on the icon, so the bitmap is converted again only when the icon changes.
        val bitmap = remember(look?.icon) { look?.icon?.asImageBitmap() }
        // The bitmap can exist with icons off, since the look may be loaded only for its colour.
        if (icons && bitmap != null) {
            Image(bitmap, null, Modifier.size(square))
        }
    }
}
