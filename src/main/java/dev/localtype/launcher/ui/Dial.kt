package dev.localtype.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import dev.localtype.launcher.core.Margin.Freeze
import dev.localtype.launcher.core.RadialTree.Fan
import dev.localtype.launcher.core.RadialTree.Stage

/** Observable state of the radial dial; [rest] returns it to idle. */
internal class Dial {
    var phase by mutableStateOf(TreePhase.REST)
    var shown by mutableStateOf<Freeze?>(null)
    var marked by mutableIntStateOf(-1)
    var stage by mutableStateOf<Stage?>(null)
    var kind by mutableIntStateOf(-1)
    var fan by mutableStateOf<Fan?>(null)
    var turn by mutableFloatStateOf(0f)
    /**
     * With a fan whose first is 4, a pick of 2 opens 6. A pick of -1 or size or more gives -1, as
     * does any stage but FAN.
     */
    var pick by mutableIntStateOf(-1)
    // Index the picked fan slot opens, or -1 when no valid slot is picked.
    val opens get() = fan?.run { if (stage == Stage.FAN && pick in 0 until size) first + pick else -1 } ?: -1
    fun rest() {
        // Turn is not reset, so the last turn stays through a rest.
        phase = TreePhase.REST; shown = null; marked = -1; stage = null; kind = -1; fan = null; pick = -1
    }
}
