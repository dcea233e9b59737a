/*
 * Holds the gear's shared state and callbacks and hands all of them, with the touch slop, to
 * gearGesture once per gesture. The callbacks stay wrapped in State holders, so each gesture can
 * read whatever lambda is current instead of one fixed when this handler was built.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Touch on the gear: every gesture is handled in turn, measured against the view's touch slop.
 */
internal class GearPointerHandler(
    private val geo: GearGeometryRef,
    private val touch: TouchState,
    private val gear: GearState,
    private val mirrored: State<Boolean>,
    private val count: State<Int>,
    private val sheetItem: State<(Int) -> Unit>,
    private val reduced: State<Boolean>,
    private val openItem: State<(Int) -> Unit>,
    private val jumpNow: State<(Int) -> Unit>,
    private val focused: MutableState<Boolean>,
    private val touchFocus: MutableState<Boolean>,
    private val focus: FocusRequester,
    private val haptics: HapticFeedback,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Read once per invoke, before the gesture loop, so every gesture in this pointer scope
        // uses the same slop value.
        val slop = viewConfiguration.touchSlop
        // awaitEachGesture reruns the block for each new gesture, and before starting the next one
        // it waits until every pointer is up, even if gearGesture returns early.
        awaitEachGesture {
            gearGesture(
                geo,
                touch,
                slop,
                gear,
                mirrored,
                count,
                sheetItem,
                reduced,
                openItem,
                jumpNow,
                focused,
                touchFocus,
                focus,
                haptics,
            )
        }
    }
}
