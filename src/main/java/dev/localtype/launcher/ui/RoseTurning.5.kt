package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Gear
import dev.localtype.launcher.core.RadialTree
import dev.localtype.launcher.core.Rose
import dev.localtype.launcher.core.RoseTurning
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope

/** Converts dp to px with this density. */
private fun Density.pxOf(value: Dp): Float = with(this) { value.toPx() }

/** Converts px to dp with this density. */
private fun Density.dpOf(value: Float): Dp = with(this) { value.toDp() }

/**
 * A tap on the turning rose. With nothing armed, open or held it only clears
 * the selection; otherwise it resets the rose.
 */
private fun tapTurn(
    state: TurnState, petalCount: Int,
    armed: MutableState<Boolean>, hubHeld: State<Boolean>,
    scope: CoroutineScope, focus: MutableIntState,
    pressed: State<Animatable<Float, AnimationVector1D>?>,
    animatable: Animatable<Float, AnimationVector1D>,
    selected: MutableIntState,
) {
    // The hub case needs all three: not armed, no level open and the hub not held.
    val inHub = !isArmed(armed) && state.open == null && !isHeld(hubHeld)
    if (inHub) {
        // Nothing is armed, open or held: just clear the selection.
        setSelected(selected, 0)
    } else {
        // Armed, open or held: the tap resets the rose.
        reset(state, scope, focus, armed, pressed, animatable, petalCount)
    }
}

/**
 * Classifies a point, relative to the rose's center, into one of the rose's
 * regions. With a level open that is the hub, an app or the rest of the disc,
 * the blades around it, or nothing; otherwise a petal, the held hub, or nothing.
 */
internal fun hitAt(
    state: TurnState,
    turnAnimatable: Animatable<Float, AnimationVector1D>,
    geometry: TurnGeometry,
    composeDown: Boolean,
    discStep: Float,
    discParts: List<TextLayoutResult>,
    discNames: RoseTurning.DiscNames,
    center: Offset,
    widthPx: Float,
    heightPx: Float,
    layout: Rose.Layout,
    petalCount: Int,
    measured: List<List<Measured>>,
    den: Density,
    hubHeld: State<Boolean>,
    point: Offset,
): TurnHit {
    val dist = point.getDistance()

    fun petals(): TurnHit {
        // While composeDown is set, the held ring offset is used; the petal hit and its box test
        // both take the same offset, so they agree.
        val offset = if (composeDown) state.ringHeld else state.ring
        val turn = RoseTurning.turned(layout, RoseTurning.angle(offset, petalCount))
        return when (val hit = Rose.hit(turn, point.x, point.y)) {
            // A petal counts only where its label's box, as drawn and padded
            // by 8dp, is actually on screen.
            is Rose.Hit.Petal -> {
                val word = layout.names.getOrNull(hit.index) ?: return TurnHit.None
                val m = measured.getOrNull(hit.index)?.getOrNull(word.size)
                    ?: return TurnHit.None
                // The pad widens only the box's width, not its height.
                val pad = den.pxOf(8.dp)
                if (petalBox(
                        word, m.w + pad, m.h, center,
                        RoseTurning.angle(offset, petalCount), den.pxOf(48.dp), Size(widthPx, heightPx),
                    ) != null
                ) TurnHit.Petal(hit.index) else TurnHit.None
            }
            // The hub registers only while held.
            Rose.Hit.Center -> if (isHeld(hubHeld)) TurnHit.Hub else TurnHit.None
            else -> TurnHit.None
        }
    }

    return if (state.open != null) {
        // Nothing on an open level is hit until the disc is opening fully.
        if (turnAnimatable.targetValue < 1f) return TurnHit.None
        val count = geometry.count(geometry.names.indexOf(state.open))
        // The rings are tested from the inside out, and each bound only holds because the smaller
        // ones failed first.
        when {
            dist <= geometry.hub -> TurnHit.Hub
            dist <= geometry.discRim -> {
                // The finger's bearing says which disc item it is over.
                val placed = if (composeDown) state.discHeld else state.disc
                // The bearing is scaled to item steps and added to the placed offset; e.g. way 1,
                // apart 0.5, discStep 0.25 and placed 3 give under 5.
                val under = (state.way * Gear.apart(RadialTree.bearing(point.x, point.y), 0f) / discStep + placed)
                    .roundToInt()
                val word = Gear.itemOf(under, count)
                // A missing label or name still counts as Disc, so the touch stays on the disc
                // rather than falling through.
                val label = discParts.getOrNull(word) ?: return TurnHit.Disc
                val beneath = discNames.labels.getOrNull(word) ?: return TurnHit.Disc
                // Only items in the visible window are tested against their
                // drawn text box.
                if (under !in RoseTurning.discWindow(placed, discNames.places)) return TurnHit.Disc
                val reading = RoseTurning.discAngle(under, placed, discStep, state.way)
                val (rx, ry) = Rose.point(
                    kotlin.math.hypot(beneath.x.toDouble(), beneath.y.toDouble()),
                    reading,
                )
                // Off upright, a reading past a quarter turn either way gets half a turn added;
                // e.g. reading 2.0 gives a crown of 2.0 + π.
                val crown = if (discNames.upright) 0.0 else {
                    (if (kotlin.math.abs(reading) > Math.PI / 2) Math.PI else 0.0) + reading
                }
                if (
                    rotatedTextBox(
                        center + Offset(rx.toFloat(), ry.toFloat()),
                        label.size.width.toFloat(), label.size.height.toFloat(), crown, Size(widthPx, heightPx),
                    ) != null
                ) TurnHit.App(word) else TurnHit.Disc
            }
            dist <= geometry.radius + geometry.reach -> TurnHit.Blades
            else -> TurnHit.None
        }
    } else {
        petals()
    }
}

