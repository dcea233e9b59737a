package dev.localtype.launcher.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** Row of the bound action buttons followed by a "More" button. */
@Composable
private fun Tray(
    actions: List<BoundAction>,
    more: () -> Unit,
    close: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .background(palette.background)
            // Draw a 1dp hairline separator along the start edge: the left
            // edge for LTR, the right edge for RTL.
            .drawBehind {
                // 1.dp is converted per density, so the hairline stays one dp thick on every
                // screen.
                val w = 1.dp.toPx()
                // DrawScope coordinates are not mirrored for RTL, so the start edge is placed by
                // hand. For example, a 300px-wide tray at density 3 gives w = 3px and lineX = 297
                // in RTL.
                val lineX = if (isRtl) size.width - w else 0f
                drawRect(
                    color = palette.hairline,
                    topLeft = Offset(x = lineX, y = 0f),
                    size = Size(width = w, height = size.height),
                )
            }
            // Keep the content clear of the hairline.
            .padding(start = 1.dp),
    ) {
        for (bound in actions) {
            TrayButton(
                label = bound.label,
                action = bound.action,
                onClick = {
                    close()
                    bound.run()
                },
            )
        }
        // "More" always comes last and still appears when actions is empty. A null action is
        // passed for its glyph.
        TrayButton(
            label = "More",
            action = null,
            onClick = more,
        )
    }
}

@Composable
private fun TrayButton(
    label: String,
    action: AppAction?,
    onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    val outlines = LocalOutlines.current
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .widthIn(min = 56.dp)
            .heightIn(min = 52.dp)
            .then(if (outlines) Modifier.border(1.dp, palette.hairline) else Modifier)
            .tappable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        Canvas(modifier = Modifier.size(glyphSize)) {
            trayButtonDraw(action, palette, this)
        }
        BasicText(
            text = label,
            style = Type.note.copy(color = palette.text),
            modifier = Modifier.padding(top = 2.dp),
            maxLines = 1,
        )
    }
}
