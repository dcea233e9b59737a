/*
 * Shows the Radial home: until a kind is picked, a tree or wheel of kinds lies over the page, and
 * once one is picked that kind's list replaces it. RadialHome holds the picked kind name in
 * `alone`, which the tree, the wheel, the back handler and the list all set or clear, and a
 * `markTop` value that an empty page box writes and the tree reads to place its ring below the
 * page's top. TreeLayer measures every label first, passes the sizes to RadialTree for layout and
 * leaf geometry, and then draws on a Canvas from the dial's phase, stage, fan and pick. Above the
 * canvas it stacks touch targets whose gesture handlers change the dial; the next frame redraws
 * from those changes.
 */
package dev.localtype.launcher.ui

import android.view.MotionEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.Radial
import dev.localtype.launcher.core.RadialTree
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.HomeSettings
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The most the second readout line may grow. It also sizes the readout band: readout = nameH +
 * rowH × 1.35, which leaves room for an enlarged tile name under the kind name.
 */
private const val READ_SCALE = 1.35f
/**
 * The width slot for kind names; the narrow value replaces it when the home is split.
 */
private val KIND_MAX = 112.dp
private val KIND_NARROW = 48.dp
private val KIND_GAP = 8.dp
private val KIND_PAD = 6.dp
/**
 * Room for names beyond the ring, passed to the layout and counted in the gesture area's reach; it
 * is narrower under split.
 */
private val NAME_ROOM = 64.dp
private val NAME_ROOM_NARROW = 48.dp
/**
 * The least width for the side readout, passed to the layout only when the home is not split;
 * under split it is passed as 0.
 */
private val SIDE_READ_LEAST = 96.dp

/**
 * The Radial home: the kind tree (or the wheel, by the radial shape setting) over
 * the page, and the list of a single kind once one is picked.
 */
@Composable
fun RadialHome(controller: HomeController, host: HomeHost, reduceMotion: Boolean) {
    val lines = controller.lines
    // The picked kind's name, or null while the tree is shown. Being saveable, a pick survives
    // recreation.
    val alone = rememberSaveable { mutableStateOf<String?>(null) }
    // coming back to the home drops the picked kind; the first run of a composition keeps it
    val firstRun = remember { mutableStateOf(true) }
    // An effect runs once when it enters composition and again each time `resumes` changes. The
    // first run only clears the flag, so a restored pick stays. Later runs clear the pick.
    // `firstRun` is plain `remember`, so a recreated composition again keeps its first pick.
    LaunchedEffect(controller.resumes) {
        if (firstRun.value) firstRun.value = false else alone.value = null
    }
    // Keyed on the kind names only, so a change inside a kind's tiles does not run this check; the
    // lines are only checked once loaded.
    LaunchedEffect(controller.loaded, lines.map { it.first }) {
        // the picked kind is no longer among the lines
        if (controller.loaded && alone.value != null && lines.none { it.first == alone.value }) {
            // The list would otherwise be asked for a kind that no longer exists; clearing the
            // pick falls back to the tree.
            alone.value = null
        }
    }
    // Enabled only while a kind is picked, so back returns to the tree rather than leaving the
    // home.
    BackHandler(enabled = alone.value != null) { alone.value = null }
    // The tree is offered as extras only when apps are loaded, at least one kind exists and
    // nothing is picked; otherwise extras is null.
    val showKindLines = controller.loaded && lines.isNotEmpty() && alone.value == null
    // where the page's content starts, in root coordinates
    val markTop = remember { mutableFloatStateOf(Float.NaN) }
    // The swipe set depends on whether the dial shape is chosen.
    val swipes = HomeSwipes.of(
        HomeSettings.Variant.RADIAL,
        dial = controller.radialShape == HomeSettings.RadialShape.DIAL
    )
    HomeFrame(
        controller, host,
        swipes = swipes,
        rows = 2,
        extras = if (showKindLines) {
            {
                // The radial shape setting chooses wheel or tree; both report a picked kind by
                // name through the same setter.
                if (controller.radialShape == HomeSettings.RadialShape.DIAL) {
                    WheelLayer(controller, lines, reduceMotion, markTop) { alone.value = it }
                } else {
                    TreeLayer(controller, lines, markTop, onKind = { alone.value = it })
                }
            }
        } else {
            null
        },
        search = true,
    ) {
        // Before loading, the body is left empty on purpose.
        if (!controller.loaded) {
            // nothing to show until the apps are loaded
        } else if (lines.isEmpty()) {
            // No kinds at all: the empty state is shown at the bottom start corner.
            Column(Modifier.align(Alignment.BottomStart).padding(horizontal = 24.dp, vertical = 8.dp)) {
                EveryAppEmpty(controller)
            }
        } else {
            val drilled = alone.value
            if (drilled != null) {
                // The list of the picked kind; its callback clears the pick and returns to the
                // tree.
                LinesList(controller, lines, null, drilled, { alone.value = null })
            } else {
                // only tells the tree where the page's top is
                Box(Modifier
                    .fillMaxSize()
                    .onGloballyPositioned { coords -> markTop.floatValue = coords.positionInRoot().y })
            }
        }
    }
}

