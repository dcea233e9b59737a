/*
 * Theme colors; PageColors reads background, text, hairline and accent from it.
 */
package dev.localtype.launcher.ui

import androidx.compose.ui.graphics.Color

data class Palette(
    val dark: Boolean,
    val background: Color,
    val text: Color,
    val secondary: Color,
    val hairline: Color,
    val press: Color,
    val scrim: Color,
    val accent: Color,
)
