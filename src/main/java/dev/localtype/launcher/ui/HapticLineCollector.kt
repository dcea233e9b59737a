package dev.localtype.launcher.ui

import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction
import kotlinx.coroutines.flow.FlowCollector

private class HapticLineCollector(
    private val last: Ref.IntRef,
    private val haptics: HapticFeedback,
    private val appsLine: State<Int>,
    private val currentChoose: State<KFunction<Unit>>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Cleared: re-arm so the next sample starts from a fresh baseline.
        if (value < 0) {
            last.element = -1
            return
        }
        // First valid sample: record the current apps line as the baseline.
        if (last.element < 0) last.element = appsLine.value
        // Example: baseline 3, samples 3, 3, 4 give one callback and one haptic, for 4.
        if (value != last.element) {
            last.element = value
            // The stored function must take one Int, or this call throws.
            @Suppress("UNCHECKED_CAST")
            (currentChoose.value as (Int) -> Unit)(value)
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
    }
}
