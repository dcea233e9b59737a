package dev.localtype.launcher.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

/**
 * Idle commit: wait it out, do nothing if a newer gesture began, clear a tap-sized drawing,
 * else hand the drawing to the end callback.
 */
internal suspend fun endStroke(
    generation: Long,
    ink: Ink,
    tap: Float,
    ended: State<() -> Unit>,
) {
    delay(600L)
    // A changed generation means the ink moved on during the wait, so leave it alone.
    if (generation == ink.generation) {
        if (ink.extent() < tap) ink.clear()
        else ended.value()
    }
}
