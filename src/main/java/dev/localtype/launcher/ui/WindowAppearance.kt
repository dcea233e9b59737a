package dev.localtype.launcher.ui

import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.graphics.toArgb

/**
 * Makes the activity edge to edge: a transparent status bar and a navigation bar in the
 * palette's background, each styled dark or light after the palette.
 */
fun ComponentActivity.applyPaletteSystemBars(palette: Palette) {
    // The status bar stays transparent in both modes; only its icon style follows the palette.
    val selected = if (palette.dark) SystemBarStyle.dark(Color.TRANSPARENT)
    else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
    enableEdgeToEdge(
        statusBarStyle = selected,
        navigationBarStyle =
            if (palette.dark) SystemBarStyle.dark(palette.background.toArgb())
            else SystemBarStyle.light(palette.background.toArgb(), palette.background.toArgb()),
    )
}
