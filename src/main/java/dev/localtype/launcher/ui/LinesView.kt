package dev.localtype.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Backed by Compose state, so anything reading list recomposes when it changes.
 */
internal object LinesView {
    /**
     * Whether lines are shown as a list rather than as a map; the map is the default.
     */
    var list: Boolean by mutableStateOf(false)
}
