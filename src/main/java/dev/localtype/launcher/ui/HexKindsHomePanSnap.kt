package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset

// Shifts the pan by the given offset at once.
    private suspend fun HexKindsHomePanSnap(pan: Animatable<Offset, AnimationVector2D>, offset: Offset) =
        pan.snapTo(pan.value + offset)
