package dev.localtype.launcher.ui

import androidx.compose.ui.text.TextLayoutResult

/** The laid-out lines of a name and their summed height. */
internal class WindowName(val lines: List<TextLayoutResult>) {
    /**
     * Sums the pixel heights as an Int; no lines gives 0.
     */
    val height = lines.sumOf { it.size.height }
}
