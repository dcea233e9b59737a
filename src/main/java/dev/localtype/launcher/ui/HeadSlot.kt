package dev.localtype.launcher.ui

import androidx.compose.ui.geometry.Rect

/**
 * A named head slot together with its bounding [box].
 */
internal class HeadSlot(val name: String, val box: Rect)
