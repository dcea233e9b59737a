/*
 * Draws one row of an app list and lets a horizontal swipe slide it aside to reveal a tray. AppRow
 * shows the icon, the label, a status line, a shortcuts chevron and, while a selection exists, a
 * checkbox; taps open the app, close its tray or toggle selection. dragTray moves the row's
 * content through the shared reveal Animatable and settles it open or closed on release. Which
 * row's tray is open lives in trays.open, compared against each row's key, so opening one row
 * changes the plate colour and tap handling of the others.
 */
package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.ShortcutEntry
import dev.localtype.launcher.core.Tile
import kotlin.math.abs
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * One list row; key identifies the row in controller.selection, trays.open and the remembered
 * reveal animation, so it must be stable and unique per row.
 */
@Composable
private fun AppRow(
    controller: HomeController,
    trays: Trays,
    key: String,
    place: RowPlace,
    showSeparator: Boolean,
    touch: TouchState,
    reduceMotion: Boolean,
    onOpen: (AppEntry) -> Unit,
    entry: AppEntry
) {
    // Does nothing outside selection mode (selection null); otherwise flips membership, e.g. {a}
    // toggling b gives {a, b}, toggling a again gives {b}.
    fun toggle(id: String) {
        val selection = controller.selection ?: return
        controller.selection = if (id in selection) selection - id else selection + id
    }

    val palette = LocalPalette.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Falls back to a fresh Tile when the layout has no entry, so tile.key is always available for
    // the contains checks below.
    val tile = controller.layout.entry(entry.ref.key) ?: Tile(entry.ref)
    // Branches are tried in order, so an app on home and paused reads "On home, paused", never
    // both labels; with everyApp set, an unpaused home app gets no status. A work app that is
    // paused joins to "Work, Paused"; an empty list joins to "", which hides the second line.
    val stateLabel = listOfNotNull(
        if (entry.work) "Work" else null,
        when {
            controller.layout.contains(tile.key) && entry.suspended -> "On home, paused"
            controller.layout.contains(tile.key) && !controller.everyApp -> "On home"
            entry.suspended -> "Paused"
            else -> null
        }
    ).joinToString(", ")
    // horizontal offset of the row while its tray is dragged
    val reveal = remember(key) { Animatable(0f) }
    // Written by onSizeChanged and read lazily through the width lambda, so the drag always sees
    // the latest measured width.
    var widthPx by remember { mutableFloatStateOf(0f) }
    val screenWidth = with(LocalDensity.current) { LocalConfiguration.current.screenWidthDp.dp.toPx() }
    // measured row width, or the screen width before the first layout
    val width = remember(screenWidth) { { if (widthPx > 0f) widthPx else screenWidth } }
    // The plate background precedes graphicsLayer in the chain, so it stays put while everything
    // after it, including the content, shifts by reveal.value.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .onSizeChanged { widthPx = it.width.toFloat() }
            .background(plate(place, trays.open == key, palette))
            .graphicsLayer { translationX = reveal.value }
            .semantics { role = Role.Button }
            .combinedClickable(
                onClick = {
                    if (controller.selection != null) toggle(key)
                    else if (trays.open == key) trays.close() else onOpen(entry)
                },
                onLongClick = {
                    trays.close()
                    controller.sheet = Sheet.ForApp(entry)
                },
                onLongClickLabel = "Select"
            )
            .pointerInput(key, reduceMotion) {
                // The handler restarts when key or reduceMotion changes; width is passed as a
                // lambda so a later measurement reaches a running gesture.
                dragTray(key, trays, touch, reveal, width, reduceMotion, rtl, place)
            }
            .padding(horizontal = Tokens.screenPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        BoxWithConstraints(Modifier.width(32.dp), contentAlignment = Alignment.Center) {
            // The box is fixed at 32dp, so maxWidth is at most 32dp and this yields 32dp.
            val iconPx = remember(maxWidth) { if (maxWidth <= 44.dp) 32.dp else 44.dp }
            DrawableIcon(entry.icon, iconPx, key)
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Lines(
                text = controller.directory.label(entry),
                style = Type.row.copy(color = palette.text),
                modifier = Modifier.fillMaxWidth(),
                maxLines = 1
            )
            if (stateLabel.isNotEmpty()) {
                BasicText(
                    text = stateLabel,
                    modifier = Modifier.padding(top = 2.dp),
                    style = Type.readout.copy(color = palette.text)
                )
            }
        }
        // Shown only when the app has at least one shortcut.
        if (entry.shortcuts > 0) {
            BasicText(
                text = "›",
                style = Type.row.copy(color = palette.secondary),
                modifier = Modifier
                    .padding(start = Tokens.space2)
                    .clearAndSetSemantics {
                        contentDescription = "Shortcuts, ${entry.shortcuts}"
                        role = Role.Button
                    }
                    .tappable(
                        onClick = {
                            trays.close()
                            controller.sheet = Sheet.ForApp(entry)
                        },
                        clickLabel = "shortcuts",
                        disabledReason = "Select apps to group them"
                            .takeIf { controller.selection != null }
                    )
            )
        }
        if (controller.selection != null) {
            // checkbox for selection mode; announced as checked when selected,
            // otherwise by the plain name
            val checked = controller.selection?.contains(key) == true
            // The 48dp minimum gives the 24dp drawn box a full touch target.
            Box(
                modifier = Modifier
                    .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                    .clearAndSetSemantics {
                        contentDescription = if (checked)
                            "Checked, ${controller.directory.label(entry)}"
                        else controller.directory.label(entry)
                        role = Role.Checkbox
                    }
                    .tappable(onClick = { toggle(key) }, clickLabel = "toggle"),
                contentAlignment = Alignment.Center
            ) {
                Canvas(Modifier.size(24.dp)) { checkBox(checked, palette.text) }
            }
        }
    }
}

