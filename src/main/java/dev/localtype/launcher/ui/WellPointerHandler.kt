/*
 * Connects the well's pointer input to its gesture logic: the slop is read once, then shared
 * geometry, well and touch state, and the callbacks are handed to wellGesture, whose block runs
 * once for each gesture.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

import kotlinx.coroutines.CoroutineScope

/**
 * Pointer handler for the well: reads the touch slop and runs the well
 * gesture for each gesture.
 */
internal class WellPointerHandler(
    private val geo: WellGeometryRef,
    private val s: WellState,
    private val touch: TouchState,
    private val coroutineScope: CoroutineScope,
    private val density: Density,
    private val holdNow: State<() -> Unit>,
    private val reduced: State<Boolean>,
    private val openNow: State<() -> Boolean>,
    private val dockNow: State<(Int) -> Unit>,
    private val haptics: HapticFeedback,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Read once when the handler starts and reused by every later gesture.
        val slop = viewConfiguration.touchSlop
        awaitEachGesture(
            wellGesture(
                geo, s, touch, coroutineScope, slop, this@WellPointerHandler.density,
                holdNow, reduced, openNow, dockNow, haptics,
            ),
        )
    }
}