private fun onHit(
    geometry: TurnGeometry,
    petalCount: Int,
    state: TurnState,
    scope: CoroutineScope,
    focus: MutableIntState,
    armed: MutableState<Boolean>,
    pressed: State<Animatable<Float, AnimationVector1D>?>,
    animatable: Animatable<Float, AnimationVector1D>,
    selected: MutableIntState,
    controller: HomeController,
    hit: TurnHit,
    released: Boolean,
): Any? =
    when (hit) {
        is TurnHit.Petal -> choosePetal(state, scope, focus, armed, pressed, animatable, selected, geometry, hit.index)
        is TurnHit.App -> appOf(state, geometry, hit.index)?.let { controller.open(it) }
        TurnHit.Hub, TurnHit.Blades -> reset(state, scope, focus, armed, pressed, animatable, petalCount)
        // A tap on the disc off any app does nothing.
        TurnHit.Disc -> Unit
        // Off the rose: a release closes an open level.
        TurnHit.None -> {
            // Only a release closes the level; a press off the rose leaves it open.
            if (state.open != null && released) reset(state, scope, focus, armed, pressed, animatable, petalCount)
            Unit
        }
    }

/**
 * A long press on an app opens the sheet for the same tile a tap would open.
 */
private fun onAppLongPress(
    geometry: TurnGeometry,
    state: TurnState,
    feedback: HapticFeedback,
    controller: HomeController,
    hit: TurnHit.App,
): Unit? {
    // With no tile there is no haptic and no sheet; null tells the caller it was not handled.
    val tile = appOf(state, geometry, hit.index) ?: return null
    feedback.performHapticFeedback(HapticFeedbackType.LongPress)
    controller.sheet = Sheet.ForTile(tile)
    return Unit
}

/**
 * If no level is open and the press was on a group petal other than the
 * trailing "more" petal, edit that group and report it handled.
 */
private fun editGroupAt(
    groups: List<String>,
    controller: HomeController,
    state: TurnState,
    page: Rose.Page,
    count: Int,
    feedback: HapticFeedback,
    hit: TurnHit.Petal,
): Boolean {
    val name = groups.getOrNull(hit.index)
        ?.takeIf { state.open == null && !(page.more && hit.index == count - 1) }
    // A null name, from a bad index, an open level or the more petal, counts as not handled.
    val handled = name?.let(controller::editGroup) == true
    if (handled) feedback.performHapticFeedback(HapticFeedbackType.LongPress)
    return handled
}
