package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Tile

private fun trayButtonCanvas(action: AppAction, palette: Palette, canvas: DrawScope) {
    with(canvas) { glyph(action, palette.text) }
}

/* ──────────────────────── CheckBox ──────────────────────── */

private fun DrawScope.checkBox(on: Boolean, ink: Color) {
    // Drawing uses a 20-unit grid on the smaller side; at 40px, u = 2, so the box starts at 4px,
    // spans 32px, with a 3px stroke.
    val u = size.minDimension / 20f
    val stroke = Stroke(width = 1.5f * u, join = StrokeJoin.Round, cap = StrokeCap.Round)
    drawRect(ink, topLeft = Offset(2f * u, 2f * u), size = Size(16f * u, 16f * u), style = stroke)
    if (on) {
        val path = Path().apply {
            moveTo(5.5f * u, 10.5f * u); lineTo(8.5f * u, 13.5f * u); lineTo(14.5f * u, 6.5f * u)
        }
        drawPath(path, ink, style = stroke)
    }
}

/* ──────────────────────── SelectBar (selection toolbar) ──────────────────────── */

@Composable
private fun SelectBar(controller: HomeController) {
    // One read of the selection set -> selected entries in app-list order.
    val sel = controller.selection ?: emptySet()
    // Keeps app-list order and drops selected keys that have no app in the list.
    val selected = controller.appList.filter { it.target.key in sel }
    Hairline()
    if (selected.isEmpty()) {
        Note(
            "Tap apps to select them.",
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .wrapContentHeight(Alignment.CenterVertically),
        )
        return
    }
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(actionGap),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        // A polite live region lets screen readers announce the count as it changes.
        Note(
            "${selected.size} selected",
            Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
        // Keys compare by equality, so a fresh but equal `selected` list from the filter keeps the
        // same lambda.
        val hideAction = remember(controller, selected) {
            {
                // A selected app with no entry in the layout falls back to a new Tile for its
                // target, so every selected app reaches hideApps.
                val entries = selected.map { controller.layout.entry(it.target.key) ?: Tile(it.target) }
                controller.hideApps(entries)
                // Resetting to null clears the selection; the read at the top treats null as an
                // empty set.
                controller.selection = null
            }
        }
        TextAction("Hide", onClick = hideAction)
        val moveAction = remember(controller, selected) {
            { controller.sheet = Sheet.MoveApps(selected.map { it.target.key }) }
        }
        TextAction("Move to group…", onClick = moveAction)
    }
}
