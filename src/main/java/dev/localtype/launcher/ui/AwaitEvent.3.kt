/*
 * Exposes Compose's awaitPointerEvent as awaitEvent, suspending until the next pointer event
 * arrives.
 */
package dev.localtype.launcher.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

suspend fun AwaitPointerEventScope.awaitEvent(): PointerEvent = awaitPointerEvent()
