package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.ClockSetup

const val BRIEFING_MS: Int = 260

/** One [TodayState] remembered for the composition, built from the current context. */
@Composable
fun rememberToday(): TodayState {
    val context = LocalContext.current
    // No keys are given, so the state is built once and kept for this composition even if the
    // context later changes.
    return remember { TodayState.of(context) }
}

/**
 * Today's note as a leading shelf on the home screen. Nothing is shown when the shown clock has no note.
 */
@Composable
fun TodayShelf(controller: HomeController) {
    val state = rememberToday()
    val setup = shownClock(controller)
    // Returning before the Column means a clock without a note adds no empty padded space to the
    // home screen.
    if (!setup.hasNote) return
    val landscape = LocalSplitHome.current
    // With the face off, portrait home adds 24 dp of top padding; split home keeps zero.
    val hero = setup.face == ClockSetup.Face.OFF
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                // In split (landscape) home the shelf sits flush with the pane's start edge.
                start = if (landscape) 0.dp else 24.dp,
                top = if (hero && !landscape) 24.dp else 0.dp,
                end = 24.dp,
                bottom = 8.dp,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Without a clock face the shelf also gets a handler that opens the clock sheet.
        val openToday = remember(controller) { { controller.sheet = Sheet.Home } }
        // Keyed on the controller so a new controller gets a handler bound to it. Null whenever a
        // face is shown.
        val clockLine = if (hero) remember(controller) { { controller.sheet = Sheet.Clock } } else null
        TodayNoteView(
            controller = controller,
            state = state,
            onOpenToday = openToday,
            displayFace = hero,
            captureEnabled = false,
            setup = setup,
            onOpenClock = clockLine,
        )
    }
}
