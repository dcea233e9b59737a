package dev.localtype.launcher.ui

import androidx.compose.ui.graphics.Color

/** The color of a line and of its letter. */
class LineColor(val line: Color, val letter: Color)
