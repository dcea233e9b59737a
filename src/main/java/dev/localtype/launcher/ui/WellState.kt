package dev.localtype.launcher.ui

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.Job

/**
 * Live state of the well. [turn], [held], [coast], [finger] and [nearShade] are snapshot state;
 * the jobs and [key] are plain fields.
 */
internal class WellState {
    var turn by mutableFloatStateOf(0f)
    var held by mutableIntStateOf(0)
    var coast by mutableStateOf<WellCoast?>(null)
    var finger by mutableStateOf<Offset?>(null)
    var nearShade by mutableFloatStateOf(1f)
    var moving: Job? = null

    var key: String? = null

    /** Pending job cancelled by [dropNames]. */
    var linger: Job? = null

    /** True while coasting or while the [moving] job is still active. */
    val busy get() = coast != null || moving?.isActive == true
    /**
     * Clears both conditions of [busy], so [busy] reads false right after this returns.
     */
    fun stop() {
        moving?.cancel()
        moving = null; coast = null
    }

    fun dropNames() {
        linger?.cancel()
        linger = null
        // Returns [finger] and [nearShade] to their starting values, null and 1f.
        finger = null; nearShade = 1f
    }
}
