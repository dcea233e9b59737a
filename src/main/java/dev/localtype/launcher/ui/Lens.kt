/*
 * Draws a home page that lays every group's tiles out in a grid of columns and, while a finger is
 * held, overlays a circular lens holding a magnified copy of that page. As the content column
 * draws, it records itself into a graphics layer. A Canvas above it redraws that layer, scaled and
 * clipped to a circle, at the view held in the shared shown state, with an alpha taken from the
 * veil animation. LensGesture receives this state together with Spots, where layout callbacks
 * store each row and text position under the tile's index in page order. The lens is cleared on
 * every resume and hidden when a sheet opens; back dismisses it.
 */
package dev.localtype.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.Hues
import dev.localtype.launcher.core.Lens
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.WindowSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The lens home: every group's tiles laid out in columns, read through a magnifying lens
 * that follows a held finger.
 */
@Composable
fun LensHome(c: HomeController, host: HomeHost, reduceMotion: Boolean) {
    // The loaded check comes first, so a list that is still empty before loading shows nothing
    // rather than the empty message.
    val lines = c.lines
    HomeFrame(c, host, HomeSwipes.Home.LENS, scroll = false) {
        when {
            !c.loaded -> Unit
            lines.isEmpty() -> Column(Modifier.padding(horizontal = 24.dp, vertical = 8.dp)) {
                EveryAppEmpty(c)
            }
            else -> LensPage(c, lines, reduceMotion)
        }
    }
}

/** Shows [view] through the lens, at full strength with no fade in. Only hiding animates. */
internal fun CoroutineScope.show(
    shown: MutableState<LensView?>, alpha: Animatable<Float, AnimationVector1D>, view: LensView,
) {
    // snapTo cancels any running fade, so the hide coroutine stops before it clears shown and the
    // new view stays on screen.
    shown.value = view
    launch { alpha.snapTo(1f) }
}

/** Fades the lens out, or puts it away at once under [reduced] motion. */
internal fun CoroutineScope.hide(
    shown: MutableState<LensView?>, alpha: Animatable<Float, AnimationVector1D>, reduced: State<Boolean>,
) {
    // With nothing shown, no coroutine is started.
    if (shown.value == null) return
    launch {
        // shown is cleared only after the fade ends, so the Canvas keeps drawing the last view
        // while it fades; if show interrupts, this coroutine is cancelled and the clear never
        // runs.
        if (reduced.value) alpha.snapTo(0f) else alpha.animateTo(0f, tween(160))
        shown.value = null
    }
}

/** Converts a compose [Rect] into the core [Lens.Box]. */
internal fun Rect.box(): Lens.Box = Lens.Box(left, top, right, bottom)

/**
 * Lays the groups out in columns, records that layout into page, and overlays the lens Canvas; the
 * gesture handler, the Canvas, the effects and BackHandler all work through shownState, veil and
 * dismissedState.
 */
