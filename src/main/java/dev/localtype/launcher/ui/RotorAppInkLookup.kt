package dev.localtype.launcher.ui

import androidx.compose.ui.graphics.Color

/** Looks up an app's ink by index; null past the end of the list. */
internal class RotorAppInkLookup(private val appInk: List<Color>) : (Int) -> Color? {
    /**
     * A negative or too-large index gives null instead of throwing.
     */
    override fun invoke(index: Int): Color? = appInk.getOrNull(index)
}
