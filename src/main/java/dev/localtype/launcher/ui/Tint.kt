package dev.localtype.launcher.ui

import androidx.compose.ui.graphics.Color

// A fill color and an edge color.
private class Tint(val fill: Color, val edge: Color)