/** The kind tree: a ring of kinds around a middle, each kind's tiles branching off it,
 * with the kind names around the ring and the readouts beside it. */
@Composable
private fun TreeLayer(
    controller: HomeController,
    lines: List<Pair<String, List<Tile>>>,
    markTop: MutableFloatState,
    onKind: (String) -> Unit,
) {
    val palette = LocalPalette.current
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current
    val touch = LocalTouch.current
    val split = LocalSplitHome.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val measurer = rememberTextMeasurer()
    // Holds the gesture state read below (phase, stage, kind, fan, pick, marked, shown, opens). It
    // is remembered without keys, so the effects below reset it instead of recreating it.
    val dial = remember { Dial() }
    // Every tile in kind order. A leaf index from the geometry, and a fan's first plus slot, index
    // into this list, into tileNames and wide, and into card. That is why all of them are built in
    // the same order.
    val tiles = remember(lines) { lines.flatMap { it.second } }
    val visibleTiles = controller.visibleTiles
    // A key set gives each leaf a quick membership test when its length is chosen; it is rebuilt
    // only when the visible tiles change.
    val visibleKeys = remember(visibleTiles) { controller.visibleTiles.mapTo(HashSet()) { it.key } }
    // Also runs on first composition. After that, each return to the home puts the dial back to
    // rest.
    LaunchedEffect(controller.resumes) { dial.rest() }
    // tiles changing under the dial put it back to rest
    LaunchedEffect(tiles) { dial.rest() }
    // While the dial is not at rest, back returns it to rest first.
    val active = dial.phase != TreePhase.REST
    BackHandler(enabled = active) { dial.rest() }
    // Line colors fall back to the secondary color. `hues` stays null where a kind has no hue, so
    // each caller picks its own fallback (text or secondary).
    val colors = lines.map { (name, _) ->
        lineHue(controller, name)?.let { readable(it, false) } ?: palette.secondary
    }
    val hues = lines.map { (name, _) -> lineHue(controller, name)?.let { readable(it, true) } }
    val hairline = palette.hairline
    // This layer's top in root coordinates, paired with markTop to find the page's offset.
    val top = remember { mutableFloatStateOf(Float.NaN) }
    BoxWithConstraints(Modifier
        .fillMaxSize()
        .onGloballyPositioned { top.floatValue = it.positionInRoot().y }) {
        val width = constraints.maxWidth.toFloat()
        val height = constraints.maxHeight.toFloat()
        val italic = Type.readout.copy(fontStyle = FontStyle.Italic)
        val labels = lines.map { it.first }
        // the kind names get one slot width: measured plainly when the widest
        // fits, otherwise all scaled down together
        val slotPx = density.px(if (split) KIND_NARROW else KIND_MAX).roundToInt()
        // Example: slotPx 300, widest 400 gives 0.75, raised to 0.8, so longer names still end in
        // an ellipsis at 300. At a widest of 330 the scale is about 0.91. With no labels, longest
        // is 0 and the plain branch runs.
        val names = remember(labels, italic, slotPx, measurer) {
            val longest = labels.map { measurer.measure(it, italic, maxLines = 1) }.maxOfOrNull { it.size.width } ?: 0
            if (longest <= slotPx) {
                measureKinds(labels, measurer, slotPx, italic)
            } else {
                measureKinds(
                    labels, measurer, slotPx,
                    italic.scaled((slotPx.toFloat() / longest).coerceIn(0.8f, 1f))
                )
            }
        }
        // Widest measured name plus an 8dp margin; with no names, just the margin.
        val slotW = (names.maxOfOrNull { it.size.width } ?: 0) + density.px(8.dp)
        val nameH = (names.maxOfOrNull { it.size.height } ?: 0).toFloat()
        val normal = Type.row
        val title = Type.label
        val tileNames = tiles.map { controller.label(it) }
        // Kept at least 1 so the tile name constraints always get a positive width.
        val widthPx = width.roundToInt().coerceAtLeast(1)
        // Each tile name on one line, cut with an ellipsis at the layer's width. They serve the
        // shown rows and the fan readout, indexed like `tiles`.
        val wide = remember(tileNames, normal, widthPx, measurer) {
            tileNames.map { measurer.measure(it, normal, overflow = TextOverflow.Ellipsis, maxLines = 1, constraints = Constraints(maxWidth = widthPx)) }
        }
        // Tile names prepared for the fan; `card.of(index, room)` below gives text to draw, or
        // null to skip.
        val card = remember(tileNames, title, measurer) { Fitted(measurer, tileNames, title) }
        // The height of one line in the title style, measured with a tall and a descending letter;
        // it is the divisor of the fan text scale.
        val lineH = remember(title, measurer) { measurer.measure("Ag", title).size.height.toFloat() }
        val cancelPrompt = remember(normal, measurer) {
            measurer.measure("Let go to cancel", normal.copy(fontStyle = FontStyle.Italic))
        }
        // Kind names in row style with no width cap, used as the second readout line in the KINDS
        // stage.
        val kindRows = remember(labels, normal, measurer) {
            labels.map { measurer.measure(it, normal, maxLines = 1) }
        }
        // Singular only for exactly one; an empty kind reads "0 apps".
        val countLines = remember(lines, italic, measurer) {
            lines.map { (_, list) -> measurer.measure(if (list.size == 1) "1 app" else "${list.size} apps", italic) }
        }
        // Tallest tile row, or 28dp when there are no tiles.
        val rowH = wide.maxOfOrNull { it.size.height.toFloat() } ?: density.px(28.dp)
        // Row pitch for the shown list. Example at density 2: 48dp = 96px; with rowH 60, 8dp + 60
        // = 76, so the pitch is 96.
        val rung = max(density.px(48.dp), density.px(8.dp) + rowH)
        // Example: nameH 40, rowH 50 gives 40 + 67.5 = 107.5px of readout height.
        val readout = nameH + rowH * READ_SCALE
        val counts = lines.map { (_, list) -> list.size }
        // Rebuilt only when per-kind counts change. Renaming or swapping tiles with equal counts
        // keeps it.
        val geometry = remember(counts) { RadialTree.Tree(counts) }
        // how far the page's top lies below this layer, when both are known
        val mark = (markTop.floatValue - top.floatValue)
            .takeIf { it.isFinite() }
            ?.coerceAtLeast(0f) ?: 0f
        val kindGap = density.px(KIND_GAP)
        // The ring's top edge is 8dp below the page's start; with mark 0 it is 8dp below this
        // layer's top.
        val ring = mark + density.px(8.dp)
        // The layout gets the size, ring top, measured label sizes and readout height. Under split
        // it also gets the gutter, while the side readout minimum drops to 0.
        val layout = RadialTree.layout(
            width,
            height,
            ring,
            density.px(12.dp),
            kindGap,
            slotW,
            nameH,
            density.px(if (split) NAME_ROOM_NARROW else NAME_ROOM),
            readout,
            if (split) density.px(SPLIT_GUTTER) else 0f,
            if (split) 0f else density.px(SIDE_READ_LEAST),
        )
        val radius = layout.radius
        val center = Offset(layout.cx, layout.cy)
        val stages = RadialTree.zones(radius, density.px(22.dp), density.px(24.dp))
        // Distance from the center to the ring where kind names sit.
        val out = radius + kindGap
        // the farthest a name or label reaches from the center
        val reach = max(slotW, max(nameH, density.px(if (split) NAME_ROOM_NARROW else NAME_ROOM))) + out
        // An upright layout insets the readout 16dp on each side and puts the prompt above the
        // kind names; otherwise the prompt sits 16dp above the bottom.
        val readLeft = if (layout.upright) layout.readLeft + density.px(16.dp) else layout.readLeft
        val readRight = if (layout.upright) layout.readRight - density.px(16.dp) else layout.readRight
        val promptY = if (layout.upright) center.y - radius - kindGap - nameH - density.px(12.dp) else height - density.px(16.dp)
        // The keys cover every input of `out`, because `out` is derived from radius and kindGap.
        // Each label box is its text width plus 8dp by its height.
        val arranged = remember(geometry, names, radius, kindGap) {
            RadialTree.labels(
                geometry,
                names.map { result -> result.size.width + density.px(8.dp) to result.size.height.toFloat() },
                out,
                density.px(KIND_PAD),
            )
        }
        val cloud = arranged.boxes
        // Leaf rings as fractions of the radius. Example: radius 200 gives an arc at 140 and a
        // fold at 170.
        val reachIn = 0.7f * radius
        val folded = 0.85f * radius
        val reachOut = stages.ring
        val visibleExtra = density.px(5.dp)
        // per kind, the leaf segments: the inner part in the hairline, the outer
        // part in the kind's color, longer for visible tiles
        val grounds = remember(geometry, center, radius, reachOut, visibleKeys, tiles) {
            // Drawn with PointMode.Lines, so every two points make one segment. Each leaf adds a
            // reachIn→folded pair to fences and a folded→radius pair to branches, 5dp longer for
            // visible tiles. `getOrNull` gives a short plain leaf if the geometry counts past the
            // tile list.
            val fences = List(geometry.groups) { mutableListOf<Offset>() }
            val branches = List(geometry.groups) { mutableListOf<Offset>() }
            for (index in 0 until geometry.count) {
                val angle = geometry.leafAngle(index)
                val group = geometry.groupAt(index)
                fences[group] += offset(center, angle, reachIn)
                fences[group] += offset(center, angle, folded)
                branches[group] += offset(center, angle, folded)
                val tile = tiles.getOrNull(index)
                branches[group] += offset(
                    center,
                    angle,
                    radius + (if (tile != null && tile.key in visibleKeys) visibleExtra else 0f),
                )
            }
            fences to branches
        }
        // Top-left corner of the square gesture area around the center.
        val fenced = Offset(center.x - reach, center.y - reach)
        // The gesture handler is installed with `pointerInput(Unit)` and never restarts, so it
        // reads the current geometry, opener and kind listener through these updated states.
        val geometryLatest = rememberUpdatedState(
            TreeGeometry(geometry, tiles, labels, center, radius, stages, cloud, fenced, ring, promptY, rung)
        )
        // Rests the dial first, so the tree is not left mid-gesture when the tile opens.
        fun open(tile: Tile) {
            dial.rest()
            controller.open(tile)
        }
        // The function reference is kept until the controller changes; `openLatest` hands it to
        // the gesture handler.
        val openNow = remember(controller) { ::open }
        val openLatest = rememberUpdatedState(openNow)
        val listenerLatest = rememberUpdatedState(onKind)
        Canvas(Modifier.fillMaxSize()) {
            val phase = dial.phase
            // A stage counts only while scrubbing, and a fan only in the FAN stage; in any other
            // phase both are null.
            val ringOn = (if (phase == TreePhase.SCRUB) dial.stage else null)
            val fan = (if (ringOn == RadialTree.Stage.FAN) dial.fan else null)
            // The highlighted kind is the fan's kind, else the kind under the finger in KINDS,
            // else the marked tile's kind while SHOWN. Otherwise it is -1.
            val highlighted = fan?.group ?: when {
                ringOn == RadialTree.Stage.KINDS -> dial.kind
                phase == TreePhase.SHOWN && dial.marked >= 0 -> geometry.groupAt(dial.marked)
                else -> -1
            }
            val weak = density.px(1.dp)
            val bold = density.px(2.dp)
            // the spokes; while a fan is open the other kinds fall back to the hairline
            for (group in 0 until geometry.groups) {
                val turn = geometry.kindAngle(group)
                val spoke = if (fan != null && group != fan.group) hairline else colors[group]
                drawLine(spoke, offset(center, turn, density.px(6.dp)), offset(center, turn, reachOut), strokeWidth = weak)
                drawCircle(spoke, density.px(2.5f.dp), offset(center, turn, reachOut))
            }
            // Without a fan, each kind gets a stem from the spoke's end to reachIn, an arc along
            // reachIn across its leaves and then its leaf segments.
            if (fan == null) {
                for (group in 0 until geometry.groups) {
                    drawLine(colors[group], offset(center, geometry.kindAngle(group), reachOut), offset(center, geometry.kindAngle(group), reachIn), strokeWidth = weak)
                    val lowest = geometry.branchFrom(group)
                    val highest = geometry.branchTo(group)
                    // A kind whose leaves span no angle (one tile) gets no arc. Subtracting 90
                    // moves the arc's zero away from Compose's 3 o'clock start.
                    if (highest > lowest) {
                        drawArc(
                            colors[group],
                            degrees(lowest) - 90f,
                            degrees(highest - lowest),
                            useCenter = false,
                            topLeft = Offset(center.x - reachIn, center.y - reachIn),
                            size = Size(2 * reachIn, 2 * reachIn),
                            style = Stroke(width = weak)
                        )
                    }
                    drawPoints(grounds.first[group], PointMode.Lines, hairline, strokeWidth = weak)
                    drawPoints(grounds.second[group], PointMode.Lines, colors[group], strokeWidth = weak)
                }
            }
            drawCircle(palette.text, density.px(3.dp), center)
            // The accent ring shows the finger is in the middle zone.
            if (ringOn == RadialTree.Stage.MIDDLE) {
                drawCircle(palette.accent, stages.middle, center, style = Stroke(width = weak))
            }
            // Retraces the highlighted kind in the accent, bold from the center to reachIn, with a
            // larger dot and its arc.
            if (highlighted >= 0 && fan == null) {
                val turn = geometry.kindAngle(highlighted)
                drawLine(palette.accent, center, offset(center, turn, reachIn), strokeWidth = bold)
                drawCircle(palette.accent, density.px(3.5f.dp), offset(center, turn, reachOut))
                val lowest = geometry.branchFrom(highlighted)
                val highest = geometry.branchTo(highlighted)
                if (highest > lowest) {
                    drawArc(
                        palette.accent,
                        degrees(lowest) - 90f,
                        degrees(highest - lowest),
                        useCenter = false,
                        topLeft = Offset(center.x - reachIn, center.y - reachIn),
                        size = Size(2 * reachIn, 2 * reachIn),
                        style = Stroke(width = bold)
                    )
                }
            }
            if (fan != null) {
                val fanGroup = fan.group
                // The kind's spoke angle, taken relative to the fan's anchor, is where the fan's
                // stem and arc start.
                val starting = fan.anchor + RadialTree.apart(geometry.kindAngle(fanGroup), fan.anchor)
                // The window of slots drawn around the pick; a negative pick counts as slot 0.
                val range = fan.window(dial.pick.coerceAtLeast(0))
                // The arc covers from the spoke to the farthest drawn slot, on either side.
                val lowest = min(starting, fan.angleOf(range.first))
                val highest = max(starting, fan.angleOf(range.last))
                val hue = colors[fanGroup]
                drawLine(palette.accent, center, offset(center, starting, reachOut), strokeWidth = bold)
                drawCircle(palette.accent, density.px(3.5f.dp), offset(center, starting, reachOut))
                drawLine(hue, offset(center, starting, reachOut), offset(center, starting, reachIn), strokeWidth = weak)
                if (highest > lowest) {
                    drawArc(
                        hue,
                        degrees(lowest) - 90f,
                        degrees(highest - lowest),
                        useCenter = false,
                        topLeft = Offset(center.x - reachIn, center.y - reachIn),
                        size = Size(2 * reachIn, 2 * reachIn),
                        style = Stroke(width = weak)
                    )
                }
                // tile names run outward along their leaves, shrunk to fit the
                // angular step but never below 0.55
                val span = radius + kindGap
                // Example: step 0.1, span 220, lineH 30 gives 0.1 × 220 × 0.9 / 30 = 0.66. Wide
                // steps cap at 1, and tight ones stop at 0.55.
                val scale = (fan.step * span * 0.9f / lineH).coerceIn(0.55f, 1f)
                for (slot in range) {
                    val angle = fan.angleOf(slot)
                    val index = fan.first + slot
                    val picked = slot == dial.pick
                    drawLine(hairline, offset(center, angle, reachIn), offset(center, angle, folded), strokeWidth = weak)
                    val tile = tiles.getOrNull(index)
                    drawLine(
                        if (picked) palette.accent else hue,
                        offset(center, angle, folded),
                        offset(center, angle, radius + (if (tile != null && tile.key in visibleKeys) visibleExtra else 0f)),
                        strokeWidth = if (picked) bold else weak,
                    )
                    // The room along the leaf's normal is divided by the scale, so it is measured
                    // in unscaled text; a null result draws no name.
                    val text = card.of(index, layout.room(RadialTree.normal(angle), span) / scale)
                    if (text != null) {
                        drawAlong(text, if (picked) palette.text else palette.secondary, center, RadialTree.normal(angle), span, scale)
                    }
                }
                // The pick can be negative or past the fan; only a real slot gets the accent path.
                if (dial.pick in 0 until fan.size) {
                    // the path from the spoke to the picked leaf in the accent
                    val held = fan.angleOf(dial.pick)
                    val dip = min(starting, held)
                    drawLine(palette.accent, offset(center, starting, reachOut), offset(center, starting, reachIn), strokeWidth = bold)
                    drawArc(
                        palette.accent,
                        degrees(dip) - 90f,
                        degrees(max(starting, held) - dip),
                        useCenter = false,
                        topLeft = Offset(center.x - reachIn, center.y - reachIn),
                        size = Size(2 * reachIn, 2 * reachIn),
                        style = Stroke(width = bold)
                    )
                    // The round cap joins the bold leaf to the bold arc.
                    drawLine(palette.accent, offset(center, held, reachIn), offset(center, held, folded), strokeWidth = bold, cap = StrokeCap.Round)
                }
            }
            // Kind names are drawn only without a fan. When a kind is highlighted, the others go
            // to the secondary color; the highlighted one keeps its hue, or uses the text color.
            if (fan == null) {
                names.forEachIndexed { group, text ->
                    val name = cloud.getOrNull(group) ?: return@forEachIndexed
                    val hue = hues[group]
                    val ink = when {
                        group == highlighted -> hue ?: palette.text
                        highlighted >= 0 -> palette.secondary
                        else -> hue ?: palette.secondary
                    }
                    // Each name is centered on its label box, whose offsets are relative to the
                    // center.
                    drawText(text, ink, Offset(center.x + name.x - text.size.width / 2f, center.y + name.y - text.size.height / 2f))
                }
            }
            // MIDDLE shows only the plain cancel prompt; with no first line it centers on the
            // readout height. KINDS shows the count over the kind name. FAN shows the kind name
            // over the tile that would open.
            when (ringOn) {
                RadialTree.Stage.MIDDLE -> {
                    drawReadout(layout, controller, rtl, null, palette.secondary, cancelPrompt, palette.secondary, forcePlain = true)
                }
                RadialTree.Stage.KINDS -> {
                    if (dial.kind in 0 until geometry.groups) {
                        drawReadout(layout, controller, rtl, countLines.getOrNull(dial.kind), palette.secondary, kindRows.getOrNull(dial.kind), hues[dial.kind] ?: palette.text)
                    }
                }
                RadialTree.Stage.FAN -> {
                    if (fan != null && dial.opens >= 0) {
                        drawReadout(layout, controller, rtl, names.getOrNull(fan.group), hues[fan.group] ?: palette.secondary, wide.getOrNull(dial.opens), palette.text)
                    }
                }
                null -> {}
            }
            if (phase == TreePhase.SHOWN) {
                // the shown tiles as rows, the marked one underlined
                val list = dial.shown
                if (list != null) {
                    for (index in 0 until list.count) {
                        val title = wide.getOrNull(list.first + index) ?: continue
                        // Each row's text is centered in its rung.
                        val y = list.rowTop(index) + rung / 2f
                        // Only shrinks. Example: span 300 and text 400 give 0.75.
                        val grow = min(1f, (readRight - readLeft) / title.size.width.coerceAtLeast(1))
                        drawAt(title, palette.text, startOf(controller, rtl, title.size.width * grow, readLeft, readRight), y, grow)
                        // The marked tile gets a 20dp accent bar 2dp under its text.
                        if (list.first + index == dial.marked) {
                            val reach = density.px(20.dp)
                            val start = startOf(controller, rtl, reach, readLeft, readRight)
                            val bandY = y + title.size.height * grow / 2f + density.px(2.dp)
                            drawRect(palette.accent, Offset(start, bandY), Size(reach, density.px(2.dp)))
                        }
                    }
                }
            }
        }
        // Added before the other boxes, so the kind targets, gesture area and rows stacked later
        // get touches first; a tap elsewhere rests the dial.
        if (dial.phase == TreePhase.SHOWN) {
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) { tapRestHandler(dial)(this) }
            )
        }
        // a touch target per kind name
        lines.forEachIndexed { group, (name, list) ->
            val box = cloud.getOrNull(group)
            if (box != null) {
                // Each target is at least 48dp on each side, centered on its label.
                val w = max(box.w, density.px(48.dp))
                val h = max(box.h, density.px(48.dp))
                Box(
                    Modifier
                        .absoluteOffset {
                            IntOffset(
                                (center.x + box.x - w / 2).roundToInt(),
                                (center.y + box.y - h / 2).roundToInt()
                            )
                        }
                        .size(dpOf(density, w), dpOf(density, h))
                        .semantics {
                            contentDescription = name
                            // Gives the same singular and plural count that the readout draws.
                            stateDescription = if (list.size == 1) "1 app" else "${list.size} apps"
                        }
                        .tappable(onClick = { onKind(name) }, clickLabel = "show its apps")
                )
            }
        }
        // the gesture area around the tree
        Box(
            Modifier
                .absoluteOffset { IntOffset((center.x - reach).roundToInt(), (center.y - reach).roundToInt()) }
                .size(dpOf(density, 2 * reach), dpOf(density, 2 * reach))
                .pointerInput(Unit) { scrubHandler(touch, geometryLatest, dial, listenerLatest, haptics, openLatest)(this) }
        )
        // While shown, one target per row sits over the drawn rows; a tap opens through `open`, so
        // the dial rests, and a long press opens the tile's sheet.
        if (dial.phase == TreePhase.SHOWN) {
            val captured = dial.shown
            if (captured != null) {
                for (index in 0 until captured.count) {
                    val tile = tiles.getOrNull(captured.first + index) ?: continue
                    Box(
                        Modifier
                            .absoluteOffset { IntOffset(readLeft.roundToInt(), captured.rowTop(index).roundToInt()) }
                            .size(
                                width = dpOf(density, readRight - readLeft),
                                height = dpOf(density, captured.row)
                            )
                            .semantics {
                                contentDescription = controller.label(tile)
                                customActions =
                                    tileActions(controller, tile, false)
                            }
                            .tappable(onClick = { open(tile) }, clickLabel = "open", onLongClick = { controller.sheet = Sheet.ForTile(tile) }, longClickLabel = "more actions")
                    )
                }
            }
        }
    }
}

