package dev.localtype.launcher.ui

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// One-finger pan, pinch, and inertial glide.
    private class FieldGestureHandler(private val scope: CoroutineScope,
                                      private val touch: TouchState,
                                      private val reduceMotion: Boolean, private val touching: MutableState<Boolean>, private val glide: MutableState<Job?>, private val zoom: MutableFloatState, private val camera: Animatable<Offset, AnimationVector2D>) : PointerInputEventHandler {
        /**
         * A gesture begins on a touch even if another handler already consumed the down. It stays
         * a tap, leaving events unconsumed, until travel passes touch slop or a pinch is seen.
         */
        override suspend fun PointerInputScope.invoke() {
            val slop = viewConfiguration.touchSlop
            awaitEachGesture {
                awaitFirstDown(requireUnconsumed = false)
                touching.value = true
                // A fresh touch kills any previous glide.
                glide.value?.cancel()
                val vt = VelocityTracker()
                var travelled = 0f
                var moved = false
                while (true) {
                    val event = awaitPointerEvent()
                    val live = event.changes.any { it.pressed }
                    if (!live) break
                    val pan = event.calculatePan()
                    val zoomBy = event.calculateZoom()
                    if (!moved) {
                        travelled += pan.getDistance()
                        // Once set, "moved" stays set for the rest of the gesture, so travel is
                        // summed only before that point.
                        if (travelled > slop || zoomBy != 1f) moved = true
                    }
                    if (moved) {
                        // Zoom is held to 0.6–1.8. The ratio comes from the clamped value, so at a
                        // limit it is 1 and the camera stops scaling.
                        val newZoom = (zoom.floatValue * zoomBy).coerceIn(0.6f, 1.8f)
                        val ratio = newZoom / zoom.floatValue
                        zoom.floatValue = newZoom
                        // Scaling the camera offset by the same ratio keeps the content under the
                        // camera origin in place. For example, zoom 1.0 × pinch 2.5 clamps to 1.8,
                        // so camera (100, 50) becomes (180, 90) before the pan is added.
                        scope.launch { camera.snapTo(camera.value * ratio + pan) }
                        event.changes.forEach { it.consume() }
                        touch.quiet.moved(event.changes.first().uptimeMillis)
                    }
                    // Positions are sampled from the first down onward, including before slop, so
                    // the release velocity reflects the whole drag.
                    event.changes.firstOrNull()?.let {
                        vt.addPosition(it.uptimeMillis, it.position)
                    }
                }
                touching.value = false
                // A glide follows only a real drag, never a tap, and is skipped under reduced
                // motion. Its job is kept so the next touch can cancel it.
                if (moved && !reduceMotion) {
                    val v = vt.calculateVelocity()
                    glide.value = scope.launch {
                        camera.animateDecay(
                            Offset(v.x, v.y), exponentialDecay(),
                            // Each glide frame counts as movement for the quiet tracker.
                            block = { touch.quiet.moved(SystemClock.uptimeMillis()) })
                    }
                }
            }
        }
    }
