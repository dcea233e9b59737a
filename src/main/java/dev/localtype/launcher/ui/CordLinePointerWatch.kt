package dev.localtype.launcher.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

// Pointer block for CordLine: hands the shared gesture state to watch inside the pointer scope.
internal fun cordLinePointerWatch(
    phase: Ref.IntRef,
    lift: Ref.ObjectRef<PointerInputChange>,
    down: PointerInputChange,
    count: Int,
    claim: Float,
    from: Ref.LongRef,
    time: Ref.LongRef,
    slop: Float,
): suspend AwaitPointerEventScope.() -> Unit = {
    watch(phase, lift, down, count, claim, from, time, slop)
}
