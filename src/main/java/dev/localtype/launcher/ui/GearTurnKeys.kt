/*
 * Maps key-down arrow presses to one-item turns through turnBy, and maps Escape to cancelDrag
 * while a drag is running. A handled key returns true and is consumed; anything else returns false
 * so other handlers can take it.
 */
package dev.localtype.launcher.ui

import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

/**
 * Arrow keys turn the gear by one item, left and right swapped when [mirror] is set;
 * Escape cancels a drag in progress.
 */
internal class GearTurnKeys(
    private val mirror: Boolean,
    private val gear: GearState,
    private val itemCount: Int,
    private val haptics: HapticFeedback,
    private val scope: CoroutineScope,
    private val reduced: State<Boolean>,
    private val touch: TouchState,
    private val count: State<Int>,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        return when {
            // Key-up and other non-down events are never consumed, so only the press counts and
            // one key stroke turns the gear once.
            ev.type != KeyEventType.KeyDown -> false

            // Vertical keys ignore mirror. Up is always +1 and Down is always -1, so with mirror
            // set, Right (-1) matches Down.
            ev.key == Key.DirectionUp -> {
                turnBy(itemCount, gear, haptics, scope, reduced, touch, 1)
                true
            }

            ev.key == Key.DirectionDown -> {
                turnBy(itemCount, gear, haptics, scope, reduced, touch, -1)
                true
            }

            ev.key == Key.DirectionRight -> {
                turnBy(itemCount, gear, haptics, scope, reduced, touch, if (mirror) -1 else 1)
                true
            }

            ev.key == Key.DirectionLeft -> {
                turnBy(itemCount, gear, haptics, scope, reduced, touch, if (mirror) 1 else -1)
                true
            }

            // Escape is consumed only while dragging; otherwise it falls to else and returns
            // false.
            ev.key == Key.Escape && gear.dragging -> {
                cancelDrag(gear, count, reduced)
                true
            }

            else -> false
        }
    }
}
