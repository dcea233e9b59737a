/*
 * Observes the groups list's isScrollInProgress through snapshotFlow, which emits the current
 * value and then each change, so GroupsScrollCollector clears groupsDriven whenever scrolling
 * stops.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

private class GroupsScrollWatcher(
    private val groupsState: LazyListState,
    private val groupsDriven: MutableState<Boolean>,
) {
    suspend fun run() {
        snapshotFlow { groupsState.isScrollInProgress }.collect(GroupsScrollCollector(groupsDriven))
    }
}