@Composable
private fun LensPage(
    controller: HomeController,
    lines: List<Pair<String, List<Tile>>>,
    reduceMotion: Boolean,
) {
    val palette = LocalPalette.current
    val density = LocalDensity.current
    val touch = LocalTouch.current
    val haptics = LocalHapticFeedback.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    // Long-lived effects and the gesture read the current reduce-motion setting through this state
    // instead of the value captured when they started.
    val motion = androidx.compose.runtime.rememberUpdatedState(reduceMotion)
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val spots = remember { Spots() }
    val scroll = rememberScrollState()

    // Holds the last recorded drawing of the content column, which the Canvas draws again
    // magnified.
    val page = rememberGraphicsLayer()
    val measurer = rememberTextMeasurer()
    val label = Type.label
    val head = Type.readout
    val split = LocalSplitHome.current
    val size = LocalConfiguration.current

    // Safe-drawing insets in pixels, always measured left-to-right.
    spots.insets = (androidx.compose.foundation.layout.WindowInsets.safeDrawing).let { i ->
        Rect(
            i.getLeft(density, androidx.compose.ui.unit.LayoutDirection.Ltr).toFloat(),
            i.getTop(density).toFloat(),
            i.getRight(density, androidx.compose.ui.unit.LayoutDirection.Ltr).toFloat(),
            i.getBottom(density).toFloat(),
        )
    }

    // Every tile in page order; the rows and texts in `spots` are keyed by this index.
    val flat = remember(lines) { lines.flatMap { it.second } }

    // The accent, made readable against the background.
    val accent = remember(palette) {
        Color(Hues.readable(palette.accent.toArgb(), palette.background.toArgb(), 3.0))
    }

    // Kept as the state object and not only a delegate, because show, hide and LensGesture take
    // the state itself.
    val shownState = remember { mutableStateOf<LensView?>(null) }
    var shown by shownState
    // The lens alpha: 0 is hidden and 1 is fully shown.
    val veil = remember { Animatable(0f) }
    // Set when back put the lens away, so the gesture still under way doesn't act on it.
    val dismissedState = remember { mutableStateOf(false) }
    var dismissed by dismissedState
    // Returns true only when the index names a tile and controller.open returns true; an index out
    // of range gives null, which is not equal to true, so false.
    val open = remember(flat, controller) { { i: Int -> flat.getOrNull(i)?.let { controller.open(it) } == true } }
    // The gesture reads the latest lambda through this state.
    val openAt = rememberUpdatedState(open)

    // Coming back to the launcher always starts without the lens.
    LaunchedEffect(controller.resumes) {
        // Cleared at once with no fade, whatever reduced motion says, each time resumes changes.
        shown = null
        veil.snapTo(0f)
    }

    LaunchedEffect(controller.sheet) {
        // Only a sheet opening hides the lens; a sheet closing to null does nothing.
        if (controller.sheet != null) scope.hide(shownState, veil, motion)
    }

    // hide moves the target to 0, by fade or snap, so this handler turns off as soon as the lens
    // starts going and a second back reaches the system.
    BackHandler(shown != null && veil.targetValue > 0f) {
        dismissed = true
        scope.hide(shownState, veil, motion)
    }

    // Used in pixels by Lens.columns and converted back to dp for the Row spacing below, so the
    // count and the layout agree.
    val side = with(density) { 20.dp.toPx() }
    // Only the start edge widens in split mode; the end keeps 24dp.
    val margin = if (split) SPLIT_GUTTER else 24.dp
    val trailing = 24.dp
    // Vertical gap between rows of clusters.
    val lead = 18.dp

    // Based on the shorter screen side, so rotating the device leaves the diameter unchanged.
    val lens = with(density) {
        Lens.diameter(minOf(size.screenWidthDp, size.screenHeightDp).dp.toPx(), 240.dp.toPx())
    }
    // Follows the label's on-screen size, so fontScale is multiplied in: a 14sp label at fontScale
    // 1.3 passes 18.2.
    val zoom = Lens.zoom(label.fontSize.value * density.fontScale)

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The width left after both paddings, in pixels: a 400dp maximum width without split gives
        // 352dp.
        val width = with(density) { (maxWidth - margin - trailing).toPx() }
        // Width of a typical long group name, used to decide how many columns fit.
        val widest = remember(label, density) {
            measurer.measure("Calendar and Notes", label).size.width.toFloat()
        }
        val window = WindowSize(size.screenWidthDp, size.screenHeightDp)
        // Compact windows that are not split allow at most 2 columns; all others allow 3.
        val most = if (window.widthClass == WindowSize.Width.COMPACT && !window.split) 2 else 3
        val columns = Lens.columns(width, side, widest, most)

        // The gesture restarts when the tiles, column count, zoom or lens size change, since each
        // alters the geometry it works from.
        Box(
            Modifier
                .fillMaxSize()
                .onGloballyPositioned { spots.view = it }
                .pointerInput(flat, columns, zoom, lens, block = LensGesture(
                    lens, zoom, touch, spots, flat, side, haptics, controller, openAt,
                    dismissedState, rtl, scope, shownState, veil, motion,
                ))
        ) {
            // Scrolling is enabled only when the content is taller than the viewport.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(scroll, enabled = scroll.maxValue > 0)
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .onGloballyPositioned { spots.content = it }
                        // Records the page so the lens can draw it again, magnified.
                        .drawWithContent {
                            // Recording on every draw keeps the layer equal to what is on screen,
                            // and drawLayer then shows it in place; because this comes before
                            // padding, the recording spans the padded area too.
                            page.record { this@drawWithContent.drawContent() }
                            drawLayer(page)
                        }
                        .padding(start = margin, top = 8.dp, end = trailing, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(lead)
                ) {
                    val gap = with(density) { side.toDp() }
                    // Running total of tiles in earlier groups, so each cluster's first index
                    // matches flat: group sizes 3, 5 and 2 give 0, 3 and 8.
                    var before = 0
                    // Each row takes up to columns groups; only the last may be short.
                    for (chunk in lines.chunked(columns)) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gap)) {
                            for ((name, tiles) in chunk) {
                                val first = before
                                before += tiles.size
                                Cluster(
                                    controller, name, tiles, first, spots,
                                    Modifier.weight(1f), label, head,
                                )
                            }
                            // Empty cells keep a short row's clusters at full column width.
                            repeat(columns - chunk.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            }
        }
        // The alpha is read inside graphicsLayer, so the fade updates the layer without redrawing
        // this block.
        Canvas(Modifier.fillMaxSize().graphicsLayer { alpha = veil.value }) {
            // Nothing is drawn while no view is shown.
            val here = shown ?: return@Canvas
            val r = lens / 2f
            val origin = spots.contentOrigin()
            val ringed = Path()
            ringed.addOval(Rect(here.center, r))
            // Ticks either side of the ring.
            val tick = 10.dp.toPx()
            val end = 2.dp.toPx()
            drawLine(
                accent,
                Offset(here.center.x - r - tick, here.center.y),
                Offset(here.center.x - r, here.center.y), strokeWidth = end,
            )
            drawLine(
                accent,
                Offset(here.center.x + r, here.center.y),
                Offset(here.center.x + r + tick, here.center.y), strokeWidth = end,
            )
            // The recorded page, magnified around the reading point and clipped to the ring.
            clipPath(ringed, ClipOp.Intersect) {
                // The background fill covers the unmagnified page beneath the lens.
                drawCircle(palette.background, r, here.center)
                // The steps apply to the layer in reverse order: it is shifted so the point
                // reading minus origin sits at zero, scaled by zoom around zero, then moved to the
                // center; at zoom 2, a point 10 px right of it lands 20 px right of center.
                withTransform({
                    translate(here.center.x, here.center.y)
                    scale(zoom, zoom, Offset.Zero)
                    translate(
                        origin.x - here.reading.x,
                        origin.y - here.reading.y,
                    )
                }) { drawLayer(page) }
            }
            // A stroke is centred on its radius, so a 1dp stroke at r minus 0.5dp puts its outer
            // edge on the clip circle.
            drawCircle(
                palette.secondary, r - 0.5.dp.toPx(), here.center,
                style = Stroke(1.dp.toPx()),
            )
        }
    }
}

