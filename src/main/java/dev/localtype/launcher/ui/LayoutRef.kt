package dev.localtype.launcher.ui

import androidx.compose.ui.text.TextLayoutResult

// Mutable holder for a laid-out text result.
internal class LayoutRef {
    /**
     * Starts null, so readers must handle the time before any layout arrives.
     */
    var value: TextLayoutResult? = null
}
