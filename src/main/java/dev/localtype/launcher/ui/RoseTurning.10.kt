package dev.localtype.launcher.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path

/** Builds a closed outline through the given points, each offset by [center]. */
private fun outline(points: List<Pair<Double, Double>>, center: Offset): Path = Path().apply {
    points.forEachIndexed { i, (x, y) ->
        if (i == 0) moveTo(center.x + x.toFloat(), center.y + y.toFloat())
        else lineTo(center.x + x.toFloat(), center.y + y.toFloat())
    }
    // Joins the last point back to the first, so callers needn't repeat it.
    close()
}
