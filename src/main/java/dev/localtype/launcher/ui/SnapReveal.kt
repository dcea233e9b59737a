package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Snap the reveal straight to [drawn], without animating. */
internal suspend fun snapReveal(reveal: Animatable<Float, AnimationVector1D>, drawn: Float) =
    reveal.snapTo(drawn)