/**
 * One group: its name as a heading, a rule in the group's hue (or a hairline), and a tappable
 * row per tile. `first` is the flat index of the group's first tile.
 */
@Composable
private fun Cluster(
    controller: HomeController,
    name: String,
    tiles: List<Tile>,
    first: Int,
    spots: Spots,
    modifier: Modifier,
    label: androidx.compose.ui.text.TextStyle,
    head: androidx.compose.ui.text.TextStyle,
) {
    val palette = LocalPalette.current
    // A null hue leaves color null, which selects the hairline below.
    val hue = lineHue(controller, name)
    val color = hue?.let { readable(it, false) }
    val mark = nameMarkHeight(label)
    Column(modifier) {
        BasicText(
            name,
            Modifier
                .fillMaxWidth()
                .semantics {
                    heading()
                    // Custom actions are set only when there are edit actions, leaving the
                    // heading's semantics otherwise untouched.
                    val acts = controller.editGroupActions(name)
                    if (acts.isNotEmpty()) customActions = acts
                }
                .padding(bottom = 3.dp),
            head.copy(color = palette.secondary),
        )
        if (color == null) Hairline(Modifier.padding(bottom = 2.dp))
        else Box(Modifier.padding(bottom = 1.dp).fillMaxWidth().height(2.dp).background(color))

        tiles.forEachIndexed { i, tile ->
            val j = first + i
            // rows and texts are both stored under the flat index j, the whole row with its 48dp
            // minimum height and the text alone, so a position can be matched back to a tile in
            // flat.
            val row = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .onGloballyPositioned { spots.rows[j] = it }
                .semantics { customActions = tileActions(controller, tile, false) }
            Box(
                row
                    .tappable({ controller.open(tile) }, "open", {
                        // Opening the tile's sheet also hides the lens, through the sheet effect
                        // in LensPage.
                        controller.sheet = Sheet.ForTile(tile)
                    }, "more actions")
                    .padding(vertical = 5.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                Row(Modifier.onGloballyPositioned { spots.texts[j] = it }) {
                    ListMarks(
                        controller, tile, name,
                        height = mark,
                    )
                    // Labels wrap within the column width, up to 4 lines.
                    Lines(
                        controller.label(tile),
                        label.copy(color = palette.text),
                        maxLines = 4,
                    )
                }
            }
        }
    }
}
