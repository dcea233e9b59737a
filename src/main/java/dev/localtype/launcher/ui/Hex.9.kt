package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import dev.localtype.launcher.core.Axial
import dev.localtype.launcher.core.HexField
import dev.localtype.launcher.core.Tile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Map a tap on a cell to an action: move the armed tile here, open the
 *  tapped tile, or bring the cell into view. */
private fun onHexCellTap(
    controller: HomeController,
    cell: Axial,
    mouseMode: Boolean,
    tile: Tile,
    placed: Map<String, Pair<Tile, *>>,
    size: Float,
    camera: Animatable<Offset, AnimationVector2D>,
    width: Float,
    height: Float,
    scope: CoroutineScope,
    cameraJob: MutableState<Job?>,
    animate: Boolean,
) {
    // An armed tile wins over every other action, so any tap while moving places it. An id missing
    // from placed counts as not moving and falls through.
    val movingTile = controller.moving?.let { placed[it]?.first }
    if (movingTile != null) {
        hexFieldHomePut(controller, movingTile, cell)
    } else if (mouseMode) {
        // In mouse mode a single tap opens the tapped tile directly.
        controller.open(tile)
    } else {
        // Without a mouse, a tap never opens the tile; it only pans the camera so the cell comes
        // into view.
        hexFieldHomeBringIntoView(size, camera, width, height, scope, cameraJob, animate, cell)
    }
}

/** Open the tile-actions sheet for [tile]. */
private fun showTileSheet(controller: HomeController, tile: Tile) {
    controller.sheet = Sheet.ForTile(tile)
}

/** The hex cell under a pixel position, taken relative to the canvas center
 *  and shifted by the camera offset. */
private fun cellAt(at: Offset, width: Int, height: Int, camera: Offset, size: Float): Axial =
    Axial.fromPixel(at.x - width / 2f - camera.x, at.y - height / 2f - camera.y, size)

// ── Extracted lambdas (keep the composed trees below readable) ─────────────
private fun setKindsText(state: MutableState<String>, v: String) { state.value = v }
/**
 * These setters and readers stand in for inline lambdas; each only writes or reads the given
 * state.
 */
private fun setKindsJob(state: MutableState<Job?>, v: Job?) { state.value = v }
private fun readKindsCallback(state: State<(String) -> Unit>): (String) -> Unit = state.value
private fun setFieldFloat(state: MutableFloatState, v: Float) { state.floatValue = v }
private fun setFieldJob(state: MutableState<Job?>, v: Job?) { state.value = v }
private fun setFieldIntOne(state: MutableIntState, v: Int) { state.intValue = v }
private fun setFieldIntTwo(state: MutableIntState, v: Int) { state.intValue = v }
private fun readFieldValue(state: State<HexField.Field>): HexField.Field = state.value
private fun readFieldFloat(state: State<Float>): Float = state.value
