package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.system.HomeSettings

// ---- Choice option names ----

private val lookNames = listOf(
    HomeSettings.Look.MINIMAL to "Minimal",
    HomeSettings.Look.LOCALTYPE to "LocalType",
)

/**
 * These lists are built once at file level. The Alignment list stays inline because its labels
 * depend on the current layout direction.
 */
private val faceNames = listOf(
    HomeSettings.Face.SERIF to "Serif",
    HomeSettings.Face.SANS to "Sans",
    HomeSettings.Face.MONO to "Mono",
)

private val sizeNames = listOf(
    HomeSettings.Size.SMALL to "Small",
    HomeSettings.Size.MEDIUM to "Medium",
    HomeSettings.Size.LARGE to "Large",
)

private val themeNames = listOf(
    HomeSettings.Theme.SYSTEM to "System",
    HomeSettings.Theme.LIGHT to "Light",
    HomeSettings.Theme.DARK to "Dark",
)

@Composable
private fun LookSection(c: HomeController) {
    ChoiceRow("Look", lookNames, c.look, c::chooseLook)
    ChoiceRow("Type", faceNames, c.face, c::chooseFace)
    ChoiceRow("Text size", sizeNames, c.size, c::chooseSize)
    // START and END follow the layout direction, so in a right-to-left layout START sits on the
    // right. The labels swap to name the side the text actually lands on.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    ChoiceRow(
        "Alignment",
        listOf(
            HomeSettings.Align.START to if (rtl) "Right" else "Left",
            HomeSettings.Align.CENTER to "Center",
            HomeSettings.Align.END to if (rtl) "Left" else "Right",
        ),
        c.align,
        c::chooseAlign,
    )
    ChoiceRow("Theme", themeNames, c.theme, c::chooseTheme)
    ChoiceRow(
        "Outlines",
        listOf(
            HomeSettings.Outlines.AUTO to "Auto",
            HomeSettings.Outlines.ON to "On",
            HomeSettings.Outlines.OFF to "Off",
        ),
        c.outlines,
        c::chooseOutlines,
    )
    // This explains the Auto choice in the Outlines row directly above.
    Note("Auto: on with TalkBack, Switch Access, or bold or high-contrast text.", Modifier.padding(vertical = 8.dp))
    ChoiceRow(
        "Motion",
        listOf(
            HomeSettings.Motion.SYSTEM to "System",
            HomeSettings.Motion.REDUCED to "Reduced",
        ),
        c.motion,
        c::chooseMotion,
    )
    ChoiceRow(
        "Wallpaper",
        listOf(false to "Off", true to "On"),
        c.wallpaper,
        c::chooseWallpaper,
    )
    // Note the case where the wallpaper has no visible effect.
    val lost = c.wallpaper && c.look == HomeSettings.Look.MINIMAL && !LocalPalette.current.dark
    if (lost) Note("Minimal light stays solid white. Wallpaper shows with Dark or the LocalType look.")

    // LocalContext.current can only be read during composition, not inside the onClick lambda, so
    // the context is captured here first.
    val ctx = LocalContext.current
    TextAction("Change wallpaper", onClick = { changeWallpaper(ctx, c) })
}
