package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.VectorConverter
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

// State of the plates view. The order, drag and flight fields are Compose snapshot state so
// reads stay reactive; the maps are plain per-name bookkeeping.
internal class PlatesState(
    start: List<String>,
) {
    // The display order of plate names, seeded from the constructor.
    var order by mutableStateOf(start)
    // Horizontal finger displacement of the current drag.
    var dx by mutableFloatStateOf(0f)
    var dragging by mutableStateOf(false)
    // Name of the plate being tucked, if any.
    var tucking by mutableStateOf<String?>(null)
    // Name of the plate in flight, if any.
    var flying by mutableStateOf<String?>(null)
    /**
     * Plain map rather than snapshot state, so changing an entry does not by itself cause
     * recomposition.
     */
    val motions = HashMap<String, PlateMotion>()
    var laid: List<String>? = null
    // Counter bumped on each restack.
    var restacks by mutableIntStateOf(0)

    // The table's layout coordinates; null until set.
    var table: LayoutCoordinates? = null

    // Last known offset of each plate, by name. Not snapshot state.
    val placed = HashMap<String, Offset>()

    /**
     * Plain map from plate name to an Int; Compose does not observe writes here.
     */
    val seen = HashMap<String, Int>()

    // Per-name offset animations, created lazily by glide().
    val glides = HashMap<String, Animatable<Offset, AnimationVector2D>>()

    /**
     * Returns the same Animatable for a name on every call, so a glide keeps its current value;
     * the first call starts it at Offset.Zero.
     */
    fun glide(name: String): Animatable<Offset, AnimationVector2D> =
        glides.getOrPut(name) { Animatable(Offset.Zero, Offset.VectorConverter) }

}
