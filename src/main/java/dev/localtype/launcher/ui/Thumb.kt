package dev.localtype.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import dev.localtype.launcher.core.Margin

// A margin stroke's state as Compose holds it: the stroke records into itself, the
// screen copies it across, and each field is watched on its own.
internal class Thumb {
    /**
     * The stroke is not Compose state, so its changes show on screen only after sync.
     */
    val stroke = Margin.Stroke()
    var phase by mutableStateOf(Margin.Phase.REST)
    var freeze by mutableStateOf<Margin.Freeze?>(null)
    /**
     * Starts at -1, as does row.
     */
    var focus by mutableIntStateOf(-1)
    var row by mutableIntStateOf(-1)
    var y by mutableFloatStateOf(0f)

    // Copy the stroke's state in.
    fun sync() {
        phase = stroke.phase
        freeze = stroke.freeze
        focus = stroke.focus
        row = stroke.row
        y = stroke.y
    }

    /**
     * Copies the rested state across at once, so the screen never shows the old stroke.
     */
    fun rest() {
        stroke.rest()
        sync()
    }
}
