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
    // Nothing is drawn while no press is in progress.
    val anchor = controller.gesture ?: return
    val reach = with(androidx.compose.ui.platform.LocalDensity.current) { pieReach.toPx() }
    val dead = with(androidx.compose.ui.platform.LocalDensity.current) { PIE_DEAD_ZONE.toPx() }
    val slots = controller.pieCount
    val targets = controller.pieTargets()
    // The finger counts as held out only once it is at least the dead zone away from where the
    // press began.
    val held = derivedStateOf { (controller.pieFinger - anchor).getDistance() >= dead }.value
    val slot = Pie.pick(anchor, controller.pieFinger, slots, reach, dead)
    val target = slot?.let { targets.getOrNull(it) }
    // A slice is marked as chosen only when a slot was picked and the finger is past the dead
    // zone.
    val armed = slot != null && held
    val preview = if (armed) controller.pieTile(target!!) else null
    Box(Modifier.fillMaxSize()) {
        Canvas(Modifier.fillMaxSize()) {
            val sweep = 360f / slots
            // The radii and the anchor are all divided by density, so they stay in the same unit
            // under the transform below.
            val outer = reach / density
            val inner = Pie.DEAD_ZONE.toFloat() / density
            val points = 16
            for (i in 0 until slots) {
                // Slices start at the top (-90°) and run clockwise because screen y grows
                // downward. Each wedge gives up 0.6° at both ends, leaving a 1.2° gap between
                // neighbours. With 6 slots the sweep is 60° and slice 0 spans -89.4° to -30.6°.
                val start = -90f + i * sweep + 0.6f
                val room = sweep - 1.2f
                val wedge = Path()
                // The path traces the outer arc forward through 17 points, then the inner arc
                // backward, so it closes as one ring segment.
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
                    target != null -> Media.PieRest
                    else -> 0
                }
                if (shade != 0) {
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
            Preview(preview?.let(controller::label) ?: Pie.place(slot!!, slots))
        }
    }
}

@Composable
fun PieSliceSheet(c: HomeController, slot: Int, target: TileTarget) {
    val sheet = c.sheet
    // The slice may have changed since this sheet was opened.
    val current = c.pieTargets().getOrNull(slot)?.key == target.key
    // The tile is null when the slot has changed or when pieTile finds nothing for the target.
    val tile = if (current) c.pieTile(target) else null
    if (tile != null) {
        TileSheet(c, tile, false, slot, target)
    } else {
        Heading(Pie.place(slot, c.pieCount) + " slice")
        Note(
            if (!current) "This slice changed. Open its actions again."
            else "This item is hidden or unavailable."
        )
        SheetAction("Choose what it opens") {
            c.sheet = null
            c.screen = Screen.PieSlice(slot)
        }
        if (current) {
            SheetAction("Take it off the pie") {
                // The key seen on this sheet is passed along with the slot.
                c.clearPieSlice(slot, target.key) {
                    // Close only the sheet this action came from.
                    if (c.sheet == sheet) c.sheet = null
                }
            }
        }
    }
}

@Composable
fun PutOnPieSheet(c: HomeController, target: TileTarget) {
    // This is captured now so the callbacks can tell whether another sheet has replaced this one.
    val sheet = c.sheet
    val name = c.pieName(target)
    val slots = c.pieCount
    val targets = c.pieTargets()
    Heading("Put \u201c$name\u201d on the pie")
    Note("Choose its slice. What is there now comes off the pie.", Modifier.padding(vertical = 4.dp))
    Spacer(Modifier.height(8.dp))
    Hairline()
    for (slot in 0 until slots) {
        val there = targets.getOrNull(slot)
        val what = when {
            there == null -> "Empty"
            // The target already sits in this slot.
            there.key == target.key -> "$name, here now"
            else -> c.pieTile(there)?.let { c.label(it) } ?: "Empty"
        }
        SheetAction(Pie.place(slot, slots) + ": " + what) {
            c.putOnPieAndSay(target, slot) {
                if (c.sheet == sheet) c.sheet = null
            }
        }
    }
    // This is -1 when the target is not on the pie, and then no take-off action is offered. Only
    // the first matching slot counts.
    val current = targets.indexOfFirst { it?.key == target.key }
    if (current >= 0) {
        SheetAction("Take it off the pie") {
            c.clearPieSlice(current, target.key) {
                if (c.sheet == sheet) c.sheet = null
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    QuietAction("Edit the pie") {
        c.sheet = null
        c.screen = Screen.SettingsPage(SettingsSection.PIE)
    }
}

@Composable
fun PieEditor(c: HomeController) {
    val slots = c.pieCount
    val targets = c.pieTargets()
    Note(
        "Press anywhere on the home and slide toward a slice, then let go; hold still first to see the pie. A tap on the home opens All apps. The slices go clockwise from the top.",
        Modifier.padding(vertical = 8.dp)
    )
    Hairline()
    ChoiceRow("Slices", Pie.COUNTS.map { it to it.toString() }, slots, c::choosePieCount)
    for (slot in 0 until slots) {
        // Keying by slot ties each row's state to its index as the slice count changes.
        key(slot) {
            PieSliceRow(c, slot, slots, targets.getOrNull(slot))
        }
    }
    Spacer(Modifier.height(16.dp))
    // Start over is offered only once the pie has been chosen.
    if (c.pieChosen != null) {
        Actions {
            TextAction("Start over") {
                c.changePie(PieChange.Reset, "The pie holds your home's first tiles again.")
            }
        }
    }
    Note(
        (if (c.pieChosen != null) "Start over fills the pie with your home's first tiles. "
        else "Until you choose, the pie holds your home's first tiles. ") +
            "In All apps, hold an app and choose Put on the pie.",
        Modifier.padding(vertical = 8.dp)
    )
}
