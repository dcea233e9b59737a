package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import dev.localtype.launcher.core.HexField
import dev.localtype.launcher.core.Tile

// Tap drops the tile being moved onto the tapped cell; a long press
    // on an empty cell opens placement for that cell.
    private class FieldTapHandler(private val camera: Animatable<Offset, AnimationVector2D>, private val base: Float, private val controller: HomeController, private val zoom: MutableFloatState, private val current: State<HexField.Field>, private val byKey: Map<String, Pair<Tile, String>>) : PointerInputEventHandler {
        override suspend fun PointerInputScope.invoke() {
            detectTapGestures(
                onLongPress = { off ->
                    val ax = cellAt(off, size.width, size.height,
                        camera.value, base * zoom.floatValue)
                    if (current.value.isEmpty(ax)) controller.screen = Screen.PlaceOnCell(ax)
                },
                onTap = { off ->
                    controller.moving?.let { key ->
                        byKey[key]?.first?.let { tile ->
                            putTile(controller, tile, cellAt(off, size.width,
                                size.height, camera.value, base * zoom.floatValue))
                        }
                    }
                })
        }
    }
