/*
 * Wraps wheelLayerRaise into a no-argument callback bound to a scope, a reduce-motion flag and the
 * lift animation.
 */
package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

internal fun wheelRaiseNow(
    scope: CoroutineScope,
    reduceMotion: Boolean,
    lift: Animatable<Float, AnimationVector1D>,
): () -> Unit = { wheelLayerRaise(scope, reduceMotion, lift) }
