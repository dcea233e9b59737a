package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * A tap anywhere outside the open tray closes it. Watch the Initial pass, so we see the touch
 * before any row consumes it. Never consume, so the tap still reaches whatever was tapped.
 *
 * The tap is judged against the bounds of the open tray's row, measured relative to [here]; it is
 * measured only when a tray is actually open.
 */
internal suspend fun AwaitPointerEventScope.closeTraysOnTap(
    trays: Trays,
    here: RowPlace,
    touch: TouchState,
) {
    // Any first down counts, even one already consumed, and it is seen on the Initial pass.
    val change = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    if (trays.open == null) return
    val inTray = trays.openRow.let { tray ->
        val coords = here.coords
        // A missing or detached row or container counts as outside, so the tray closes.
        tray != null && coords != null && tray.isAttached && coords.isAttached &&
            coords.localBoundingBoxOf(tray)
                .contains(change.position)
    }
    if (!inTray) {
        trays.close()
        // The closing tap's time is recorded here and passed to touch.quiet.
        trays.closedAt = change.uptimeMillis
        touch.quiet.moved(change.uptimeMillis)
    }
}
