package dev.localtype.launcher.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

import kotlin.jvm.internal.Ref

/**
 * Waits until the press moves past [slop] or lifts, and stores the change
 * that ended the wait in [ended].
 */
internal suspend fun AwaitPointerEventScope.holdWatch(
    ended: Ref.ObjectRef<PointerInputChange?>,
    down: PointerInputChange,
    slop: Float,
) {
    // Written through the ref rather than returned, so the caller reads it from the shared holder.
    ended.element = untilMovedOrLifted(down, slop)
}
