package dev.localtype.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlin.reflect.KFunction1

// While the groups drive the focus and the current strip does not fit, each new groups line is
// handed on once, with a haptic tick.
internal suspend fun collectGroupsLine(
    groupsDriven: MutableState<Boolean>,
    currentFits: State<Boolean>,
    groupsLine: State<Int>,
    haptics: HapticFeedback,
    appsLine: State<Int>,
    currentChoose: State<KFunction1<Int, Unit>>,
) {
    // -1 means no line has been handed on yet.
    var fired = -1
    snapshotFlow { if (groupsDriven.value && !currentFits.value) groupsLine.value else -1 }
        .collectLatest { line ->
            // An idle value clears the last line, so the same line can fire again later.
            if (line < 0) { fired = -1; return@collectLatest }
            // Skips a line equal to the last one handed on, until an idle value resets it.
            if (line == fired) return@collectLatest
            fired = line
            // Waits until the apps line has reached the focus before choosing it.
            suspend fun converge(focus: Int) {
                // Waits with no timeout; a newer value cancels this wait, so only the latest line
                // is chosen.
                snapshotFlow { appsLine.value }.first { it == focus }
                currentChoose.value(focus)
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
            converge(line)
        }
}
