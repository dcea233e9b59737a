package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import kotlinx.coroutines.delay

// Consumes every pointer change of a gesture until no finger is pressed.
private val BriefingGestures = PointerInputEventHandler {
    awaitEachGesture {
        do {
            // The Initial pass consumes changes before child handlers see them.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            event.changes.forEach { it.consume() }
        } while (event.changes.isNotEmpty() && event.changes.any { it.pressed })
    }
}

// Refreshes the note once a minute, waiting until the next minute boundary each time
// so it never drifts off the minute.
private suspend fun TodayState.refreshNoteEveryMinute(c: HomeController) {
    while (true) {
        // Refreshes before the first wait, so the note is current from the start.
        refresh(c.shownApps)
        val minute = 60_000L
        // At 45,300 ms past the minute, the wait is 60,000 - 45,300 = 14,700 ms.
        delay(minute - System.currentTimeMillis() % minute)
    }
}
