package dev.localtype.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job

/**
 * The fan's shared mutable state: the open entry, its progress, the scroll position and
 * the running motion jobs.
 */
internal class FanState {
    /**
     * The jobs are plain fields, not Compose state, so changing them never recomposes.
     */
    var tween: Job? = null
    var coast: Job? = null
    var open by mutableStateOf<String?>(null)
    var prog by mutableFloatStateOf(0f)
    var first by mutableFloatStateOf(0f)

    /** Stop every in-flight motion tween/coast WITHOUT settling or closing. */
    fun stop() {
        // Nulling after cancel matters: a non-null `coast` is read elsewhere as "coasting".
        tween?.cancel(); tween = null
        coast?.cancel(); coast = null
    }

    /** Stops all motions and resets the open entry, progress and scroll. */
    fun shut() {
        stop()
        open = null; prog = 0f; first = 0f
    }
}
