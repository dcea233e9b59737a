package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Plates
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

private val TARGET = 0.dp

private fun glides(
    modifier: Modifier,
    state: dev.localtype.launcher.ui.PlatesState,
    scope: kotlinx.coroutines.CoroutineScope,
    state1: State<Boolean>,
    s: kotlin.String
): Modifier {
    val animatable = state.glide(s)
    // Translation is applied in the graphics layer, not in layout, so onPlaced keeps reporting the
    // plate's true slot.
    return modifier.onPlaced({ coords: androidx.compose.ui.layout.LayoutCoordinates ->
        glideOnPlaced(state, s, scope, state1, animatable, coords)
    }).graphicsLayer({ translationX = animatable.value.x; translationY = animatable.value.y })
}

// Records where the plate landed and, after a restack, glides it over from its previous spot.
private fun glideOnPlaced(
    state: dev.localtype.launcher.ui.PlatesState,
    s: kotlin.String,
    scope: kotlinx.coroutines.CoroutineScope,
    state1: State<Boolean>,
    animatable: Animatable<Offset, AnimationVector2D>,
    coords: androidx.compose.ui.layout.LayoutCoordinates
) {
    // Positions are measured against the table, so nothing is recorded until it is attached.
    val table = state.table?.takeIf { it.isAttached } ?: return
    val localPositionOf = table.localPositionOf(coords, Offset.Zero)
    val offset = state.placed.get(s)
    // The new position is stored before the early returns, so the next glide always starts from
    // the latest landing spot.
    state.placed.put(s, localPositionOf)
    val seen = state.seen.get(s)
    val restacks = state.restacks
    // A plate glides only when the restack count differs from the one seen at its last placement,
    // so an ordinary relayout never animates.
    val changed = seen == null || seen != restacks
    state.seen.put(s, state.restacks)
    // A first placement has no previous spot and only records one; moves under half a pixel are
    // skipped as well.
    if (offset == null || !changed || isPreviewing(
            state1
        ) || (offset - localPositionOf).getDistance() < 0.5f
    ) return
    val areEqual = state.tucking == s
    scope.launch(
        block = glideEffect(
            animatable,
            offset,
            localPositionOf,
            areEqual,
            state,
            s
        )
    )
}

@Composable
private fun edge(
    modifier: Modifier,
    controller: dev.localtype.launcher.ui.HomeController?,
    style: androidx.compose.ui.text.TextStyle,
    state: dev.localtype.launcher.ui.PlatesState,
    function: (String) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    state1: State<Boolean>,
    density: Density,
    s: kotlin.String,
    l: Color
) {
    var modifier1 = glides(Modifier, state, scope, state1, s)
    modifier1 = modifier1.then(modifier)
    val integer = lineHue(controller, s)
    val color: Color? = if (integer == null) null else readable(integer, false)
    modifier1 = tabMark(modifier1, density, color, style, 2.5.dp)
    modifier1 = modifier1.heightIn(min = TARGET).widthIn(min = TARGET).tappable(
        {
            bring(state, s)
        },
        "bring forward",
        {
            function(s)
        },
        "edit group"
    )
    BasicText(
        s,
        modifier1.wrapContentHeight(Alignment.CenterVertically)
            .padding(horizontal = 9.dp, vertical = 2.dp),
        style.copy(
            color = l,
            lineBreak = LineBreak.Heading,
            hyphens = Hyphens.None
        )
    )
}

@Composable
private fun edgeRow(
    density: Density,
    palette: Palette,
    modifier: Modifier,
    controller: dev.localtype.launcher.ui.HomeController?,
    style: androidx.compose.ui.text.TextStyle,
    state: dev.localtype.launcher.ui.PlatesState,
    function: (String) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    state1: State<Boolean>,
    list: List<String>,
    s: String?,
    modifier1: Modifier = Modifier
) {
    if (list.isEmpty()) return
    // The 1dp gap is rounded to whole pixels; at density 2.75 it becomes 3px.
    EdgeFlow(modifier1.fillMaxWidth(), px(density, 1.dp).roundToInt()) {
        for (s2 in list) {
            // Keying by name keeps each plate's glide state with that plate when the list is
            // reordered.
            key(s2) {
                // The selected group is drawn in the text colour, the rest in secondary.
                val first0 = if (s2 == s) palette.text else palette.secondary
                edge(modifier, controller, style, state, function, scope, state1, density, s2, first0)
            }
        }
    }
}

private fun floatSetter(f: Float, state: MutableFloatState) {
    setFloat(state, f)
}

private fun readFloat(state: MutableFloatState): Float = state.floatValue

internal fun restPose(
    map: Map<String, Int>,
    f: Float,
    f1: Float,
    map1: Map<String, Float>,
    f2: Float,
    s: String
): dev.localtype.launcher.core.Plates.Pose {
    val plates = Plates
    val integer = map.get(s)
    // A missing count falls back to 6 and a missing offset to 0.
    val i = integer ?: 6
    val f3 = map1.get(s)
    val pose = plates.pilePose(i, f, f1, f3 ?: 0.0f)
    // Only x is scaled; with f2 = 0.5, an x of 40 becomes 20.
    return pose.copy(pose.x * f2)
}

private fun bringLambda(s: String, state: PlatesState) {
    bring(state, s)
}
