/*
 * Suspends while the given fade animates to 0.2 over a 300 ms tween.
 */
package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun fadeOpen(fade: Animatable<Float, AnimationVector1D>) {
    fade.animateTo(0.2f, tween(300))
}
