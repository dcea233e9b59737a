package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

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
