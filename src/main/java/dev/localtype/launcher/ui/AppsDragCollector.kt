/*
 * Reacts only to a drag start among the interactions, cancelling the apps glide if one exists and
 * clearing the stored jump; every other interaction is ignored.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class AppsDragCollector(
    private val glides: Glides,
    private val jump: MutableState<Jump?>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is DragInteraction.Start) {
            glides.apps?.cancel()
            jump.value = null
        }
    }
}
