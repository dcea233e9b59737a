/*
 * Sets groupsDriven to true when a drag starts; nothing here sets it back, which
 * GroupsScrollCollector does once scrolling stops.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class GroupsDragCollector(
    private val groupsDriven: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is DragInteraction.Start) groupsDriven.value = true
    }
}
