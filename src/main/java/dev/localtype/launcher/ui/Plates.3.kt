package dev.localtype.launcher.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Plates
import dev.localtype.launcher.core.Tile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.reflect.KFunction2

@Composable
private fun PlatesTableHead(
    groups: Map<String, List<Tile>>,
    order: List<String>,
    turn: State<KFunction2<Int, Float, Unit>>,
    state: PlatesState,
    controller: HomeController,
    scope: CoroutineScope,
    onEdit: (String) -> Unit,
    tabLa: MutableFloatState,
    density: Density,
    group: String,
    style: TextStyle,
    ink: Color,
    height: Dp?,
    inFront: Boolean,
    scroll: ScrollState,
) {
    // An unknown group is treated as empty, so it is announced with a count of 0.
    val tiles = groups[group] ?: emptyList()
    // Turning between groups is offered to screen readers as custom actions.
    val actions = if (order.size > 1) listOf(
        CustomAccessibilityAction("Next group") { turn.value(1, tabLa.floatValue); true },
        CustomAccessibilityAction("Previous group") {
            // Rotates the order directly and bumps restacks; returning true reports the action as
            // handled.
            state.order = Plates.previous(state.order); state.restacks += 1; true
        },
    ) else emptyList()
    val target = Modifier
        .fillMaxWidth()
        // The exact height when one is given, otherwise at least a touch target tall.
        .then(height?.let { Modifier.height(it) } ?: Modifier.heightIn(min = TARGET))
    val head = tabMark(target, density, lineHue(controller, group)
        ?.let { readable(it, false) }, style, 4.dp)
        .then(if (inFront) Modifier
            .semantics(mergeDescendants = false) {
                // Only the front head is announced as a heading and reacts to taps; other heads
                // get none of this.
                heading()
                contentDescription = Plates.spoken(group, tiles.size, true)
                // Empty when there is a single group, so no turning actions are offered.
                customActions = actions
            }
            .tappable(
                { scope.launch { scroll.animateScrollTo(0) } },
                "back to the top", { onEdit(group) }, "edit group"
            )
        else Modifier)
    // The head modifier comes before the padding, so the mark and the tap area also cover the
    // padded space.
    Box(
        modifier = Modifier
            .then(head)
            .padding(HEAD_X, HEAD_Y),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Long names wrap onto at most two lines without hyphenation.
        BasicText(
            text = group,
            style = style.copy(color = ink, lineBreak = LineBreak.Heading,
                hyphens = Hyphens.None),
            maxLines = 2,
        )
    }
}
