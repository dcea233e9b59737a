/*
 * Merges both lists' scroll-in-progress flags into one flow and runs a MovedFrameLoop per value;
 * collectLatest cancels the previous loop, while moved persists across values.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.collectLatest

internal class ScrollWatcher(
    private val groupsState: LazyListState,
    private val appsState: LazyListState,
    private val touch: TouchState,
) {
    suspend fun run() {
        val moved = Ref.BooleanRef()
        snapshotFlow { groupsState.isScrollInProgress || appsState.isScrollInProgress }
            .collectLatest { MovedFrameLoop(moved, touch).run(it) }
    }
}
