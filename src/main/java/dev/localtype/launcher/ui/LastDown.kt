package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// The most recent pointer-down position and when it happened.
internal class LastDown {
    /**
     * Null until the first down, and recent() returns null until then.
     */
    var at: Offset? = null
    var time: Long = 0

    // The last down position, if it happened less than RECENT_MS before now.
    fun recent(now: Long): Offset? = at?.takeIf { now - time < RECENT_MS }

    private companion object {
        /**
         * A down exactly this old is already stale.
         */
        const val RECENT_MS = 3000L
    }
}

// Notes the gesture's down in [anchors], seen before the children beneath take it; nothing is
// consumed.
internal suspend fun AwaitPointerEventScope.watch(anchors: LastDown) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    anchors.at = down.position
    anchors.time = down.uptimeMillis
}
