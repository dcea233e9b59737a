/*
 * Keeps the groups list in step with the apps list while the apps list drives the focus, no finger
 * slide is active and the current strip does not fit. Each new apps line becomes a groups scroll
 * index, capped at the strip's maximum, and is glided to unless the groups list is already there.
 * collectLatest cancels the handling of an older line when a newer one arrives.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import dev.localtype.launcher.core.PartingLists
import kotlinx.coroutines.flow.collectLatest

internal suspend fun collectSlide(
    groupsDriven: MutableState<Boolean>,
    sliding: MutableIntState,
    currentFits: State<Boolean>,
    appsLine: State<Int>,
    groupsState: LazyListState,
    currentGroups: State<PartingLists.Strip>,
    currentRow: State<Int>,
    groupsAt: State<Int>,
    motion: State<Boolean>,
) {
    snapshotFlow {
        // A value of -1 marks the idle case, which the collector skips.
        if (!groupsDriven.value && sliding.value < 0 && !currentFits.value) appsLine.value else -1
    }.collectLatest { line ->
        if (line < 0) return@collectLatest
        val strip = currentGroups.value
        val want = PartingLists.indexScroll(line, currentRow.value).coerceAtMost(strip.max)
        if (groupsAt.value != want) glide(groupsState, strip, want, motion.value)
    }
}
