package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Rose
import dev.localtype.launcher.core.RoseTurning
import kotlin.math.roundToInt

// Turning rose view. Layout and heading math comes from :core (Rose, RoseTurning).

// Viewport point at heading `turn` and distance `radius` from `center`.
private fun turningRoseAt(center: Offset, turn: Double, radius: Float): Offset {
    val p = Rose.point(radius, turn)
    return center + Offset(p.first.toFloat(), p.second.toFloat())
}

// Emit both readout rows: offerings (secondary, muted) then the live name in
// `nameColor`, each scaled to fit `maxSpan` wide, stacked about `centerY`.
private fun DrawScope.turningRoseReadout(
    centerY: Float,
    maxSpan: Float,
    palette: Palette,
    center: Offset,
    nameStart: TextLayoutResult?,
    focusStart: TextLayoutResult?,
    nameColor: Color,
) {
    val nameR = nameStart
    val focusR = focusStart
    // The offerings row may grow to 1.35× but otherwise shrinks to fit maxSpan, e.g. width 100 and
    // maxSpan 270 gives 1.35, width 300 gives 0.9. Width is floored at 1 so an empty layout never
    // divides by zero, and a missing row scales to 0 so it takes no height.
    val nScale = focusR?.let { minOf(1.35f, maxSpan / it.size.width.coerceAtLeast(1)) } ?: 0f
    val focusGap = (focusR?.size?.height ?: 0) * nScale
    val nameGap = nameR?.size?.height ?: 0
    val totalH = nameGap + focusGap
    // Both rows are stacked as one block centred on centerY, and each row is drawn at its own
    // midpoint.
    val top = centerY - totalH / 2f
    if (nameR != null) {
        // Width floored at 1 to avoid dividing by zero.
        val k = minOf(1f, maxSpan / nameR.size.width.coerceAtLeast(1)) // shrink only, never grow
        drawAt(nameR, palette.secondary, center.x - nameR.size.width * k / 2, top + nameGap / 2f, k)
    }
    if (focusR != null) {
        drawAt(
            focusR,
            nameColor,
            center.x - focusR.size.width * nScale / 2,
            top + nameGap + focusGap / 2f,
            nScale,
        )
    }
}

/**
 * Only a count of exactly 1 is singular, so 0 reads "0 apps".
 */
private fun appsState(count: Int) = if (count == 1) "1 app" else "$count apps"

@Composable
private fun PetalNames(
    controller: HomeController,
    groups: List<String>,
    turn: TurnState,
    iris: Animatable<Float, AnimationVector1D>,
    rest: Rose.Layout,
    names: List<List<Measured>>,
    center: Offset,
    viewport: Size,
    n: Int,
    more: Boolean,
    counts: List<Int>,
    others: Int,
    reduceMotion: Boolean,
    onChoose: (Int) -> Unit,
) {
    val palette = LocalPalette.current
    val density = LocalDensity.current
    // Names are hidden while a petal is open or the iris is still animating.
    if (turn.open != null || iris.value > 0f) return
    rest.names.forEachIndexed { i, heading ->
        if (heading == null) return@forEachIndexed
        val row = names.getOrNull(i) ?: return@forEachIndexed
        // The measured variant is picked by heading.size, and a missing one skips this petal.
        val word = row.getOrNull(heading.size) ?: return@forEachIndexed
        // Only the last petal becomes the "more" entry, and only when more is set.
        val isMore = more && i == n - 1
        // Reduce motion places the names at the held ring; otherwise they follow the live ring.
        val location = if (reduceMotion) turn.ringHeld else turn.ring
        // A null box from petalBox means no name is placed for this petal.
        val positioned =
            petalBox(heading, word.w + with(density) { 8.dp.toPx() }, word.h, center, RoseTurning.angle(location, n), with(density) { 48.dp.toPx() }, viewport)
                ?: return@forEachIndexed
        val header = Modifier
            .offset { IntOffset(positioned.left.roundToInt(), positioned.top.roundToInt()) }
            .size(with(density) { (positioned.right - positioned.left).toDp() }, with(density) { (positioned.bottom - positioned.top).toDp() })
            .semantics {
                stateDescription = if (isMore) "$others more groups" else appsState(counts.getOrNull(i) ?: 0)
            }
        // The "more" entry has no group of its own, so it passes an empty name.
        val cm = if (!isMore) groups.getOrNull(i) ?: "" else ""
        val content = if (isMore) "show more groups" else "show apps"
        // Tapping a name chooses its petal.
        Box(
            modifier = header.groupTappable(controller, cm, { onChoose(i) }, content),
            contentAlignment = Alignment.Center,
        ) { MeasuredText(word, if (isMore) palette.secondary else palette.text) }
    }
}
