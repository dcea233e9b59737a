package dev.localtype.launcher.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Dismisses the pie.
 */
internal fun dismissPie(
    cancelled: MutableIntState,
    gesture: MutableState<PieTouch?>,
    pressing: MutableState<Boolean>,
) = dismiss(cancelled, gesture, pressing)
