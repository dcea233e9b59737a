package dev.localtype.launcher.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween

/** Wraps the rotor's one settling motion. */
internal class RotorSettleAnimation(
    private val state: RotorState,
) {
    /** Slide the app ring in: position glides from -1 to zero. */
    suspend fun run() {
        // Writes every frame into state.apps, so the ring starts one full unit back and settles on
        // exactly zero after 260 ms.
        animate(
            initialValue = -1f,
            targetValue = 0f,
            animationSpec = tween(durationMillis = 260, easing = FastOutSlowInEasing),
        ) { value, _ ->
            state.apps = value
        }
    }
}