/**
 * Converts dp to pixels at this density.
 */
private fun Density.px(dp: Dp): Float = with(this) { dp.toPx() }

/**
 * Converts pixels back to dp for size modifiers.
 */
private fun dpOf(density: Density, px: Float): Dp = with(density) { px.toDp() }


/**
 * The point at distance r along an angle from the center, using RadialTree's axis functions.
 */
private fun offset(center: Offset, angle: Float, r: Float): Offset =
    Offset(center.x + RadialTree.x(angle, r), center.y + RadialTree.y(angle, r))

/**
 * Each name on one line, cut with an ellipsis at the given width.
 */
private fun measureKinds(names: List<String>, measurer: TextMeasurer, width: Int, style: TextStyle): List<TextLayoutResult> =
    names.map {
        measurer.measure(
            it,
            style,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            constraints = Constraints(maxWidth = width)
        )
    }

/** Where a line of the given width starts between [lo] and [hi], by the home's
 * alignment; start and end swap under RTL. */
private fun startOf(controller: HomeController, rtl: Boolean, size: Float, lo: Float, hi: Float): Float = when (controller.align) {
    // Example: lo 10, hi 310, size 100. START gives 10 (210 in RTL), CENTER gives 110 and END
    // gives 210 (10 in RTL).
    HomeSettings.Align.START -> if (rtl) hi - size else lo
    HomeSettings.Align.CENTER -> (lo + hi - size) / 2f
    HomeSettings.Align.END -> if (rtl) lo else hi - size
}

