/*
 * Renders the tray as one horizontal strip. Each bound action becomes a button showing its icon
 * and, depending on the arrangement's display mode, its label, followed by a fixed "more" button
 * and a "close" button. The island style supplies the surface colour, body font and whether
 * corners are hard, while listArrangement supplies glyph size, icon scale, gutter and label gap,
 * so every glyph in the row shares one size and scale. Clicks go straight to the callbacks passed
 * in, and the tray keeps no state of its own.
 */
package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.TileTarget
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.tanh
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The tray island: glyph stations in an exact-width surface.
 */
@Composable
private fun Tray(actions: List<BoundAction>, more: () -> Unit, close: () -> Unit, modifier: Modifier = Modifier) {
    val style = LocalIslandStyle.current
    // The arrangement is read once per composition and shared by the action buttons and the two
    // trailing buttons.
    val caps = listArrangement()
    // A hard style squares the corners; otherwise the shared surfaceCorner shape is used.
    val shape = if (style.hard) RectangleShape else surfaceCorner
    // The clip comes before the background so the colour follows the shape, and the gutter padding
    // comes after both so it insets the buttons inside the coloured surface.
    Row(
        modifier.fillMaxHeight().clip(shape).background(style.surface)
            .padding(horizontal = caps.gutter),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Action buttons appear in list order, and an empty list still leaves the more and close
        // buttons.
        actions.forEach { action ->
            Button(onClick = action.onClick) {
                Icon(action.icon, action.label, Modifier.size(caps.glyphDp), scale = caps.iconScale)
                // Copying the label into a local lets the null check smart-cast it to non-null for
                // BasicText.
                val label = action.label
                // Labels show in every display mode except Symbol, and an action without a label
                // stays icon-only in any mode.
                if (caps.display != Display.Symbol && label != null) {
                    // Long labels are cut with an ellipsis, and the text colour follows the
                    // button's content colour.
                    BasicText(
                        text = label,
                        modifier = Modifier.padding(start = caps.labelGap),
                        style = Type.badge.copy(color = LocalContentColor.current, fontFamily = style.bodyFamily),
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // The more and close buttons always come last, after every action.
        IconButton(onClick = more) {
            Icon(Icons.Rounded.MoreHoriz, "more actions", Modifier.size(caps.glyphDp), scale = caps.iconScale)
        }
        IconButton(onClick = { close() }) {
            Icon(Icons.Rounded.Close, "close tray", Modifier.size(caps.glyphDp), scale = caps.iconScale)
        }
    }
}
