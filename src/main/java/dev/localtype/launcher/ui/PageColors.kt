/*
 * Derives page colors from a Palette; rule and accent are passed to Hues.readable against the
 * background with 3.0 and 4.5.
 */
package dev.localtype.launcher.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import dev.localtype.launcher.core.Hues

class PageColors(p: Palette) {
    val paper = p.background
    val text = p.text
    val rule = Color(Hues.readable(p.hairline.toArgb(), p.background.toArgb(), 3.0))
    val accent = Color(Hues.readable(p.accent.toArgb(), p.background.toArgb(), 4.5))
}
