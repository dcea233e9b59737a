package dev.localtype.launcher.ui

import androidx.compose.ui.geometry.Offset

/** What is needed to lift and set back a character, seen from a drag. */
internal class LiftGeometry(
    val pitch: DoubleArray,
    val loops: Boolean,
    val stripLeft: Float,
    val stripRight: Float,
    val stripTop: Float,
    val stripBottom: Float,
) {
    /**
     * Half-open: left and top edges are inside, right and bottom are not.
     */
    fun inStrip(at: Offset): Boolean =
        at.x >= stripLeft && at.x < stripRight &&
            at.y >= stripTop && at.y < stripBottom
}
