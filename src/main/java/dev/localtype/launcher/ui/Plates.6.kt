package dev.localtype.launcher.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Plates
import dev.localtype.launcher.core.Tile
import kotlinx.coroutines.CoroutineScope

/**
 * Easing for the plate turn. The first control point sits at full progress, so the turn moves fast
 * at first and settles slowly.
 */
private val EASE = CubicBezierEasing(0.25f, 1f, 0.5f, 1f)

// One plate per group: the front group shows its full list, the others a short preview.
@Composable
private fun rowsContent(
    order: List<String>,
    front: String?,
    dragDx: Map<String, Float>,
    card: Boolean,
    modifier: Modifier,
    state: PlatesState,
    onDetail: (String) -> Unit,
    reduceMotion: State<Boolean>,
    headStyle: TextStyle,
    palette: Palette,
    listState: ScrollState,
    grid: Map<String, List<Tile>>,
    headState: State<*>,
    controller: HomeController,
    scope: CoroutineScope,
    pull: MutableFloatState,
    density: Density,
    rowStyle: TextStyle,
    rowSize: Float
) {
    for (act in order) {
        // Keying by group keeps each plate's animated turn with its group when the order changes,
        // not with its slot.
        key(act) {
            val isFront = act == front

            // Reduced motion snaps to the new turn instead of animating.
            val turn by animateFloatAsState(
                Plates.spreadTurn(!isFront, dragDx[act] ?: 0f),
                if (reduceMotion.value) snap() else tween(340, easing = EASE),
                label = "turn"
            )
            // Only what comes after this layer is drawn rotated. The pivot sits on the top edge at
            // 88% of the width for cards and 12% otherwise. On a 400px plate a card turns about
            // x=352.
            val glides = glides(Modifier, state, scope, reduceMotion, act)
                .graphicsLayer {
                    rotationZ = turn
                    transformOrigin =
                        TransformOrigin(
                            if (card) 0.88f else 0.12f,
                            0f
                        )
                }
                .then(modifier)
                .then(
                    if (isFront) {
                        // The front plate takes no tap of its own, so taps reach its head and
                        // list.
                        Modifier
                    } else {
                        Modifier
                            .tappable({ bring(state, act) }, "bring forward", { onDetail(act) }, "edit group")
                    }
                )
            Column(
                modifier = glides
            ) {
                val accent =
                    if (isFront) {
                        palette.text
                    } else {
                        palette.secondary
                    }
                Head(grid, order, headState, state, controller, scope, onDetail, pull, density, act, headStyle, accent, null, isFront, listState)
                Hairline()
                if (isFront) {
                    FrontList(
                        grid,
                        palette,
                        controller,
                        rowStyle,
                        rowSize,
                        act,
                        listState,
                        Modifier
                            .weight(1f, fill = false)
                            .fillMaxWidth()
                    )
                } else {
                    Column(
                        Modifier.padding(top = LIST_TOP, bottom = LIST_BOTTOM)
                    ) {
                        // A group missing from the grid is treated as empty and shows the note.
                        val apps = grid[act] ?: emptyList()
                        if (apps.isEmpty()) {
                            Note("No apps in this group.", Modifier.padding(horizontal = ROW_X, vertical = 12.dp))
                        }
                        // Groups behind the front one preview at most two apps.
                        for (tile in apps.take(2)) {
                            key(tile.key) {
                                AppRow(controller, rowStyle, rowSize, tile, true, palette.text)
                            }
                        }
                    }
                }
            }
        }
    }
}
