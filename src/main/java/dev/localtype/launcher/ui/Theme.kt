package dev.localtype.launcher.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isUnspecified
import dev.localtype.launcher.system.HomeSettings

/**
 * A static local makes every reader recompose when the provided value changes; the defaults apply
 * when nothing is provided.
 */
val LocalPalette = staticCompositionLocalOf { Palettes.minimalDark }
val LocalTypeSet = staticCompositionLocalOf { Faces.serif }

// Scale the font size, and the line height when one is set, by the same factor.
// At scale 1 this is the style itself.
fun TextStyle.scaled(by: Float): TextStyle {
    // Returns the same instance without copying.
    if (by == 1f) return this
    // An unspecified line height cannot be multiplied, so it stays unspecified; 16sp at 1.25
    // becomes 20sp.
    return copy(
        fontSize = fontSize * by,
        lineHeight =
            if (lineHeight.isUnspecified) TextUnit.Unspecified else lineHeight * by,
    )
}

// The settings alignment mapped to Compose's text, horizontal and top alignments.
val HomeSettings.Align.textAlign get() = when (this) {
    HomeSettings.Align.START -> TextAlign.Start
    HomeSettings.Align.CENTER -> TextAlign.Center
    HomeSettings.Align.END -> TextAlign.End
}

val HomeSettings.Align.horizontal get() = when (this) {
    HomeSettings.Align.START -> Alignment.Start
    HomeSettings.Align.CENTER -> Alignment.CenterHorizontally
    HomeSettings.Align.END -> Alignment.End
}

/**
 * Alignment within a box pinned to the top edge.
 */
val HomeSettings.Align.top get() = when (this) {
    HomeSettings.Align.START -> Alignment.TopStart
    HomeSettings.Align.CENTER -> Alignment.TopCenter
    HomeSettings.Align.END -> Alignment.TopEnd
}
