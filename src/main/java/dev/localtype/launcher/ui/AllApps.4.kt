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
 * One catalog row for an app: tap opens it (or toggles it while selecting),
 * a swipe or "more actions" reveals its action tray.
 */
@Composable
fun AppRow(
    c: HomeController,
    app: AppEntry,
    trays: Trays,
    swipe: Boolean,
    reduceMotion: Boolean,
    shortcuts: Boolean,
    open: (AppEntry) -> Unit,
) {
    val palette = LocalPalette.current
    val density = LocalDensity.current
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val touch = LocalTouch.current
    val key = app.target.key
    val onHome = c.layout.contains(key)
    val hidden = c.isHidden(key)
    val selection = c.selection
    val selected = selection?.contains(key) == true
    // The cast throws if this app's target is not a TileTarget; a fresh Tile stands in only when
    // the app has no entry on the home layout.
    val trayEntry = c.layout.entry(key) ?: Tile(app.target as TileTarget)
    val trayActions = actionsFor(c, app, shortcuts, trayEntry, open)
    val isOpen = trays.open == key
    val reveal = remember { Animatable(0f) }
    val trayWidth = remember { mutableFloatStateOf(0f) }
    // 4 × 64 dp seed until the tray's real width is measured.
    val maxLead = with(density) { 64.dp.toPx() } * 4
    // A lambda, so drag code inside pointerInput reads the measured width at call time without the
    // gesture restarting when the tray is measured.
    val lead = remember(maxLead) { { if (trayWidth.floatValue > 0f) trayWidth.floatValue else maxLead } }
    val revealing by remember { derivedStateOf { reveal.value > 0f } }
    val place = remember { RowPlace() }
    val safe = WindowInsets.systemGestures
    val minEdge = with(density) { 24.dp.toPx() }
    // Insets are read as LTR so left and right stay physical sides in either direction; each edge
    // is at least 24 dp.
    place.left = max(minEdge, safe.getLeft(density, LayoutDirection.Ltr).toFloat())
    place.right = max(minEdge, safe.getRight(density, LayoutDirection.Ltr).toFloat())
    place.screenWidth = LocalWindowInfo.current.containerSize.width
    LaunchedEffect(isOpen) {
        // Only a row that has lost the open slot and is still displaced closes; a row already at
        // rest is left untouched.
        if (!isOpen && reveal.value != 0f) {
            if (reduceMotion) reveal.snapTo(0f) else reveal.animateTo(0f, tween(180))
        }
    }
    // On a reflow while open, the open tray re-seats to its new exact width.
    LaunchedEffect(trayWidth.floatValue, isOpen) {
        // Skipped while dragging or settling, so a width change never fights a gesture or
        // animation.
        if (isOpen && !place.dragging && trayWidth.floatValue > 0f &&
            reveal.value > 0f && !reveal.isRunning
        ) {
            // Only a resting open tray re-seats; a running settle is left alone.
            reveal.snapTo(trayWidth.floatValue)
        }
    }
    // clipToBounds hides the part of the tray pushed past the row's end.
    val positioned = Modifier.fillMaxWidth().clipToBounds().onGloballyPositioned {
        place.coords = it
        // Keep the open tray's row bounds current across relayouts.
        if (trays.open == key) trays.openRow = it
    }
    val swipes = if (swipe) {
        // Restarts the gesture only when the key, motion setting or direction changes; everything
        // else is read live through lead() and place.
        Modifier.pointerInput(key, reduceMotion, isRtl) {
            coroutineScope {
                // A drag toward the start grows the reveal (negative delta in LTR, positive in
                // RTL). Past the open width it is damped by tanh, so it never exceeds lead plus 24
                // dp. With 24 dp at 24 px, a 48 px overshoot shows about 23 px.
                RowSwipes(
                    slop = viewConfiguration.touchSlop,
                    touch = touch,
                    onDown = { trays.release(); trays.grabbed = null },
                    begin = { pointer, recognize, release -> trays.begin(key, pointer, recognize, release) },
                    dragged = { trays.dragged() },
                    onDrag = { delta ->
                        place.dragging = true
                        val raw = reveal.value + if (isRtl) delta else -delta
                        val clamped = raw.coerceIn(0f, lead())
                        val overshoot = raw - clamped
                        // rubber-band overshoot past the open width
                        val over = 24.dp.toPx()
                        val damped = if (overshoot > 0f) clamped + over * tanh(overshoot / over) else clamped
                        launch { reveal.snapTo(damped) }
                    },
                    onEnd = { _ ->
                        place.dragging = false
                        launch {
                            // Past the midpoint of the open width settles open, else home.
                            val width = lead()
                            // With a 256 px tray, a reveal of 128 px or more opens to 256, and
                            // anything less returns to 0.
                            val target = if (reveal.value >= width * 0.5f) width else 0f
                            if (reduceMotion) {
                                reveal.snapTo(target)
                            } else {
                                reveal.animateTo(target, tween(180))
                            }
                            // Runs only after the settle finishes, since snapTo and animateTo
                            // suspend until done.
                            if (target > 0f) touch.resist() else touch.seat()
                        }
                    },
                    onCancel = {
                        place.dragging = false
                        // Mid-flight settle → animate home; else snap.
                        launch {
                            // A running settle is animated home rather than jumped, so an
                            // interrupted motion does not visibly skip.
                            if (reveal.isRunning) {
                                reveal.animateTo(0f, tween(180))
                            } else {
                                reveal.snapTo(0f)
                            }
                        }
                    },
                )
            }
        }
    } else Modifier
    Box(positioned.then(swipes)) {
    val outer = Modifier
        .fillMaxWidth().heightIn(min = 52.dp)
        .semantics {
            // Tray actions are exposed as accessibility actions even while the tray is hidden.
            customActions = trayActions.map { it.custom() }
            if (selection != null) {
                toggleableState = ToggleableState(selected)
                stateDescription = if (selected) "Selected" else "Not selected"
            }
        }
    Row(
        modifier = outer.tappable(
            onClick = { onTapAction(c, trays, key, open, app) },
            clickLabel = if (selection == null) "open" else if (selected) "unselect" else "select",
            onLongClick = { onMoreAction(trays, c, app) },
            longClickLabel = "more actions",
            role = if (selection != null) Role.Checkbox else Role.Button,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selection != null) {
            Canvas(
                Modifier.padding(end = 12.dp).size(glyphSize),
                onDraw = { drawSelection(selected, palette, this) },
            )
        }
        // "On home" is dropped when c.everyApp is set. Empty flags join to "", which suppresses
        // the second line.
        val flags = listOfNotNull(
            if (app.work) "Work" else null,
            if (hidden) "Hidden" else null,
            if (onHome && !c.everyApp) "On home" else null,
        ).joinToString(", ")
        Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
            Lines(
                app.label,
                Type.row.copy(color = palette.text),
                Modifier.fillMaxWidth(),
            )
            if (flags.isNotEmpty()) {
                BasicText(
                    text = flags,
                    modifier = Modifier.padding(top = 2.dp),
                    style = Type.readout.copy(color = palette.secondary),
                )
            }
        }
    }
    // Tray beside the row: aligned to its end, pushed out by the unrevealed
    // width and clipped by the row bounds.
    if (revealing || isOpen) {
        // The offset is lead minus reveal. At a reveal of 0 the tray sits a full width past the
        // end edge, and at a full reveal it is flush. It stays composed while open even at a
        // reveal of 0, so its width can be measured.
        Tray(
            trayFor(c, app, shortcuts, trayEntry, open),
            more = { onMoreAction(trays, c, app) },
            close = trays::close,
            Modifier.align(Alignment.CenterEnd)
                .offset { IntOffset((lead() - reveal.value).roundToInt(), 0) }
                .onSizeChanged { trayWidth.floatValue = it.width.toFloat() },
        )
    }
    }
}

