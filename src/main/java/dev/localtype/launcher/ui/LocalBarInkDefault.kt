package dev.localtype.launcher.ui

import androidx.compose.ui.graphics.Color

/** Default bar ink: none set. */
internal object LocalBarInkDefault : () -> Color? {
    /**
     * Returns null on every call, meaning no bar ink is set.
     */
    override fun invoke(): Color? = null
}
