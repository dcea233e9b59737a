package dev.localtype.launcher.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import dev.localtype.launcher.core.Tile

// Every row of a fan column gets a hairline along its top edge; the last row also
// gets one along its bottom edge.
private fun DrawScope.drawHairlines(
    palette: Palette,
    index: Int,
    tiles: List<Tile>,
) {
    // Centring the 1px stroke at y = 0.5 keeps it within pixels 0..1 of this row's bounds.
    drawLine(
        palette.hairline,
        start = Offset(0f, 0.5f),
        end = Offset(this.size.width, 0.5f),
        strokeWidth = 1f,
    )
    // Other rows rely on the next row's top hairline, so a shared edge isn't drawn twice.
    if (index == tiles.lastIndex) {
        drawLine(
            palette.hairline,
            start = Offset(0f, this.size.height - 0.5f),
            end = Offset(this.size.width, this.size.height - 0.5f),
            strokeWidth = 1f,
        )
    }
}

private fun openTileSheet(
    controller: HomeController,
    tile: Tile,
) {
    controller.sheet = Sheet.ForTile(tile)
}

// Horizontal start of a slip: mirrored slips sit just left of the origin, others
// are placed relative to the frontier.
private fun slipLeft(
    mirrored: Boolean,
    frontierX: Float,
    revealPeek: Float,
    overshoot: Float,
): Float = if (!mirrored) frontierX - revealPeek + overshoot else -overshoot
