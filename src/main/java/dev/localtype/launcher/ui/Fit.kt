package dev.localtype.launcher.ui

import androidx.compose.ui.text.TextStyle

/** A fitted label: its text style, size, line count and foot flag. */
internal class Fit(
    val style: TextStyle,
    val size: Float,
    val lines: Int,
    val foot: Boolean,
)
