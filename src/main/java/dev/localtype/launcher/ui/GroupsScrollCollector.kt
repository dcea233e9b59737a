/*
 * Clears groupsDriven whenever a false scroll-in-progress value arrives; true values are ignored,
 * leaving the flag as it was.
 */
package dev.localtype.launcher.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class GroupsScrollCollector(
    private val groupsDriven: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) groupsDriven.value = false
    }
}
