package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** Closes the field when no petal index is open but a name still is. */
internal suspend fun closeMandalaFieldIfOutside(
    openIndex: Int,
    openName: MutableState<String?>,
    scope: CoroutineScope,
    grow: Animatable<Float, AnimationVector1D>,
    reduceMotion: Boolean,
    fade: Animatable<Float, AnimationVector1D>,
) {
    // A negative index means no petal is open. The name check makes repeat calls do nothing once
    // the field has closed.
    if (openIndex < 0 && openName.value != null) {
        closeOpenMandalaField(scope, openName, grow, reduceMotion, fade)
    }
}
