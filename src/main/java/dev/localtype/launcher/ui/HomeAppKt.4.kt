/*
 * Shows whichever sheet the home controller holds as a bottom-aligned panel inside a full-screen
 * dialog. SheetHost reads the palette and touch state and opens the dialog. sheetHostContent
 * styles the dialog window, draws the backdrop and picks the sheet composable that matches the
 * Sheet value. Every way of closing the panel, whether dismissing the dialog, tapping the backdrop
 * or pressing Close, sets controller.sheet to null.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

// Shows the current sheet full-screen in a dialog; dismissing the dialog clears the sheet.
@Composable
internal fun SheetHost(controller: HomeController, sheet: Sheet, planeEditing: Boolean) {
    val palette = LocalPalette.current
    // This touch state is handed into the dialog content and given to ProvideTouch there, so the
    // sheets and marksMotion use the same TouchState as the caller.
    val touch = LocalTouch.current
    // Turning off the platform default width lets the content span the screen. Turning off
    // decorFitsSystemWindows lets it draw behind the system bars, so the Column below pads itself
    // for insets.
    Dialog(
        onDismissRequest = { controller.sheet = null },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // See NoSuggestions. Only the tile sheet receives planeEditing.
        NoSuggestions { sheetHostContent(touch, sheet, palette, controller, planeEditing) }
    }
}

// Content of the sheet host: the backdrop and the chosen sheet inside the touch provider.
@Composable
private fun sheetHostContent(
    state: TouchState,
    sheet: Sheet,
    palette: Palette,
    controller: HomeController,
    highlighted: Boolean,
) {
    ProvideTouch(state) {
        // Home and clock sheets leave the page behind visible: no scrim, no dim.
        val transparentBackdrop = sheet == Sheet.Home || sheet == Sheet.Clock
        // The window is found through the view's parent; if that parent is not a
        // DialogWindowProvider, window is null and every window call below is skipped.
        val window =
            (LocalView.current.parent as? DialogWindowProvider)?.window
        // SideEffect runs after each successful recomposition, so a change of palette reapplies
        // the bar appearance.
        SideEffect {
            // The dim amount is changed only for the transparent case; other sheets keep the
            // dialog's own dim.
            if (transparentBackdrop) window?.setDimAmount(0f)
            // The dialog window's system bar icons follow the active theme.
            window?.let {
                val insets = WindowCompat.getInsetsController(it, it.decorView)
                // A light palette (dark = false) sets this to true, which asks the system for dark
                // icons.
                insets.isAppearanceLightStatusBars = !palette.dark
                insets.isAppearanceLightNavigationBars = !palette.dark
                // Stops the system from adding its own contrast scrim behind the navigation bar.
                it.isNavigationBarContrastEnforced = false
            }
        }
        // Later children draw on top and get pointer input first, so the Column sits over the
        // full-size tap catcher.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    when {
                        transparentBackdrop -> Color.Transparent
                        else -> palette.scrim
                    },
                )
                .navigationBackground(palette.background)
                .marksMotion(state),
        ) {
            // Tapping outside the sheet closes it.
            Box(
                Modifier
                    .matchParentSize()
                    .pointerInput(Unit) {
                        detectTapGestures { controller.sheet = null }
                    },
            )
            // Inset and IME padding come before background and border, so the panel's painted area
            // starts inside the safe area and rises above the keyboard. verticalScroll comes after
            // the height cap, so content taller than the cap scrolls.
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .imePadding()
                    .then(
                        // Home and clock sheets take at most half the screen.
                        if (transparentBackdrop) {
                            // The cap uses integer division: 800 dp gives 400.dp, and 801 dp also
                            // gives 400.dp.
                            Modifier.heightIn(
                                max = (LocalConfiguration.current.screenHeightDp / 2).dp,
                            )
                        } else {
                            Modifier
                        },
                    )
                    .background(palette.background)
                    .border(1.dp, palette.hairline)
                    // Keeps taps on the sheet from reaching the backdrop.
                    .pointerInput(Unit) {
                        detectTapGestures { }
                    }
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Each branch passes fields of the sheet value to its composable; only TileSheet
                // receives highlighted.
                when (sheet) {
                    Sheet.Home -> HomeMenuSheet(controller)
                    Sheet.Clock -> ClockSheet(controller)
                    is Sheet.ForTile -> TileSheet(controller, sheet.tile, highlighted)
                    is Sheet.ForPieSlice -> PieSliceSheet(controller, sheet.slot, sheet.target)
                    is Sheet.ForApp -> AppSheet(controller, sheet.app)
                    is Sheet.Rename -> RenameSheet(controller, sheet.tile)
                    is Sheet.Group -> GroupSheet(controller, sheet.tile)
                    is Sheet.MoveApps -> MoveAppsSheet(controller, sheet.keys)
                    is Sheet.PutOnPie -> PutOnPieSheet(controller, sheet.target)
                    is Sheet.ForGroup -> GroupEditSheet(controller, sheet.name)
                }
                // Close is added under every sheet and clears the sheet, just as dismissal does.
                QuietAction("Close") { controller.sheet = null }
            }
        }
    }
}
