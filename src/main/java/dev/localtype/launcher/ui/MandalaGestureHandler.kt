/*
 * Routes each touch on the mandala to awaitPetalTap: awaitEachGesture runs a fresh block per
 * gesture, and that block does nothing while petals are null. Petals are fixed when the handler is
 * built, so a handler made before the petals exist never reacts to taps.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import dev.localtype.launcher.core.Mandaza
import dev.localtype.launcher.core.Tile

class MandalaGestureHandler(
    private val touch: TouchState,
    private val petals: Mandaza.Petals?,
    private val lines: List<Pair<String, List<Tile>>>,
    private val openName: MutableState<String?>,
    private val openNow: State<(Int) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With null petals the block returns at once, and awaitEachGesture then waits for every
        // pointer to lift before starting the next gesture.
        awaitEachGesture(mandalaGesture(touch, petals, lines, openName, openNow))
    }
}

// One touch on the mandala: a clean tap on a petal opens its group, once the petals are cut.
private fun mandalaGesture(
    touch: TouchState,
    petals: Mandaza.Petals?,
    lines: List<Pair<String, List<Tile>>>,
    openName: MutableState<String?>,
    openNow: State<(Int) -> Unit>,
): suspend AwaitPointerEventScope.() -> Unit = {
    if (petals != null) awaitPetalTap(touch, petals, lines, openName, openNow)
}
