package dev.localtype.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Snapshot state of the wheel: its [phase], the [rows] shown and a [frame] counter. */
internal class WheelState {
    var phase by mutableStateOf(WheelPhase.REST)
    var rows by mutableStateOf<WheelRows?>(null)

    /** Bumped on every [rest]; [phase] changes alone do not touch it. */
    var frame by mutableIntStateOf(0)

    /**
     * Bumping [frame] marks each rest as new, even when [phase] was already REST.
     */
    fun rest() {
        phase = WheelPhase.REST; rows = null; frame += 1
    }
}
