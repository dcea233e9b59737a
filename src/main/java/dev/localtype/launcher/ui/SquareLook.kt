package dev.localtype.launcher.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

import dev.localtype.launcher.core.Checker

/**
 * The square's working dress — everything layout needs to measure and everything drawing needs to
 * paint.
 */
internal class SquareLook(
    val paints: Checker.Paints,
    val ink: Color,
    val paperFaint: Color,
    val edge: Color,
    val small: TextStyle,
    val smallHeight: Float,
    val name: TextStyle,
    /** The largest size the name may take. */
    val largest: Float,
    /** The smaller size the name may take. */
    val floor: Float,
)
