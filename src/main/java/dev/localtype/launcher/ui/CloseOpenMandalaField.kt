package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Closes the open mandala field. */
internal suspend fun closeOpenMandalaField(
    scope: CoroutineScope,
    openName: MutableState<String?>,
    grow: Animatable<Float, AnimationVector1D>,
    reduceMotion: Boolean,
    fade: Animatable<Float, AnimationVector1D>,
) = closeMandalaField(
    scope,
    openName,
    grow,
    reduceMotion,
    fade,
    clearSelection = true,
)

// Closes the open field, if any: the grow is reset at once, and the other petals undim, at once
// when [clearSelection] is set or motion is reduced.
internal fun closeMandalaField(
    scope: CoroutineScope,
    openName: MutableState<String?>,
    grow: Animatable<Float, AnimationVector1D>,
    reduceMotion: Boolean,
    fade: Animatable<Float, AnimationVector1D>,
    clearSelection: Boolean = false,
) {
    if (openName.value == null) return
    openName.value = null
    scope.launch {
        grow.snapTo(1f)
        if (!clearSelection && !reduceMotion) fade.animateTo(1f, tween(FADE_MS)) else fade.snapTo(1f)
    }
}
