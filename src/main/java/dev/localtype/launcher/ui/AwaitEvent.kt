package dev.localtype.launcher.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

// awaitPointerEvent with the default pass.
internal suspend fun AwaitPointerEventScope.awaitEvent(): PointerEvent = awaitPointerEvent()
