package dev.localtype.launcher.ui

import androidx.compose.ui.graphics.Color

/** Tick colouring that gives no index a colour. */
internal object RotorTicks : (Int) -> Color? {
    /**
     * Returns null for every index, including negative or out-of-range ones.
     */
    override fun invoke(index: Int): Color? = null
}
