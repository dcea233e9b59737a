package dev.localtype.launcher.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

class SwipeBand {
    var frame: LayoutCoordinates? = null   // the frame whose local space the point is in
    var band: LayoutCoordinates? = null    // the edge band, once laid out
    var column: LayoutCoordinates? = null  // the column, once laid out

    // True when the point lies inside the band, or left or right of the column.
    fun holds(at: Offset): Boolean {
        // A detached frame cannot map other coordinates into its space, so no point is held.
        val frame = frame?.takeIf { it.isAttached } ?: return false
        band?.takeIf { it.isAttached }?.let { band ->
            if (frame.localBoundingBoxOf(band, false).contains(at)) return true
        }
        column?.takeIf { it.isAttached }?.let { column ->
            val col = frame.localBoundingBoxOf(column, false)
            // The right edge is exclusive: a point exactly at col.right counts as outside the
            // column.
            if (at.x < col.left || at.x >= col.right) return true
        }
        return false
    }
}
