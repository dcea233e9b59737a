/*
 * Watches each touch gesture on an element and, when a tray is open and the gesture ends as a tap
 * outside the name area, closes the name tray and the row menu. Layout callbacks store the
 * element's position so touch positions can be offset by it.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import kotlin.math.roundToInt

/**
 * Closes open trays in response to touches on this element, tracking its position
 * on screen so that touch positions can be mapped to window coordinates.
 */
@Composable
private fun Modifier.closesTrays(trays: Trays, touch: TouchState): Modifier {
    val here = remember { RowPlace() }
    return onGloballyPositioned { here.setCoords(it) }
        .pointerInput(trays, touch) {
            awaitEachGesture {
                // The Initial pass sees the down before child elements, and nothing here consumes
                // events, so children still receive them.
                val down = awaitFirstDown(pass = PointerEventPass.Initial)
                // A gesture that starts while no tray is open is ignored until the next down.
                if (!trayIsOpen()) return@awaitEachGesture
                var dragged = false
                while (true) {
                    val ev = awaitPointerEvent(PointerEventPass.Initial)
                    ev.changes.forEach { ch ->
                        if (ch.changedToUp()) {
                            if (!dragged) {
                                // Example: left 100 plus local x 20.4 rounds to 120.
                                val x = (here.left() + ch.position.x).roundToInt()
                                val y = (here.top() + ch.position.y).roundToInt()
                                if (!nameIsTouched(x, y)) {
                                    trays.setNameTrayOpen(false)
                                    trays.setRowMenuOpen(false)
                                }
                            }
                            // The first lifted pointer ends the gesture, whether or not it was a
                            // drag.
                            return@awaitEachGesture
                        }
                        // The total distance since the down is compared to dragStart.
                        if ((ch.position - down.position).getDistance() > touch.dragStart) {
                            // Once set, dragged stays true, so moving back near the start still
                            // counts as a drag.
                            dragged = true
                        }
                    }
                }
            }
        }
}
