package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset

// Saves the field's zoom and pan on the controller when disposed.
    private class PanPersist(private val controller: HomeController, private val camera: Animatable<Offset, AnimationVector2D>, private val zoom: MutableFloatState) : DisposableEffectResult {
        override fun dispose() {
            // Values are read at the moment of disposal, so a glide still running is saved
            // wherever it has reached.
            controller.fieldZoom = zoom.floatValue
            controller.fieldPanX = camera.value.x
            controller.fieldPanY = camera.value.y
        }
    }
