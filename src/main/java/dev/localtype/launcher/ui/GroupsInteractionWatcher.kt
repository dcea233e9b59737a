/*
 * Watches the groups list's interactions and sets groupsDriven to true at each drag start, as
 * GroupsDragCollector does; drag stops and other events leave it unchanged.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

private class GroupsInteractionWatcher(
    private val groupsState: LazyListState,
    private val groupsDriven: MutableState<Boolean>,
) {
    suspend fun run() = groupsState.interactionSource.interactions.collect { interaction ->
        if (interaction is DragInteraction.Start) groupsDriven.value = true
    }
}
