package dev.localtype.launcher.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

    /** Records in [lifted] whether the pointer lifts in place as a tap; run under the
     *  long-press timeout by the gesture block. */
    internal fun RoseHoldCheck(
        lifted: Ref.BooleanRef,
        mine: Boolean,
        touch: TouchState,
        down: PointerInputChange,
        slop: Float,
    ): suspend AwaitPointerEventScope.() -> Unit = {
        lifted.element = liftedInPlace(mine = mine, touch = touch, down = down, slop = slop)
    }
