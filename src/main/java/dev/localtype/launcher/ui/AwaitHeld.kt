package dev.localtype.launcher.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

// Stores in lifted whether the finger was lifted in place.
private suspend fun AwaitPointerEventScope.awaitHeld(lifted: Ref.BooleanRef, mine: Boolean, touch: TouchState, down: PointerInputChange, slop: Float) {
    // Overwrites lifted on each call; the outcome is passed back only through the Ref.
    lifted.element = this.liftedInPlace(mine, touch, down, slop)
}
