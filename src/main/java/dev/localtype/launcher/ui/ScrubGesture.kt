/*
 * Builds the pointer routine for one gesture on the tree dial. The routine takes the down, clears
 * the dial's selection fields, then passes each move of that pointer to followScrub, which turns
 * the sample's distance and bearing into a stage, a kind and a fan pick on the shared dial. On
 * release, the last stage, the dial's opens index and the dwell record choose one outcome: open a
 * tile, show rows through showRowsAround or showKindRows, pick a kind by label, or rest. Geometry
 * is read again from now on every event.
 */
package dev.localtype.launcher.ui

import android.view.MotionEvent
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp

import dev.localtype.launcher.core.Margin
import dev.localtype.launcher.core.RadialTree
import dev.localtype.launcher.core.Slide
import dev.localtype.launcher.core.Tile

import kotlin.reflect.KFunction1

/**
 * Scrub gesture of the tree dial. A press either lands on a kind label or starts scrubbing;
 * on release the dial opens a tile, shows rows, picks a kind, or rests.
 */
internal fun scrubGesture(
    touch: TouchState,
    now: State<TreeGeometry>,
    dial: Dial,
    slop: Float,
    kindNow: State<(String) -> Unit>,
    haptics: HapticFeedback,
    openNow: State<KFunction1<Tile, Unit>>,
): suspend AwaitPointerEventScope.() -> Unit = {
        val down = awaitFirstDown()
        down.consume()
        // While the touch gate is not ready, the whole press is swallowed.
        if (touch.ready(down.uptimeMillis)) {
        // push holds the uptime of the latest sample, and followScrub passes it to dwell.changed
        // whenever the kind or pick changes.
        var push = down.uptimeMillis
        val dwell = Slide()
        dwell.start(at = push, x = down.position.x, y = down.position.y)
        var geo = now.value
        // Adding zone and subtracting center moves the point into dial coordinates, and every
        // later sample is moved the same way, so bearings and label hits share one frame.
        val anchor = down.position + geo.zone - geo.center
        var prevBearing = RadialTree.bearing(anchor.x, anchor.y)
        // Index of the first kind label within 8 dp of the press, or -1; later matches are
        // ignored.
        var labelAt = -1
        geo.labels.forEachIndexed { i, r ->
            if (labelAt < 0 && r.contains(anchor.x, anchor.y, 8.dp.toPx())) labelAt = i
        }
        // Clears whatever the previous gesture left on the dial before this one shows anything.
        dial.shown = null; dial.marked = -1; dial.stage = null
        dial.kind = -1; dial.fan = null; dial.pick = -1
        // A press off every label scrubs at once, so the first sample already sets stage and kind;
        // a press on a label waits until it passes the slop.
        if (labelAt < 0) {
            prevBearing = followScrub(dial, geo, haptics, dwell, push, prevBearing, anchor)
            dial.phase = TreePhase.SCRUB
        }
        var moved = false
        // up_ becomes true only when the pointer lifted with an up action; a cancel or a vanished
        // pointer leaves it false, and the dial rests.
        var up_ = false
        // Follow the pressed pointer until it lifts or disappears.
        while (true) {
            val event = awaitPointerEvent()
            val ch = event.changes.firstOrNull { it.id == down.id }
            // The pointer is gone from the event, so the loop ends without an up.
            if (ch == null) {
                break
            }
            // Reading the geometry again here lets layout changes made during the press take
            // effect.
            geo = now.value
            val t = ch.position + geo.zone - geo.center
            push = ch.uptimeMillis
            dwell.move(at = push, x = ch.position.x, y = ch.position.y)
            if (!ch.pressed) {
                ch.consume()
                val action = event.motionEvent?.actionMasked
                up_ = action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_POINTER_UP
                break
            }
            if (!moved && (ch.position - down.position).getDistance() > slop) {
                // Past the touch slop the press becomes a scrub.
                dial.phase = TreePhase.SCRUB
                moved = true
            }
            // The returned bearing becomes the previous bearing for the next sample, which lets
            // the fan add up its turn.
            if (dial.phase == TreePhase.SCRUB) prevBearing = followScrub(dial, geo, haptics, dwell, push, prevBearing, t)
            ch.consume()
        }
        // ring is the stage of the last scrub sample; both MIDDLE and null end in rest.
        val ring = dial.stage; val heard = ring == RadialTree.Stage.MIDDLE
        // The branches are tried in order, for example a lift in the fan after moving with opens 3
        // opens order[3] only if dwell.settled accepts the settle time with a 0.3 dp tolerance,
        // and otherwise shows rows around 3.
        when {
            !up_ -> dial.rest()
            // A tap on a label without movement passes that label's kind name to kindNow.
            up_ && !moved && labelAt >= 0 -> {
                dial.rest(); geo.kinds.getOrNull(labelAt)?.let { kindNow.value(it) }
            }
            heard || ring == null -> dial.rest()
            // Rows are shown only for a chosen kind that has entries.
            ring == RadialTree.Stage.KINDS -> if (dial.kind >= 0 && geo.tree.size(dial.kind) > 0) {
                showKindRows(dial, geo, dial.kind)
            } else {
                dial.rest()
            }
            dial.opens < 0 -> dial.rest()
            // Without movement, the rows around opens are shown instead of opening the tile.
            !moved -> showRowsAround(dial, geo, dial.opens)
            dwell.settled(touch.timing.settle.ms, run { with(density) { 1.dp.toPx() * 0.3f } }) ->
                geo.order.getOrNull(dial.opens)?.let { openNow.value(it) } ?: dial.rest()
            else -> showRowsAround(dial, geo, dial.opens)
        }
        } else {
            // While the gate is not ready, every change is consumed until all pointers lift, so
            // the press reaches nothing else.
            do {
                val event = awaitPointerEvent()
                event.changes.forEach { it.consume() }
            } while (event.changes.any { it.pressed })
        }
    }

