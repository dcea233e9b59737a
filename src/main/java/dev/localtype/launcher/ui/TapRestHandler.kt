/*
 * Runs tapRestGesture again for every gesture in a pointer input scope.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope

internal fun tapRestHandler(
    dial: Dial,
): suspend PointerInputScope.() -> Unit = {
    awaitEachGesture(tapRestGesture(dial))
}
