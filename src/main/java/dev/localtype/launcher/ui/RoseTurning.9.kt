package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Gear
import dev.localtype.launcher.core.Tile
import kotlin.math.roundToInt

// The readout target: the aimed tile of the open group, or the aimed group on the ring,
// with its key and accessibility handling.
@Composable
private fun ReadoutTarget(
    controller: HomeController, state: TurnState, animatable: Animatable<Float, AnimationVector1D>,
    geometry: TurnGeometry, center: Offset, readY: Float, readH: Float,
    radius: Float, more: Boolean, counts: List<Int>, others: Int,
    onChoose: (Int) -> Unit, onStep: (Int) -> Unit, onClose: () -> Unit,
) {
    val density = LocalDensity.current
    // The target is never smaller than 96dp by 48dp.
    val boxW = maxOf(2f * radius, with(density) { 96.dp.toPx() })
    // At density 2 a radius of 30px gives a width of max(60, 192) = 192px, so the minimum wins.
    val boxH = maxOf(readH, with(density) { 48.dp.toPx() })
    // A group is open but the animation is not heading fully open: it is collapsing,
    // so no target is drawn.
    val open = state.open
    val collapsing = open != null && animatable.targetValue != 1f
    if (collapsing) return
    // Right and left arrow keys step forward and back.
    val onKey = remember(onStep) {
        { ev: KeyEvent ->
            if (ev.type != KeyEventType.KeyDown) false
            else when (ev.key) {
                // Only key-down steps, so one press moves exactly one place. Returning true
                // consumes the key in the preview pass, before focused children see it.
                Key.DirectionRight -> { onStep(1); true }
                Key.DirectionLeft -> { onStep(-1); true }
                else -> false
            }
        }
    }
    val keyed = Modifier.onPreviewKeyEvent(onKey)
    // offset takes a lambda so the position is read at placement, centred on the readout point.
    // With center.x 200, boxW 120, readY 300 and boxH 48 the box sits at (140, 276).
    val pos: Density.() -> IntOffset = remember(center, boxW, readY, boxH) {
        {
            IntOffset(
                (center.x - boxW / 2f).roundToInt(),
                (readY - boxH / 2f).roundToInt(),
            )
        }
    }
    val frame = Modifier
        .offset(pos)
        .size(with(density) { boxW.toDp() }, with(density) { boxH.toDp() })
    when {
        // Fully open: the target stands for the aimed tile of the open group.
        state.open != null && !collapsing -> {
            // An open name missing from names gives -1. getOrNull then yields null, the group is
            // empty and no target is drawn.
            val j = geometry.names.indexOf(state.open)
            val group = geometry.groups.getOrNull(j).orEmpty()
            if (group.isEmpty()) return
            val tile = group[Gear.itemOf(state.discHeld, group.size)]
            // A tap opens the tile, a long tap shows its sheet.
            Box(
                modifier = frame.then(keyed).semantics {
                    contentDescription = controller.label(tile)
                    // Each action returns true to report that it was handled.
                    customActions = tileActions(controller, tile, true) + listOf(
                        CustomAccessibilityAction("Next app") { onStep(1); true },
                        CustomAccessibilityAction("Previous app") { onStep(-1); true },
                        CustomAccessibilityAction("Close") { onClose(); true },
                    )
                }.tappable(
                    { controller.open(tile) },
                    "open",
                    remember(controller, tile) { { controller.sheet = Sheet.ForTile(tile) } },
                    "more actions",
                ),
            )
        }
        // Otherwise the target stands for the aimed group on the ring.
        else -> {
            val aimed = Gear.itemOf(state.ringHeld, geometry.n)
            // With `more` set, the last slot stands for the further groups.
            val also = more && aimed == geometry.n - 1
            // An aimed slot with no name ends the composable without a target.
            val label = if (also) "More" else (geometry.names.getOrNull(aimed) ?: return)
            val base = frame.then(keyed).semantics {
                contentDescription = label
                // A group with no entry in counts reads as holding 0 apps.
                stateDescription = if (also) "$others more groups" else appsState(counts.getOrNull(aimed) ?: 0)
            }
            Box(
                modifier = base.groupTappable(
                    controller,
                    if (also) "" else label,
                    remember(onChoose, aimed) { { onChoose(aimed) } },
                    if (also) "show more groups" else "show apps",
                    listOf(
                        CustomAccessibilityAction("Next group") { onStep(1); true },
                        CustomAccessibilityAction("Previous group") { onStep(-1); true },
                    ),
                ),
            )
        }
    }
}
