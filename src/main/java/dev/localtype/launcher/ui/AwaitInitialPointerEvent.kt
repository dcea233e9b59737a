/*
 * Reads pointer events on the Initial pass, where ancestors see each event before their children
 * do.
 */
package dev.localtype.launcher.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * awaitTapWithinSlop calls this in a loop to follow one pointer.
 */
internal suspend fun AwaitPointerEventScope.awaitInitialPointerEvent(): PointerEvent =
    awaitPointerEvent(PointerEventPass.Initial)
