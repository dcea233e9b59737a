package dev.localtype.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import dev.localtype.launcher.core.ShapePreset
import dev.localtype.launcher.system.Drawing

/** Keeps the teach drawing through [keepTeachDrawing]. */
private class KeepTeachDrawingAction(
    private val ink: Ink,
    private val drawings: SnapshotStateList<Drawing>,
    private val chosen: MutableState<ShapePreset?>,
) : () -> Unit { override fun invoke() { keepTeachDrawing(ink, drawings, chosen) } }
