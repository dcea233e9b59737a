/*
 * Feeds the apps list's interactions into an AppsDragCollector; run returns only when that
 * collection ends, so it occupies its calling coroutine.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

private class AppsInteractionWatcher(
    private val appsState: LazyListState,
    private val glides: Glides,
    private val jump: MutableState<Jump?>,
) {
    suspend fun run() = appsState.interactionSource.interactions.collect(AppsDragCollector(glides, jump))
}
