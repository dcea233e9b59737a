package dev.localtype.launcher.ui

import androidx.compose.ui.unit.dp

/**
 * Angle in degrees, unlike the dp sizes and millisecond durations below.
 */
private val RIM_GAP_DEGREES = 8f
private val RIM = 3.dp
private val OPEN_MS = 120
private val EASE_MS = 120
private val EASE = 0.92f
private val GROW = 1.12f
private val ICON = 24.dp
private val ICON_GAP = 2.dp
private val BAND_PAD = 6.dp
private val EMPTY = "Empty"
