package dev.localtype.launcher.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

// Waits for the next pointer event on the default pass.
@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.awaitEvent(): PointerEvent =
    awaitPointerEvent()
