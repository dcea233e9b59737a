/*
 * Runs the rotor's pointer input by handing each gesture to a fresh RotorGestureHandler, which
 * reads one down-to-up sequence and may fire the open, step or hold callbacks passed in as State.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import dev.localtype.launcher.core.Rotor

/** Hands each rotor gesture to a RotorGestureHandler, using the platform touch slop. */
internal class RotorPointerHandler(
    private val touch: TouchState,
    private val geo: RotorGeometryRef,
    private val openNow: State<() -> Unit>,
    private val stepNow: State<(Rotor.Ring, Int) -> Unit>,
    private val holdNow: State<() -> Unit>,
    private val holdGroup: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val slop = viewConfiguration.touchSlop
        // awaitEachGesture waits until every pointer lifts before looping, so a new handler never
        // starts mid-gesture.
        awaitEachGesture {
            with(RotorGestureHandler(touch, geo, slop, openNow, stepNow, holdNow, holdGroup)) {
                handle()
            }
        }
    }
}
