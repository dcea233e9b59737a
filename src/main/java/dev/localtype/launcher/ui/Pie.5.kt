/*
 * Draws a radial menu around the press point held by the controller, and works out the selected
 * slice again from the finger position on each composition. The controller supplies the anchor,
 * finger, slot count, targets, tiles and labels, and Pie.pick turns the finger position into a
 * slot index. A Canvas draws one ring wedge for each slot. A centred preview fades in once a slice
 * is armed.
 */
package dev.localtype.launcher.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Pie
import dev.localtype.launcher.core.PieChange
import dev.localtype.launcher.core.TileTarget
import kotlin.math.cos
import kotlin.math.sin

// The pie drawn around the point where the press began, with the slice
// under the finger marked and named.
@Composable
fun PieMenu(controller: HomeController) {
    // With no gesture under way the composable emits nothing.
    val anchor = controller.gesture ?: return
    val reach = with(androidx.compose.ui.platform.LocalDensity.current) { pieReach.toPx() }
    val dead = with(androidx.compose.ui.platform.LocalDensity.current) { PIE_DEAD_ZONE.toPx() }
    val slots = controller.pieCount
    val targets = controller.pieTargets()
    // True once the finger has moved at least the dead-zone radius, in pixels, away from the
    // anchor.
    val held = derivedStateOf { (controller.pieFinger - anchor).getDistance() >= dead }.value
    // Null when Pie.pick finds no slice for the finger position.
    val slot = Pie.pick(anchor, controller.pieFinger, slots, reach, dead)
    // A slot past the end of the target list gives a null target, which is an empty slice.
    val target = slot?.let { targets.getOrNull(it) }
    val armed = slot != null && held
    // The tile is looked up only while armed, so an unarmed pie has no preview tile.
    val preview = if (armed) target?.let { controller.pieTile(it) } else null
    Box(Modifier.fillMaxSize()) {
        Canvas(Modifier.fillMaxSize()) {
            // The slices share the circle evenly, so with six slots each gets 60 degrees.
            val sweep = 360f / slots
            val outer = reach / density
            val inner = Pie.DEAD_ZONE.toFloat() / density
            val points = 16
            for (i in 0 until slots) {
                // Slice zero starts at -90 degrees, straight up, and each slice is inset 0.6
                // degrees at both ends. With six slots, slice zero runs from -89.4 to -30.6
                // degrees, leaving 1.2-degree gaps between slices.
                val start = -90f + i * sweep + 0.6f
                val room = sweep - 1.2f
                val wedge = Path()
                // Seventeen points trace the outer arc forward, then the inner arc is traced
                // backward so the outline closes into a ring segment.
                for (step in 0..points) {
                    val a = Math.toRadians((start + room * step / points).toDouble())
                    val p = Offset(outer * cos(a).toFloat(), outer * sin(a).toFloat())
                    if (step == 0) wedge.moveTo(p.x, p.y) else wedge.lineTo(p.x, p.y)
                }
                for (step in points downTo 0) {
                    val a = Math.toRadians((start + room * step / points).toDouble())
                    wedge.lineTo(inner * cos(a).toFloat(), inner * sin(a).toFloat())
                }
                wedge.close()
                // The slice under the finger, a filled slice, or nothing
                // for an empty one.
                val shade = when {
                    slot == i -> Media.PieSelect
                    targets.getOrNull(i) != null -> Media.PieRest
                    else -> 0
                }
                if (shade != 0) {
                    // Each wedge is built around the origin, then moved to the anchor and scaled
                    // about it.
                    withTransform({
                        translate(anchor.x / density, anchor.y / density)
                        scale(pieScale, pieScale, pivot = Offset.Zero)
                    }) { drawPath(wedge, Color(shade)) }
                }
            }
            val leftover = 360f - 0.6f * 2 - sweep * slots
            drawHairline(color = Media.Hairline, width = leftover + 1.6f)
        }
        AnimatedVisibility(
            visible = armed,
            enter = fadeIn(animationSpec = tween(MOTION_LEVER)),
            exit = fadeOut(animationSpec = tween(MOTION_LOOK)),
            modifier = Modifier.align(Alignment.Center)
        ) {
            // The name of what the slice opens, or its place when there is none.
            val name = preview?.let(controller::label) ?: slot?.let { Pie.place(it, slots) }
            // While the preview fades out, armed is false, so preview is null and the slot's place
            // is shown if a slot remains. With neither, the box stays empty.
            if (name != null) Preview(name)
        }
    }
}
