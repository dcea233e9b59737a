/*
 * Installs the scrub gesture as a pointer input loop. The platform touch slop is read once, and
 * each gesture runs a new scrubGesture routine that shares the same dial and state holders with
 * earlier gestures.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputScope

import dev.localtype.launcher.core.Tile

import kotlin.reflect.KFunction1

internal fun scrubHandler(
    touch: TouchState,
    now: State<TreeGeometry>,
    dial: Dial,
    kindNow: State<(String) -> Unit>,
    haptics: HapticFeedback,
    openNow: State<KFunction1<Tile, Unit>>,
): suspend PointerInputScope.() -> Unit = {
    val slop = viewConfiguration.touchSlop
    awaitEachGesture(scrubGesture(touch, now, dial, slop, kindNow, haptics, openNow))
}
