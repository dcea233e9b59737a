package dev.localtype.launcher.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.HomeSettings

/* ── the slip: one tile as a row on the wall (hairline-divided, not a chip) ──────────────────────────────────────────────── */

private val SLIP_TOP = 12.dp                  // padding above the label
private val SLIP_BOTTOM = 13.dp               // padding below the label
private val SLIP_START = 13.dp                // leading padding
private val SLIP_END = 13.dp                  // trailing padding
private val SLIP_ICON_GAP = 7.dp              // icon ↔ text
private val SLIP_EDGE = 2.dp                  // the accent rail's width

@Composable
private fun SlipFace(
    controller: HomeController, tile: Tile, label: String, group: String, style: TextStyle,
    iconHeight: Dp, railLeft: Boolean, modifier: Modifier,
) {
    val p = LocalPalette.current
    val listIcons = controller.listIcons
    // The look is also loaded when only APPS colors are on, because the rail's hue is taken from
    // it even when no icon is drawn.
    val showIcons = listIcons || (controller.listColors && controller.colors == HomeSettings.Colors.APPS)
    val look = if (showIcons) rememberLook(controller, tile, iconHeight) else null
    // the rail's tone: the group's hue, made readable
    val tone = if (controller.listColors) hueOf(controller, group, look)?.let { readable(it, false) } else null

    Box(
        modifier
            .background(p.background)
            .drawBehind {
                // hairlines along the top and bottom edges, plus the accent rail when there is a tone
                drawLine(p.hairline, Offset(0f, 0.5f), Offset(size.width, 0.5f), 1f)
                // Each hairline sits half a pixel inside the edge, so the full 1px stroke stays
                // within the row's bounds.
                drawLine(p.hairline, Offset(0f, size.height - 0.5f), Offset(size.width, size.height - 0.5f), 1f)
                tone?.let { c ->
                    val rail = SLIP_EDGE.toPx()
                    // The rail spans from y=1 to height-1, between the two hairlines; with
                    // railLeft true it sits at the right edge.
                    drawRect(
                        color = c,
                        topLeft = Offset(if (railLeft) size.width - rail else 0f, 1f),
                        size = Size(rail, size.height - 2f),
                    )
                }
            }
            .semantics(mergeDescendants = false) {
                text = AnnotatedString(label)
                customActions = tileActions(controller, tile, false)
            }
            .tappable(onClick = { controller.open(tile) }, clickLabel = "open",
                onLongClick = { controller.openMenu(tile) }, longClickLabel = "more actions")
            // padding INSIDE the face: the whole row — tap area, hairline, rail — lives within the lane
            .padding(start = SLIP_START, top = SLIP_TOP, end = SLIP_END, bottom = SLIP_BOTTOM),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(verticalAlignment = Alignment.Top) {
            if (listIcons) {
                // Keyed on the icon, so the bitmap is converted again only when the icon changes.
                val bitmap = remember(look?.icon) { look?.icon?.asImageBitmap() }
                // This fixed-size box keeps the space even when there is no bitmap yet, so labels
                // stay aligned.
                Box(Modifier.size(iconHeight)) {
                    bitmap?.let { Image(it, null, Modifier.size(iconHeight)) }
                }
                Spacer(Modifier.width(SLIP_ICON_GAP))
            }
            // Semantics are cleared here because the face already exposes the label; otherwise it
            // would be read twice.
            BasicText(label, modifier = Modifier.clearAndSetSemantics { }, style = style,
                overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
    }
}

/** A group label inside the wall — small caps, set off by a hairline, the one line of quiet framing. */
@Composable
private fun SlipHeaderRow(text: String, modifier: Modifier, firstContent: Modifier) {
    val p = LocalPalette.current
    val t = LocalTypo.current
    val reading = LocalReading.current
    // A bare Modifier marks the first header, which gets 6dp of top padding instead of 14dp.
    Box(
        modifier
            .background(p.background)
            .drawBehind {
                // a quiet one-line gap is the default; the hairline is the nuance
                if (reading.slipDividers) {
                    drawLine(p.hairline, Offset(0f, size.height - 0.5f), Offset(size.width, size.height - 0.5f), 1f)
                }
            }
            .padding(start = SLIP_START, top = if (firstContent is Modifier.Companion) 6.dp else 14.dp, bottom = 6.dp),
        contentAlignment = Alignment.BottomStart,
    ) {
        // The header is hidden from accessibility services, so only the tile rows are announced.
        Text(text, style = t.rowCaps, color = p.inkDim, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.clearAndSetSemantics { })
    }
}
