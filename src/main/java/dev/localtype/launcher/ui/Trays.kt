package dev.localtype.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.LayoutCoordinates

// Which slide-out tray is open, the row it belongs to, and when one last closed.
class Trays {
    var open: String? by mutableStateOf(null)
    internal var openRow: LayoutCoordinates? = null   // the open tray's row

    /**
     * Long.MIN_VALUE stands for no tray closed yet.
     */
    internal var closedAt = Long.MIN_VALUE

    /**
     * Clears both together, so openRow never outlives the open tray.
     */
    fun close() { open = null; openRow = null }
}