/** Mutable slots for the drag-resolution (lambdas capture these, not recompose). */
private class RowPlace {
    /**
     * Drag callbacks read these fields at event time. Writing them never triggers recomposition.
     */
    var coords: LayoutCoordinates? = null
    var left = 0f
    var right = 0f
    /**
     * The window's container width, in pixels.
     */
    var screenWidth = 0
    var dragging = false
}

/**
 * The tray island: glyph stations in an exact-width surface.
 */
@Composable
private fun Tray(actions: List<BoundAction>, more: () -> Unit, close: () -> Unit, modifier: Modifier = Modifier) {
    val style = LocalIslandStyle.current
    val caps = listArrangement()
    val shape = if (style.hard) RectangleShape else surfaceCorner
    Row(
        modifier.fillMaxHeight().clip(shape).background(style.surface)
            .padding(horizontal = caps.gutter),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        actions.forEach { action ->
            Button(onClick = action.onClick) {
                Icon(action.icon, action.label, Modifier.size(caps.glyphDp), scale = caps.iconScale)
                val label = action.label
                // In Symbol display, or when an action has no label, only the glyph shows.
                if (caps.display != Display.Symbol && label != null) {
                    BasicText(
                        text = label,
                        modifier = Modifier.padding(start = caps.labelGap),
                        style = Type.badge.copy(color = LocalContentColor.current, fontFamily = style.bodyFamily),
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        IconButton(onClick = more) {
            Icon(Icons.Rounded.MoreHoriz, "more actions", Modifier.size(caps.glyphDp), scale = caps.iconScale)
        }
        IconButton(onClick = { close() }) {
            Icon(Icons.Rounded.Close, "close tray", Modifier.size(caps.glyphDp), scale = caps.iconScale)
        }
    }
}
