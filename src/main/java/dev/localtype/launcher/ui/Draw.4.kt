package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.DrawingBook
import dev.localtype.launcher.system.DrawingState
import dev.localtype.launcher.system.Drawings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Body of the home frame: picks between the recovery note, the empty note, the tile list
// and the drawing surface, and shows the mark that toggles the tile list.
@Composable
internal fun BoxScope.DrawHomeContent(
    controller: HomeController,
    play: InPlay,
    book: DrawingBook,
    ink: Ink,
    scope: CoroutineScope,
    opened: State<Set<Tile>>,
    decorativeOpenCorner: State<Set<Tile>>,
    onThisPageTiles: State<List<Tile>>,
    currentPageTiles: State<List<Tile>>,
    drawMode: Boolean,
    showLegend: Boolean,
    sawLongPress: Boolean,
    session: State<DrawingState>,
    drawings: Drawings,
    host: HomeHost,
    showTiles: MutableState<Boolean>,
    progress: MutableFloatState,
    resetJob: MutableState<Job?>,
    drawingLoaded: State<Boolean>,
) {
    // Order matters: recovery wins over everything, the empty note waits for the controller to
    // load so an unloaded empty list shows nothing, and the tile list hides the drawing surface.
    when {
        !session.value.ready -> {
            // Scrolls because the recovery text can run past the screen.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                DrawingRecovery(drawings, session.value)
                Note("All apps and Settings are still available.")
            }
        }
        controller.loaded && play.all.isEmpty() -> {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(horizontal = 24.dp, vertical = 8.dp),
            ) {
                Note(
                    "Nothing here yet. Start with a set of apps, or open All apps " +
                        "and hold an app to add it.",
                    modifier = Modifier.padding(vertical = 12.dp),
                )
                StarterActions(controller, host)
            }
        }
        showTiles.value -> {
            TileList(
                controller = controller,
                play = play,
                book = book,
                modifier = Modifier.fillMaxSize().padding(bottom = 48.dp),
                onOpen = { tile ->
                    showTiles.value = false
                    controller.open(tile)
                },
            )
        }
        else -> {
            val drawingDescription = "Drawing area. Draw a shape you gave a tile to open it."
            val canvasModifier = Modifier.fillMaxSize().semantics(mergeDescendants = false) {
                contentDescription = drawingDescription
            }
            // The callback is rebuilt only when one of these inputs changes.
            val callback = remember(
                ink, scope, opened, controller, decorativeOpenCorner, onThisPageTiles,
                currentPageTiles, drawMode,
            ) {
                DrawHomeCallback(
                    ink, scope, controller, drawMode, opened, decorativeOpenCorner,
                    onThisPageTiles, currentPageTiles, progress, resetJob,
                )
            }
            DrawingSurface(
                ink = ink,
                modifier = canvasModifier,
                progress = { progress.floatValue },
                onBegin = { if (resetJob.value != null) resetDrawing(ink, resetJob, progress) },
                callback = callback,
            )
            // Legend and hint both wait for the controller and the drawing to load; the hint shows
            // only until a long press has been seen.
            if (controller.loaded && drawingLoaded.value && showLegend && play.starters.isNotEmpty()) {
                // Follows onHome order and drops tiles with no starter entry, so the legend can be
                // empty even when starters is not.
                val legend = play.onHome.mapNotNull { tile ->
                    play.starters[tile.key]?.let { tile to it }
                }
                Legend(
                    controller = controller,
                    starters = legend,
                    modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth()
                        .padding(start = 24.dp, end = 24.dp, bottom = 56.dp),
                )
            } else if (controller.loaded && drawingLoaded.value && !sawLongPress) {
                Note(
                    "Draw here to open a tile. To give a tile its shape, tap the three lines " +
                        "at the foot of the page, hold the tile and choose Teach a drawing.",
                    modifier = Modifier.align(Alignment.Center).widthIn(max = 420.dp).padding(horizontal = 32.dp),
                )
            }
        }
    }
    // The mark also shows over the tile list so it can close it, and stays hidden in recovery and
    // when there are no tiles at all.
    if (session.value.ready && play.all.isNotEmpty()) {
        ShowTilesMark(
            showing = showTiles.value,
            modifier = Modifier.align(Alignment.BottomCenter),
            onClick = {
                resetDrawing(ink, resetJob, progress)
                showTiles.value = !showTiles.value
            },
        )
    }
}
