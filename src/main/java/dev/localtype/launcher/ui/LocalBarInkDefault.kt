package dev.localtype.launcher.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Default bar ink: none set. */
internal object LocalBarInkDefault : () -> Color? {
    /**
     * Returns null on every call, meaning no bar ink is set.
     */
    override fun invoke(): Color? = null
}

/** The ink the home bar pins for the actions drawn in it; null elsewhere. */
val LocalBarInk = staticCompositionLocalOf(LocalBarInkDefault)
