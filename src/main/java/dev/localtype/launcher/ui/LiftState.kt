/*
 * Holds the lift's position as Compose state and the job that moves it.
 */
package dev.localtype.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job

/** The state of the lift itself. */
internal class LiftState {
    var s by mutableDoubleStateOf(0.0)
    var moving: Job? = null
    /**
     * Does nothing when no move runs.
     */
    fun stop() {
        moving?.cancel()
        moving = null
    }
}
