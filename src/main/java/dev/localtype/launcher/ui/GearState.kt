package dev.localtype.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job

/**
 * The gear's live motion state. The turn, the held item, the running coast and the drag flag
 * are snapshot state; `key`, `moving` and `cancel` are plain fields.
 */
internal class GearState {
    var turn by mutableFloatStateOf(0f)
    var key: String? = null
    var held by mutableIntStateOf(0)
    var coast by mutableStateOf<GearCoast?>(null)
    /**
     * moving, cancel and key are plain fields, so writing them never triggers recomposition.
     */
    var moving: Job? = null
    var cancel = false
    var dragging by mutableStateOf(false)
}
