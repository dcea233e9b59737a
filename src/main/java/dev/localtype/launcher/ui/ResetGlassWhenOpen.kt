package dev.localtype.launcher.ui

import androidx.compose.runtime.MutableState
import dev.localtype.launcher.core.Shatter

/**
 * Resets the glass to a fresh [Shatter.State] whenever a break is open and [openAt] is negative.
 */
internal fun resetGlassWhenOpen(open: Shatter.Break?, openAt: Int, glass: MutableState<Shatter.State>) {
    // Any other combination leaves the current glass state untouched.
    if (open != null && openAt < 0) glass.value = Shatter.State()
}
