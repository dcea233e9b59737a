package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.WindowSize
import dev.localtype.launcher.system.DrawingState
import dev.localtype.launcher.system.Drawings
import kotlinx.coroutines.launch

// Teaching drawing layout: splits into two panes when the window is wide enough,
// otherwise stacks the instructions, the canvas and the actions in one column.
@Composable
private fun BoxWithConstraintsScope.TeachDrawingContent(
    canvas: @Composable (Modifier) -> Unit,
    instructions: @Composable () -> Unit,
    actions: @Composable () -> Unit,
) {
    if (WindowSize(maxWidth, maxHeight).split) {
        Row(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 12.dp)) {
            // Instructions and actions scroll here because, unlike the stacked layout, this pane
            // has no weighted canvas to absorb extra height.
            Column(Modifier.weight(0.45f).fillMaxHeight().verticalScroll(rememberScrollState())) {
                instructions()
                actions()
            }
            Spacer(Modifier.width(16.dp))
            canvas(Modifier.weight(0.55f).fillMaxHeight())
        }
    } else {
        Column(Modifier.fillMaxSize().padding(horizontal = 24.dp)) {
            Spacer(Modifier.height(16.dp))
            instructions()
            Spacer(Modifier.height(8.dp))
            // Weight 1f gives the canvas whatever height is left, which keeps the actions visible
            // below it without scrolling.
            canvas(Modifier.weight(1f).fillMaxWidth())
            actions()
            Spacer(Modifier.height(8.dp))
        }
    }
}

// Recovery message shown when saved drawings cannot be read.
@Composable
private fun DrawingRecovery(drawings: Drawings, state: DrawingState) {
    val scope = rememberCoroutineScope()
    var retrying by remember { mutableStateOf(false) }
    val recoveryMessage =
        "Your saved drawings couldn't be read or checked. Draw is paused, and the files are kept for recovery."
    val loadingMessage = "Reading your drawings…"
    // The polite live region makes screen readers announce the switch between the loading and
    // recovery text.
    Note(
        text = if (retrying || state.phase != DrawingState.Phase.FAILED) loadingMessage else recoveryMessage,
        modifier = Modifier
            .padding(vertical = 8.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
    )
    // While a retry or restore is running, or the phase is anything but FAILED, only the loading
    // note shows, so neither action can be started twice.
    if (retrying || state.phase != DrawingState.Phase.FAILED) return
    // The flag is set before launching so the buttons vanish at once. It is cleared only when the
    // call returns false; on true it stays set, and the loading note remains while this composable
    // is shown.
    TextAction(
        "Retry reading drawings",
        onClick = {
            retrying = true
            scope.launch { if (!drawings.retryRecovery()) retrying = false }
        },
    )
    if (state.canRestorePrevious) {
        Note(
        "A checked previous copy is available. Restoring it may leave out recent changes; the current file will be kept."
        )
        TextAction(
                "Restore previous drawings",
                onClick = {
                    retrying = true
                    scope.launch { if (!drawings.restorePreviousDrawings()) retrying = false }
                },
            )
    }
}
