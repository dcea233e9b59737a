package dev.localtype.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job

/** The turn's gesture state. */
internal class TurnState {
    /** The running motion job, if any. */
    var moving: Job? = null

    /** The ring's position and the slot it holds. */
    var ring by mutableFloatStateOf(0f); var ringHeld by mutableIntStateOf(0)
    /** The disc's position and the slot it holds. */
    var disc by mutableFloatStateOf(0f); var discHeld by mutableIntStateOf(0)
    /**
     * Starts at 1, not 0.
     */
    var way by mutableIntStateOf(1)
    /**
     * Null until a value is set.
     */
    var open by mutableStateOf<String?>(null)
    /** Where the open section stands on the shown page; -1 when it is not on it. */
    var index by mutableIntStateOf(-1)
    /**
     * False at rest, before any gesture.
     */
    var waiting by mutableStateOf(false)
    /** The finger-off throw in progress, if any. */
    var coast by mutableStateOf<TurnCoast?>(null)
}
