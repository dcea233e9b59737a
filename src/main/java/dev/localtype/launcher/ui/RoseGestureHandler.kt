/*
 * Builds the rose's pointer handler. For each gesture in turn, it runs RoseGestureBlock, which
 * sorts the touch into a tap, a place hold or a petal hold.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import dev.localtype.launcher.core.Rose

    internal fun RoseGestureHandler(
        touch: TouchState,
        now: State<Rose.Layout>,
        tap: State<(Rose.Hit, Boolean) -> Unit>,
        reach: State<Float>,
        hold: State<(Rose.Hit.Place) -> Unit>,
        holdPetal: State<(Rose.Hit.Petal) -> Boolean>,
    ): PointerInputEventHandler {
        return PointerInputEventHandler {
            // The slop is read once, before the gesture loop starts, so every gesture block uses
            // the same value.
            val slop = viewConfiguration.touchSlop
            awaitEachGesture(
                RoseGestureBlock(
                    touch = touch,
                    now = now,
                    slop = slop,
                    tap = tap,
                    reach = reach,
                    hold = hold,
                    holdPetal = holdPetal,
                ),
            )
        }
    }