/**
 * Horizontal swipe on a row slides it to reveal or hide its tray.
 */
private suspend fun PointerInputScope.dragTray(
    key: String,
    trays: Trays,
    touch: TouchState,
    reveal: Animatable<Float, AnimationVector1D>,
    width: () -> Float,
    reduceMotion: Boolean,
    rtl: Boolean,
    place: RowPlace
) {
    coroutineScope {
        awaitEachGesture {
            // Not requiring an unconsumed down lets the swipe start even though combinedClickable
            // also sees the press.
            val down = awaitFirstDown(requireUnconsumed = false)
            val slop = 8.dp.toPx()
            val track = VelocityTracker()
            // Captured at gesture start; the release thresholds below depend on whether the tray
            // was already open.
            val open = trays.open == key
            // the tray opens against the reading direction
            val pull = if (rtl) 1f else -1f
            // Stays 0 until the slop is crossed, marking the row as not yet owning the gesture;
            // moved accumulates the deltas until then.
            var full = 0f
            var moved = 0f
            var offset = reveal.value
            drag(down.id) {
                val x = it.position.x - it.previousPosition.x
                // first horizontal move past slop owns the row; until then the
                // list's scroll may claim the gesture
                if (full == 0f) {
                    moved += x
                    if (abs(moved) < slop) return@drag
                    // Deltas spent crossing the slop are not added to offset, so the row starts
                    // moving only from the crossing event; at least 1 keeps the clamp range valid
                    // before layout.
                    full = width().coerceAtLeast(1f)
                }
                it.consume()
                track.addPosition(it.uptimeMillis, it.position)
                // Flips to the opening direction, clamps, then flips back. LTR, full 400, offset
                // 0: x = -30 gives 30, stays 30, becomes -30; x = +20 gives -20, clamps to 0, so
                // the row cannot slide past closed.
                offset = ((offset + x) * pull).coerceIn(0f, full) * pull
                val target = offset
                // target copies this step's offset so the launched snap uses it rather than a
                // later value of the var.
                launch { reveal.snapTo(target) }
            }
            // on release the row settles fully open or closed
            if (full > 0f) {
                // Velocity along the opening direction, so positive means flinging toward open in
                // either layout direction.
                val v = track.calculateVelocity().x * pull
                val pulled = offset * pull
                // A fling faster than 400 px/s decides by its sign; otherwise position decides
                // with a gap between thresholds. With full 400, a closed row needs 220 to open,
                // while an open row stays open down to 180, so small drags do not flip the state.
                val settleOpen = if (abs(v) > 400f) v > 0f
                    else pulled >= full * (if (open) 0.45f else 0.55f)
                launch {
                    if (settleOpen) {
                        // Set before the animation starts, so the plate and taps on this and other
                        // rows update at once.
                        trays.open = key
                        reveal.animateTo(full * pull, trayAnim(reduceMotion))
                    } else {
                        reveal.animateTo(0f, trayAnim(reduceMotion))
                        // Cleared only after the slide back finishes, and only if this row's tray
                        // was the open one when the gesture began.
                        if (open) trays.close()
                    }
                }
            }
        }
    }
}
