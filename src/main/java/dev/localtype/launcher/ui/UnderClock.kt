package dev.localtype.launcher.ui

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Tracks where [shelf] sits inside [box]: [update] sets [floor] to the
 * shelf's vertical offset (at least 0), or 0 when the shelf lies outside
 * the box horizontally. Nothing changes while either is detached.
 */
internal class UnderClock {
    var box: LayoutCoordinates? = null
    var shelf: LayoutCoordinates? = null
    /**
     * Compose state, so code that reads floor recomposes after update changes it.
     */
    private val floorState = mutableFloatStateOf(0f)

    var floor: Float
        get() = floorState.floatValue
        set(value) { floorState.floatValue = value }

    fun update() {
        val attachedShelf = shelf?.takeIf { it.isAttached } ?: return
        val attachedBox = box?.takeIf { it.isAttached } ?: return
        val position = attachedBox.localPositionOf(attachedShelf, Offset.Zero)
        // A shelf up to 1px left of the box still counts as inside: x = -0.5 keeps y, and y = -12
        // becomes 0.
        floor = if (position.x >= -1f && position.x < attachedBox.size.width) position.y.coerceAtLeast(0f) else 0f
    }
}
