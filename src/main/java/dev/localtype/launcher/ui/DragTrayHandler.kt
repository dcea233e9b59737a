/*
 * Wraps a row's tray drag as a pointer-input handler, so each gesture on the row calls dragTray
 * with the row's key, shared tray and touch state, reveal animation and layout direction.
 */
package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope

/**
 * The row's drag as a named pointer-input handler: it runs [dragTray] with everything the drag needs.
 */
internal class DragTrayHandler(
    private val key: String,
    private val trays: Trays,
    private val touch: TouchState,
    private val reveal: Animatable<Float, AnimationVector1D>,
    private val width: () -> Float,
    private val reduceMotion: Boolean,
    private val rtl: Boolean,
    private val place: RowPlace,
) : PointerInputEventHandler {
    /**
     * The coroutineScope passed to dragTray ties any coroutine launched there to this handler's
     * lifetime, not to a single gesture.
     */
    override suspend fun PointerInputScope.invoke() = coroutineScope {
        // awaitEachGesture reruns this block after every gesture ends, so each touch gets a fresh
        // dragTray call.
        awaitEachGesture { dragTray(touch, trays, place, reveal, key, rtl, width, reduceMotion, this@coroutineScope) }
    }
}
