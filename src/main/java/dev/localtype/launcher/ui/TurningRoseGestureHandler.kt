/*
 * Installs the rose's drag handling as a pointer-input handler: each gesture hands the shared
 * geometry, turn and touch state, the iris animation, haptics, a coroutine scope and several
 * Compose states to turnGesture, which does the per-gesture work.
 */
package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/** The drag engine: pull-to-turn disc, press-to-breathe, power-down. */
internal class TurningRoseGestureHandler(
    private val geo: GeometryRef,
    private val state: TurnState,
    private val touch: TouchState,
    private val iris: Animatable<Float, AnimationVector1D>,
    private val haptics: HapticFeedback,
    private val coroutineScope: CoroutineScope,
    private val reducedState: State<Boolean>,
    private val cancelledState: MutableIntState,
    private val pressingState: MutableState<Boolean>,
    private val petalPageState: MutableIntState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Touch slop is read once when the handler starts and reused for every gesture.
        val slop = viewConfiguration.touchSlop
        // awaitEachGesture reruns the block after all pointers lift, so each new touch starts a
        // fresh turnGesture.
        awaitEachGesture {
            turnGesture(
                geo,
                state,
                touch,
                iris,
                slop,
                haptics,
                coroutineScope,
                reducedState,
                cancelledState,
                pressingState,
                petalPageState,
            )
        }
    }
}