/**
 * Updates the dial for the zone under this sample, ticking haptics when the kind or pick
 * changes, and returns the sample's bearing.
 */
private fun followScrub(
    dial: Dial,
    geo: TreeGeometry,
    haptics: HapticFeedback,
    dwell: Slide,
    push: Long,
    prevBearing: Float,
    t: Offset,
): Float {
    val bearing = RadialTree.bearing(t.x, t.y)
    val from = dial.stage
    // The previous stage goes into stage, so the zone chosen can depend on where the pointer came
    // from.
    val zone = geo.zones.stage(t.getDistance(), from)
    when (zone) {
        RadialTree.Stage.MIDDLE -> { dial.fan = null; dial.pick = -1 }
        RadialTree.Stage.KINDS -> {
            val kind = geo.tree.kindAt(bearing, dial.kind)
            // The tick fires only when moving from one kind to another, not on the first entry
            // from -1.
            if (kind != dial.kind && dial.kind >= 0) haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
            // Dwell restarts when the kind changes or when the pointer re-enters KINDS from
            // another stage.
            if (kind != dial.kind || from != zone) dwell.changed(push)
            dial.kind = kind; dial.fan = null; dial.pick = -1
        }
        RadialTree.Stage.FAN -> {
            val fan = dial.fan
            // A new fan is built when entering FAN or when no fan exists; otherwise the held fan
            // keeps turning.
            val heldLoop = if (fan == null || from != RadialTree.Stage.FAN) {
                val kind = geo.tree.kindAt(bearing, dial.kind)
                if (kind != dial.kind && dial.kind >= 0) haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
                dial.kind = kind
                // Kind -1 gives no fan, so the pick stays -1.
                val entered = if (kind >= 0) RadialTree.Fan(geo.tree, kind, bearing) else null
                dial.fan = entered
                dial.turn = entered?.startTurn(bearing) ?: 0f
                dial.pick = -1
                entered
            } else {
                // The turn adds up the step from the previous bearing to this bearing.
                dial.turn = fan.turned(dial.turn, prevBearing, bearing)
                fan
            }
            val pick = heldLoop?.pick(dial.turn, dial.pick) ?: -1
            if (pick != dial.pick) {
                // The tick fires only when leaving an earlier pick.
                if (dial.pick >= 0) haptics.performHapticFeedback(HapticFeedbackType.SegmentFrequentTick)
                dial.pick = pick
                dwell.changed(push)
            }
        }
    }
    // Stored last, so the next call sees this zone as from.
    dial.stage = zone
    return bearing
}

/**
 * Freezes rows focused on index i, anchored at readBottom within the read band, marks i, and
 * clears stage and fan so a later lift does not treat the dial as scrubbing.
 */
private fun showRowsAround(dial: Dial, geo: TreeGeometry, i: Int) {
    dial.shown = Margin.freeze(
        focus = i,
        y = geo.readBottom,
        count = geo.tree.count,
        row = geo.row,
        top = geo.readTop,
        bottom = geo.readBottom
    )
    dial.marked = i; dial.stage = null; dial.fan = null
    dial.phase = TreePhase.SHOWN
}

/**
 * Shows the rows of kind i in the read band and marks no row.
 */
private fun showKindRows(dial: Dial, geo: TreeGeometry, i: Int) {
    dial.shown = RadialTree.kindRows(
        geo.tree, i, geo.readBottom, geo.row, geo.readTop, geo.readBottom
    )
    dial.marked = -1; dial.stage = null; dial.fan = null
    dial.phase = TreePhase.SHOWN
}
