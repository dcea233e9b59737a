package dev.localtype.launcher.ui

import android.view.MotionEvent
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import dev.localtype.launcher.core.Cord
import dev.localtype.launcher.core.Gear
import dev.localtype.launcher.core.Tile
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Pointer handling for the cord. A press becomes a long press on a named tile,
 * a tap (open a tile or bring a stop), or a horizontal drag that moves the cord
 * and coasts on release.
 */
internal suspend fun AwaitPointerEventScope.cordPointerGesture(
    hits: CordHits,
    s: CordState,
    touch: TouchState,
    haptics: HapticFeedback,
    c: HomeController,
    slop: Float,
    claim: Float,
    tiles: State<List<Tile>>,
    settleNow: State<() -> Unit>,
    bringNow: State<(Int) -> Unit>,
    reduced: State<Boolean>,
) {
    // Listen on the Initial pass, even if the down was already consumed.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // With no layout there is nothing to hit-test, so the press is ignored after its down.
    val layout = hits.layout ?: return
    val n = hits.n

    // A press stops a moving cord.
    val fly = s.busy
    // fly is read before stop(), so the rest of the gesture still knows the press interrupted
    // motion.
    if (fly) s.stop()

    // Taps and long presses only count on a resting cord with a ready touch.
    val quiet = !fly && touch.ready(down.uptimeMillis)

    val outcome = Ref.IntRef() // 0 undecided, 1 lifted, 2 dragging, 3 given up
    val lift = Ref.ObjectRef<PointerInputChange>()
    val seed = Ref.LongRef().apply { element = down.position.packedValue }
    val start = Ref.LongRef().apply { element = down.uptimeMillis }

    // On timeout watch() is cut off and outcome stays 0; an earlier decision keeps its value.
    withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis, cordLinePointerWatch(outcome, lift, down, n, claim, seed, start, slop))

    // Still undecided after the long-press timeout: a held name opens its
    // sheet; otherwise keep watching without a time limit.
    if (outcome.element == 0) {
        val name = if (quiet) named(hits, s, n, tiles, down.position) else null
        if (name != null) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            c.sheet = Sheet.ForTile(name)
            return
        }
        // Not a long press, so a later lift can still count as a tap, subject to liftIsTap.
        watch(outcome, lift, down, n, claim, seed, start, slop)
    }

    // lift is always set when outcome is 1.
    if (outcome.element == 1) {
        // Lifted: a moving cord settles; a quick tap opens the named tile,
        // brings the touched knot, or brings the tag under the finger.
        val up = lift.element
        up.consume()
        // A press that stopped a moving cord never opens or brings anything.
        if (fly) settleNow.value()
        else if (quiet && liftIsTap(
                touch, up.uptimeMillis - down.uptimeMillis,
                (up.position - down.position).getDistance(), slop,
            )
        ) {
            val tapped = named(hits, s, n, tiles, down.position)
            // A name label wins over a knot; knots are only checked when no tile was hit.
            val dial = if (tapped == null) {
                hits.knots.firstOrNull { it.first.contains(down.position) }?.second
            } else null
            when {
                tapped != null -> {
                    c.open(tapped)
                }
                dial != null -> {
                    bringNow.value(dial)
                }
                else -> {
                    val i = Cord.tagAt(down.position.x, down.position.y, layout, s.pos, n)
                    // A negative index means no tag lies under the finger.
                    if (i >= 0) bringNow.value(i)
                }
            }
        }
        return
    }

    // Anything but a drag ends here; a stopped cord still gets settled.
    if (outcome.element != 2) {
        if (fly) settleNow.value()
        return
    }

    // Drop whole turns from the position before dragging.
    s.stop()
    // A drag needs n >= 2, so floorDiv is safe. For held = 7, n = 3, keep = 6 and held becomes 1.
    // For held = -1, keep = -3 and held becomes 2. held always lands in 0 until n, and pos moves
    // by the same amount.
    val keep = s.held.floorDiv(n) * n
    s.pos -= keep
    s.held -= keep
    val base = s.pos
    val flick = Gear.Speed()
    flick.add(start.element, base)
    var settled = false
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        change.consume()
        if (!change.pressed) {
            // Only a real lift (or an event without a MotionEvent) lets the cord coast.
            val motion = event.motionEvent
            settled = motion == null ||
                motion.actionMasked == MotionEvent.ACTION_UP ||
                motion.actionMasked == MotionEvent.ACTION_POINTER_UP
            break
        }
        // The offset is measured from seed, where the drag was claimed, so the cord does not jump
        // by the claim distance.
        s.set(Cord.dragged(base, change.position.x - Offset(seed.element).x, layout.s0))
        flick.add(change.uptimeMillis, s.pos)
        touch.quiet.moved(change.uptimeMillis)
    }
    val pos = s.pos
    when {
        // A cancel or other non-up release settles instead of coasting.
        !settled -> settleNow.value()
        reduced.value -> s.set(pos.roundToInt().toFloat())
        else -> {
            val target = Gear.coastTarget(pos, flick.speed(), n, wraps = true)
            // A target within 0.003 is set directly instead of starting a tiny coast.
            if (abs(pos - target) < 0.003f) s.set(target.toFloat())
            else s.coast = CordCoast(pos, target)
        }
    }
}

/**
 * Reads events on the Initial pass until the press is decided: [phase] becomes 1 when lifted (the
 * lift in [lift]), 2 when a drag is claimed (from [from] at [time]), 3 when given up.
 */
internal suspend fun AwaitPointerEventScope.watch(
    phase: Ref.IntRef,
    lift: Ref.ObjectRef<PointerInputChange>,
    down: PointerInputChange,
    count: Int,
    claim: Float,
    from: Ref.LongRef,
    time: Ref.LongRef,
    slop: Float,
) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull { it.id == down.id }
        // The tracked pointer dropped out of the event stream, so the press is abandoned.
        if (change == null) { phase.element = 3; return }
        if (!change.pressed) { phase.element = 1; lift.element = change; return }
        val total = change.position - down.position
        // A mostly horizontal move past the claim distance starts a drag,
        // as long as there is more than one item to move between.
        if (count >= 2 &&
            abs(total.x) > claim && abs(total.x) > abs(total.y)
        ) {
            phase.element = 2
            from.element = change.position.packedValue
            time.element = change.uptimeMillis
            change.consume()
            return
        }
        // A mostly vertical move past the slop is not ours.
        if (abs(total.y) > slop && abs(total.y) >= abs(total.x)) { phase.element = 3; return }
    }
}

/** The tile whose name label is under [pos], else the held tile if [pos] is on the readout. */
private fun named(
    hits: CordHits, s: CordState, n: Int, tiles: State<List<Tile>>, pos: Offset,
): Tile? {
    val name = hits.names.firstOrNull { it.second.contains(pos) }
    if (name != null) tiles.value.getOrNull(name.first)?.let { return it }
    if (hits.readout.contains(pos)) {
        return tiles.value.getOrNull(Gear.itemOf(s.held, n))
    }
    return null
}
