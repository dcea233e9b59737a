package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Gear
import dev.localtype.launcher.core.Rose
import dev.localtype.launcher.core.RoseTurning
import dev.localtype.launcher.core.Tile
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

// Returns the tap box of a petal label turned by the given angle, or null when it
// does not fit inside the screen.
private fun petalBox(label: Rose.Label, width: Float, height: Float, rose: Offset, ride: Double, tap: Float, screen: Size): Rect? {
    // Polar angle is measured from straight up, turning toward +x; a label at (0, -50) has radius
    // 50 and angle 0 before ride is added.
    val point = Rose.point(hypot(label.x.toDouble(), label.y.toDouble()), atan2(label.x.toDouble(), -label.y.toDouble()) + ride)
    val x = point.first
    val y = point.second
    // Small labels still get a full tap-sized box, centred on the same point.
    val boxWidth = maxOf(width, tap)
    val boxHeight = maxOf(height, tap)
    val left = (rose.x + x - boxWidth / 2f).toFloat()
    val top = (rose.y + y - boxHeight / 2f).toFloat()
    val box = Rect(left, top, left + boxWidth, top + boxHeight)
    // A petal partly off screen gets no box at all; edges lying exactly on the screen border still
    // count as inside.
    if (!(box.left >= 0f && box.top >= 0f && box.right <= screen.width && box.bottom <= screen.height)) return null

    return box
}

// Draws the tap targets around the open disc: each visible tile gets an offset,
// a size, a rotation, accessibility actions and tap handlers.
@Composable
private fun DiscTargets(controller: HomeController, turn: TurnState, ride: Animatable<Float, AnimationVector1D>, apps: List<Tile>, discLayout: RoseTurning.DiscNames, marks: List<TextLayoutResult>, rose: Offset, screen: Size, step: (Int) -> Unit, clear: () -> Unit) {
    val app = turn.open
    // Targets appear only once the disc is open and ride is heading to fully open; an empty list
    // returns before any slot is mapped to an index.
    if (app == null || ride.targetValue != 1f || apps.isEmpty()) return

    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val tap = density.run { 48.dp.toPx() }
    val gap = density.run { 8.dp.toPx() }
    // The 8dp gap widens only the horizontal extent; both sides are still floored at the 48dp tap
    // size.
    for ((slot, puffBase) in RoseTurning.discTargets(turn.discHeld, apps.size, discLayout.places, discLayout.step, turn.way)) {
        val index = Gear.itemOf(slot, apps.size)
        // Slots without a measured mark or a disc label are skipped rather than drawn at a guessed
        // size.
        val mark = marks.getOrNull(index) ?: continue
        val target = discLayout.labels.getOrNull(index) ?: continue
        val tile = apps[index]
        val point = Rose.point(hypot(target.x.toDouble(), target.y.toDouble()), puffBase)
        val center = rose + Offset(point.first.toFloat(), point.second.toFloat())
        // Labels on the lower half are flipped so they never read upside down.
        val turn = if (discLayout.upright) 0.0 else puffBase + if (abs(puffBase) > PI / 2) PI else 0.0
        // Used only as an on-screen check on the rotated text; the tap box below is sized from the
        // unrotated mark.
        rotatedTextBox(center, mark.size.width.toFloat(), mark.size.height.toFloat(), turn, screen) ?: continue
        val boxWidth = max(mark.size.width + gap, tap)
        val boxHeight = max(mark.size.height.toFloat(), tap)

        // Keying by slot keeps each target's state with its slot when the set of visible slots
        // changes.
        key(slot) {
            Box(
                Modifier
                    .offset { IntOffset((center.x - boxWidth / 2f).roundToInt(), (center.y - boxHeight / 2f).roundToInt()) }
                    .size(density.run { boxWidth.toDp() }, density.run { boxHeight.toDp() })
                    .graphicsLayer { rotationZ = (turn * 180 / PI).toFloat() }
                    .semantics(mergeDescendants = false) {
                        contentDescription = controller.label(tile)
                        customActions = controller.tileActions(tile, true) + listOf(
                            CustomAccessibilityAction("Next app") { step(1); true },
                            CustomAccessibilityAction("Previous app") { step(-1); true },
                            CustomAccessibilityAction("Close") { clear(); true },
                        )
                    }.tappable({ controller.open(tile) }, "open", {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        controller.sheet = Sheet.ForTile(tile)
                    }, "more actions"),
            )
        }
    }
}

// Returns the bounding box of a text rotated by the given angle around its center,
// or null when it does not fit inside the screen.
private fun rotatedTextBox(center: Offset, width: Float, height: Float, turn: Double, screen: Size): Rect? {
    // These are half-extents of the rotated rectangle's bounding box: 100 by 20 turned by π/2
    // gives 10 and 50.
    val boxWidth = ((width * abs(cos(turn)) + height * abs(sin(turn))) / 2).toFloat()
    val boxHeight = ((width * abs(sin(turn)) + height * abs(cos(turn))) / 2).toFloat()
    val box = Rect(center.x - boxWidth, center.y - boxHeight, center.x + boxWidth, center.y + boxHeight)
    if (!(box.left >= 0f && box.top >= 0f && box.right <= screen.width && box.bottom <= screen.height)) return null

    return box
}
