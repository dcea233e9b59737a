package dev.localtype.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.zIndex
import dev.localtype.launcher.core.Checker

private val GAP = 2.dp

// One square: the colored fill plus the cell content (number, name, foot).
@Composable
private fun Square(
    look: SquareLook,
    shade: Checker.Shade,
    setting: Checker.Setting,
    modifier: Modifier = Modifier,
    number: String = "",
    name: String? = null,
    foot: String? = null,
    fit: Fit? = null,
    lead: (@Composable () -> Unit)? = null,
) {
    val fill = Color(shade.fill)
    if (name == null || fit == null) {
        // Plain square: just the colored fill, no content.
        Box(Modifier.background(fill))
        return
    }
    val nameColor = Color(shade.name)
    val faint = Color(shade.faint)
    var focused by remember { mutableStateOf(false) }
    val squareCellModifier = Modifier
        // The focused square paints above its neighbours.
        .zIndex(if (focused) 1f else 0f)
        .background(fill)
        // Focused square: an inset ring in the name color around the content.
        .drawWithContent {
            drawContent()
            if (!focused) return@drawWithContent
            // The ring is drawn after the content, so it sits over the text. The rectangle is
            // inset 4dp from each edge, and the 2dp stroke is centred on that path, so the ring
            // covers 3dp to 5dp in from the edge.
            val outer = 4.dp.toPx()
            val inner = 2.dp.toPx()
            drawRect(
                nameColor,
                topLeft = Offset(outer, outer),
                size = Size(size.width - outer * 2, size.height - outer * 2),
                style = Stroke(width = inner),
            )
        }
        .onFocusChanged { focused = it.isFocused }
        .then(modifier)
        .padding(setting.inset.dp)
    Column(squareCellModifier, verticalArrangement = Arrangement.Top) {
        // Number, or a custom lead.
        if (lead != null) {
            lead()
        } else {
            BasicText(
                text = number,
                style = look.small.copy(color = faint),
                modifier = Modifier.clearAndSetSemantics { },
                maxLines = 1,
            )
        }
        Spacer(Modifier.height(GAP))
        // Name, styled and line-limited by the fit.
        BasicText(
            text = name,
            style = fit.style.copy(color = nameColor),
            maxLines = fit.lines,
            overflow = TextOverflow.Ellipsis,
        )
        if (foot != null) {
            // The weight pushes the foot to the bottom, but only when the caller gives the column
            // a bounded height.
            Spacer(Modifier.weight(1f))
            BasicText(
                text = foot,
                style = look.small.copy(color = faint, letterSpacing = 0.em),
                modifier = Modifier.clearAndSetSemantics { },
                maxLines = 1,
            )
        }
    }
}