/** Two readout lines stacked and centered on the layout's readout height. Each is
 *  shrunk to fit the readout span; the second may also grow up to [READ_SCALE],
 *  unless [forcePlain]. A missing line takes no room. */
@Suppress("LongParameterList")
private fun DrawScope.drawReadout(
    layout: RadialTree.Layout,
    controller: HomeController,
    rtl: Boolean,
    first: TextLayoutResult?,
    firstTint: Color,
    second: TextLayoutResult?,
    secondTint: Color,
    forcePlain: Boolean = false,
) {
    // The span and each width are kept at least 1, so the fit ratios never divide by zero.
    val span = max(layout.readRight - layout.readLeft, 1f)
    // Example: span 300, width 150 gives min(1.35, 2) = 1.35, or 1 when plain; width 600 gives
    // 0.5. A missing line gets 0 and takes no height.
    val secondGrow = second?.let { min(if (forcePlain) 1f else READ_SCALE, span / it.size.width.coerceAtLeast(1)) } ?: 0f
    val secondH = second?.size?.height?.times(secondGrow) ?: 0f
    val firstH = first?.size?.height?.toFloat() ?: 0f
    val center = layout.readY
    // Example: readY 500, firstH 40, secondH 60 gives top 450, so the lines are placed at 470 and
    // 520, each the middle of its band.
    val top = center - (firstH + secondH) / 2f
    if (first != null) {
        val grow = min(1f, span / first.size.width.coerceAtLeast(1))
        drawAt(first, firstTint, startOf(controller, rtl, first.size.width * grow, layout.readLeft, layout.readRight), top + firstH / 2f, grow)
    }
    if (second != null) {
        drawAt(second, secondTint, startOf(controller, rtl, second.size.width * secondGrow, layout.readLeft, layout.readRight), top + firstH + secondH / 2f, secondGrow)
    }
}

/** The first pointer's contact shape; without [oriented], it is taken as oriented
 * when the device reports an orientation axis. */
fun contactOf(event: MotionEvent, oriented: Boolean?): Radial.Contact = Radial.Contact(
    event.getTouchMajor(0).toDouble(),
    event.getTouchMinor(0).toDouble(),
    event.getOrientation(0).toDouble(),
    event.getSize(0).toDouble(),
    oriented ?: (event.device?.getMotionRange(MotionEvent.AXIS_ORIENTATION, event.source) != null),
)
