package dev.localtype.launcher

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.ui.Actions
import dev.localtype.launcher.ui.Faces
import dev.localtype.launcher.ui.Heading
import dev.localtype.launcher.ui.LocalPalette
import dev.localtype.launcher.ui.LocalTypeSet
import dev.localtype.launcher.ui.Note
import dev.localtype.launcher.ui.Palettes
import dev.localtype.launcher.ui.QuietAction
import dev.localtype.launcher.ui.TextAction
import dev.localtype.launcher.ui.applyPaletteSystemBars
import dev.localtype.launcher.ui.navigationBackground

/** Plain in-home confirmation for placing a created item. */
@Composable
fun AddToHomeConfirmation(
    title: String,
    detail: String,
    onAdd: () -> Unit,
    onCancel: () -> Unit,
    onDiscard: (() -> Unit)? = null,
) {
    val base = LocalContext.current
    val settings = HomeSettings(base)
    val dark =
        when (settings.theme) {
            // SYSTEM follows the device dark-mode setting; LIGHT and DARK override it.
            HomeSettings.Theme.SYSTEM -> isSystemInDarkTheme()
            HomeSettings.Theme.LIGHT -> false
            HomeSettings.Theme.DARK -> true
        }
    val palette = Palettes.of(LocalContext.current, settings.look, dark)
    // The safe cast gives null for any other activity type, which skips bar styling rather than
    // failing.
    val systemActivity = LocalActivity.current as? ComponentActivity
    var detailFocused by remember { mutableStateOf(false) }
    // Runs after every successful composition, so the system bars follow palette changes; nothing
    // happens when no ComponentActivity is found.
    SideEffect { systemActivity?.applyPaletteSystemBars(palette) }

    CompositionLocalProvider(
        LocalPalette provides palette,
        LocalTypeSet provides Faces.of(settings.face).scaled(settings.size.scale),
    ) {
        // The scrim covers the whole screen while the safe-drawing insets keep the sheet clear of
        // system bars and cutouts.
        Box(
            Modifier
                .fillMaxSize()
                .background(palette.scrim)
                .navigationBackground(palette.background)
                .windowInsetsPadding(WindowInsets.safeDrawing),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(palette.background)
                    .border(1.dp, palette.hairline)
                    .padding(24.dp),
            ) {
                // Takes the leftover height and scrolls, so a long detail never pushes the action
                // row off screen; fill = false lets a short detail keep its natural height.
                // onFocusChanged sits before focusable so it reports that element's focus, which
                // draws the border for keyboard users.
                Column(
                    Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                        .onFocusChanged { detailFocused = it.isFocused }
                        .focusable()
                        .then(if (detailFocused) Modifier.border(1.dp, palette.text) else Modifier)
                        .padding(bottom = 16.dp),
                ) {
                    Heading(title)
                    Spacer(Modifier.height(8.dp))
                    Note(detail)
                    // The discard explanation appears only when a discard action is offered,
                    // matching the extra button below.
                    if (onDiscard != null) {
                        Spacer(Modifier.height(8.dp))
                        Note("Discard clears the unfinished home addition and may release its unused shortcut pin.")
                    }
                }
                Actions {
                    TextAction("Add", onClick = onAdd)
                    QuietAction("Cancel", onClick = onCancel)
                    if (onDiscard != null) {
                        QuietAction("Discard unfinished addition", onClick = onDiscard)
                    }
                }
            }
        }
    }
}
