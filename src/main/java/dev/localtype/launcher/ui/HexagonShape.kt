/*
 * Builds a pointy-top hexagon outline for Compose that stretches to fill the given bounds, so
 * non-square bounds give a squashed or elongated hexagon.
 */
package dev.localtype.launcher.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

object HexagonShape : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val w = size.width
        val h = size.height
        val path =
            Path().apply {
                // Corners run clockwise from the top centre; for a 100x200 size they are (50,0),
                // (100,50), (100,150), (50,200), (0,150), (0,50).
                moveTo(w / 2f, 0f)
                lineTo(w, h / 4f)
                lineTo(w, 3f * h / 4f)
                lineTo(w / 2f, h)
                lineTo(0f, 3f * h / 4f)
                lineTo(0f, h / 4f)
                close()
            }
        return Outline.Generic(path)
    }
}
