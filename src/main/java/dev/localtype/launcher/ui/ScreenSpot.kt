package dev.localtype.launcher.ui

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.positionInRoot

/**
 * A layout's position in the root, together with the root's size (at least 1).
 * A PLAIN CLASS, so writes never recompose — the spot is deliberately not
 * observable state.
 */
class ScreenSpot {
    /**
     * These defaults stand until the first update: origin 0,0 and a 1×1 root.
     */
    var left = 0.0
        private set
    var top = 0.0
        private set
    var width = 1.0
        private set
    var height = 1.0
        private set

    fun update(coordinates: LayoutCoordinates) {
        val position = coordinates.positionInRoot()
        val size = coordinates.findRootCoordinates().size
        left = position.x.toDouble()
        top = position.y.toDouble()
        // A zero-size root still yields 1×1, keeping the at-least-1 rule.
        width = size.width.toDouble().coerceAtLeast(1.0)
        height = size.height.toDouble().coerceAtLeast(1.0)
    }
}
