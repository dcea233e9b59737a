package dev.localtype.launcher.ui

import androidx.compose.ui.text.TextStyle

/**
 * The three text styles transit maps are set in.
 */
internal data class MapType(
    val label: TextStyle,
    val name: TextStyle,
    val letter: TextStyle,
)
