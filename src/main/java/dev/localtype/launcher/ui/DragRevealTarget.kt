package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * Settle a drag's reveal at [target]: a short 180 ms tween, or a snap under reduced motion.
 */
internal suspend fun dragRevealTarget(
    reveal: Animatable<Float, AnimationVector1D>,
    reduceMotion: Boolean,
    target: Float,
) {
    // Either branch leaves reveal at exactly target. The tween uses the default easing.
    if (reduceMotion) reveal.snapTo(target) else reveal.animateTo(target, tween(durationMillis = 180))
}
