/*
 * Plays the mandala reveal from 0 to 1 at a linear pace, or snaps it to 1 when motion is reduced.
 */
package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

import dev.localtype.launcher.core.Mandaza

import kotlin.math.roundToInt

internal suspend fun animateMandalaReveal(
    reduceMotion: Boolean,
    reveal: Animatable<Float, AnimationVector1D>,
    drawn: Drawn,
    dp: Double,
) {
    if (reduceMotion) {
        reveal.snapTo(1f)
        return
    }
    // Restarting from 0 replays the whole reveal, and the rounded duration is held at 1 ms or
    // more.
    reveal.snapTo(0f)
    val ms = Mandaza.drawMs(drawn.longest / dp, 3000.0)
    reveal.animateTo(
        1f,
        tween(durationMillis = ms.roundToInt().coerceAtLeast(1), easing = LinearEasing),
    )
}
