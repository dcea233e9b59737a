package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.Axial
import dev.localtype.launcher.core.TileTarget
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Lists apps; tapping one pins it to the given cell and returns Home. */
@Composable
fun PlaceOnCellScreen(c: HomeController, cell: Axial, apps: List<AppEntry>) {
    LazyColumn {
        items(apps) { app ->
            val palette = LocalPalette.current
            // The tap pins the app before switching to Home, so Home shows the new tile. Every
            // entry's target must be a TileTarget, or the cast throws.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .tappable(
                        clickLabel = "place here",
                        onClick = {
                            c.pin(app.target as TileTarget, cell)
                            c.screen = Screen.Home
                        },
                    ),
                contentAlignment = Alignment.CenterStart,
            ) {
                Lines(
                    app.label,
                    Type.row.copy(color = palette.text),
                    modifier = Modifier.padding(vertical = 6.dp),
                )
            }
        }
    }
}

/** A sheet that dismisses when the scrim around it is tapped. */
@Composable
fun SheetHost(c: HomeController, content: @Composable () -> Unit) {
    // A tap on the scrim clears the sheet. Taps the inner box consumes never reach this detector.
    Box(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures(onTap = { c.sheet = null }) }) {
        // Taps on the sheet itself are swallowed so they don't reach the scrim.
        Box(Modifier.pointerInput(Unit) { detectTapGestures(onTap = {}) }) {
            content()
        }
    }
}

/** Tracks whether each gesture on Home starts inside the swipe band. */
fun Modifier.homeSwipes(band: SwipeBand): Modifier = pointerInput(band) {
    // The band is the pointerInput key, so a new band restarts this handler and resets the flag.
    var here = false
    coroutineScope {
        launch {
            // This runs once per gesture, so each new first down overwrites the previous result.
            awaitEachGesture {
                // Observe without claiming: the down is read on the initial pass, even if already consumed.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                here = band.holds(down.position)
            }
        }
    }
}
