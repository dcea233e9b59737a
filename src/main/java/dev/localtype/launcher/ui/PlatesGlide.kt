package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset

/**
 * Glide the cover from the slot it held to the slot it holds now, riding the same translation
 * the cover is already painted with, so there is no jump. A drawn cover glides slower and then
 * clears the tuck of its group.
 */
internal suspend fun platesGlide(
    g: Animatable<Offset, AnimationVector2D>,
    was: Offset,
    now: Offset,
    drawn: Boolean,
    s: PlatesState,
    group: String,
) {
    // Keep the painted position: at value Zero, was (0,100) and now (0,40) snap to (0,60), which
    // paints at 100, then glide to Zero.
    g.snapTo(g.value + was - now)
    g.animateTo(
        Offset.Zero,
        tween(if (drawn) 480 else 340, easing = if (drawn) DRAW_EASE else PLATES_EASE),
    )
    // Clear the tuck only if it still belongs to this group.
    if (drawn && s.tucking == group) s.tucking = null
}
