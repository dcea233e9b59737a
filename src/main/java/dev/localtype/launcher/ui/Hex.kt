package dev.localtype.launcher.ui

import androidx.activity.compose.BackHandler
import android.graphics.Bitmap
import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.localtype.launcher.core.Axial
import dev.localtype.launcher.core.HexField
import dev.localtype.launcher.core.HexFold
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.Hues
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.AppIcons
import dev.localtype.launcher.system.HomeSettings
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A hexagonal tile. Width = size·√3, height = size·2. [clickLabel] is the verb TalkBack reads for
 * the tap.
 * [detail] is the optional second line; while it is shown the label keeps to one line.
 * [icon] shows above the label, but only when there is no [detail]. [hue] tints the fill and, unless
 * the tile is [strong] or [inverted], colours the outline.
 * [sign]: the outline becomes a plain hairline; a [named] sign draws neither fill nor outline.
 * [named]: when off, the label and detail are drawn transparent, keeping their space.
 * [onLongClick]/[longClickLabel]: the tile's long‑press.
 * [inverted]: the tile fills in the text colour and the label reads in the background colour.
 * [dashed]: the outline is painted behind the fill instead of drawn as a border — only while the
 * reader's outlines ([LocalOutlines]) are off.
 */
@Composable
fun HexTile(
    label: String,
    sizePx: Float,
    modifier: Modifier = Modifier,
    strong: Boolean = false,
    detail: String? = null,
    clickLabel: String = "open",
    icon: ImageBitmap? = null,
    hue: Int? = null,
    sign: Boolean = false,
    named: Boolean = true,
    inverted: Boolean = false,
    dashed: Boolean = false,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    longClickLabel: String = "more actions",
) {
    val palette = LocalPalette.current
    val density = LocalDensity.current
    val typeSet = LocalTypeSet.current
    val widthDp = with(density) { (sizePx * SQRT3).toDp() }
    val heightDp = with(density) { (sizePx * 2f).toDp() }
    val measurer = rememberTextMeasurer()
    // The icon shows only when there's no detail line
    val showIcon = icon != null && detail == null
    // Autofit the label to the hex: shrink until its longest word (split on spaces, hyphens and
    // slashes) fits the hex's usable width, never below 9sp
    val autofitLabel = remember(label, sizePx, typeSet, density, showIcon) {
        // The label may take at most 26% of sizePx, scaled by cellScale, or 21% when an icon
        // shares the tile; at sizePx 100 and cellScale 1 that is 26px, or 21px.
        val maxSize = (if (showIcon) 0.21f else 0.26f) * sizePx * typeSet.cellScale
        // At sizePx 100 this is 173.2 × 0.72 × 0.9 ≈ 112px.
        val maxWidthPx = sizePx * SQRT3 * 0.72f * 0.9f // usable width, with a margin
        // The start size is clamped to between 10dp and 18dp·cellScale in pixels. This needs
        // cellScale of at least 10/18, or the range is empty and coerceIn throws.
        val sp = with(density) { maxSize.coerceIn(10f * density.density, 18f * typeSet.cellScale * density.density).toSp() }
        val longestWord = label.split(' ', '-', '/').maxByOrNull { it.length } ?: ""
        // With softWrap off and one line, this is the word's full unwrapped width. An empty label
        // measures 0 and keeps the start size.
        val needed = measurer.measure(longestWord, style = typeSet.cell.copy(fontSize = sp), softWrap = false, maxLines = 1)
            .size.width.toFloat()
        // The size scales by the overflow ratio, so 16sp with 112px usable and 140px needed gives
        // 12.8sp. At the 9sp floor the word can still overflow and is then ellipsized.
        if (needed <= maxWidthPx) sp else (sp.value * maxWidthPx / needed).coerceAtLeast(9f).sp
    }
    // Outline: the accent on strong or inverted tiles, a readable form of the hue on hued tiles,
    // otherwise the hairline
    val outline = if (strong || inverted) palette.accent
        else hue?.let { hue -> readable(hue, false) } ?: palette.hairline
    // Fill: the text colour when inverted, a faint hue tint when hued, otherwise none
    val fill = when {
        inverted -> palette.text
        // Dark palettes get a stronger tint so the hue stays visible.
        hue != null -> Color(hue).copy(alpha = if (palette.dark) 0.20f else 0.12f)
        else -> Color.Transparent
    }
    // A named sign draws neither fill nor outline
    val coverSign = sign && named
    // Label colour: hidden when unnamed, the background colour on an inverted tile
    val face = if (!named) Color.Transparent else if (inverted) palette.background else palette.text
    // Detail colour: on an inverted tile a text/background mix made readable against the text
    // colour, otherwise the secondary colour
    val faint = if (!named) Color.Transparent
        else if (inverted) {
            val bg = palette.background.toArgb()
            val txt = palette.text.toArgb()
            Color(Hues.readable(Hues.mix(txt, bg, 0.62), txt))
        } else palette.secondary
    // The dashed outline is painted only while the reader's outlines are off
    val dashstroke = dashed && !LocalOutlines.current
    // The order matters: a named sign is also a sign, so coverSign must be tested first. Signs
    // ignore dashed, strong and hue.
    val signShow = when {
        coverSign -> Modifier
        sign -> Modifier.border(1.dp, palette.hairline, HexagonShape)
        dashstroke -> Modifier
            .background(fill, HexagonShape)
            .drawBehind { dashedHexagon(outline, (if (hue != null) 1.5.dp else 1.dp).toPx()) }
        // 2dp on strong or inverted tiles, 1.5dp on hued ones, 1dp otherwise
        else -> Modifier
            .background(fill, HexagonShape)
            .border(if (strong || inverted) 2.dp else if (hue != null) 1.5.dp else 1.dp, outline, HexagonShape)
    }
    // The clip comes before the fill, border and tap handling, so their drawing, including any
    // press indication, stays inside the hexagon.
    Box(
        modifier = modifier.size(widthDp, heightDp).clip(HexagonShape).then(signShow)
            .tappable(onClick, clickLabel, onLongClick, longClickLabel),
        contentAlignment = Alignment.Center,
    ) {
        // Icon case: the icon with the label below it. Text case: the label, then the detail if any
        if (showIcon) Column(
            modifier = Modifier.padding(horizontal = widthDp * 0.12f),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // showIcon is true only when icon is non-null, so the assertion holds.
            Image(
                bitmap = icon!!,
                contentDescription = null,
                modifier = Modifier.size(with(density) { (sizePx * 0.62f).toDp() }),
            )
            // The icon takes 62% of sizePx, which leaves the rest of the 2·sizePx height for the
            // gap and the label.
            Spacer(Modifier.height(2.dp))
            // 2 lines on cells of at least ICON_LOAD, otherwise 1
            BasicText(
                text = label,
                style = typeSet.cell.copy(color = face, fontSize = autofitLabel, textAlign = TextAlign.Center, lineHeight = (autofitLabel.value * 1.1f).sp, lineBreak = LineBreak.Heading, hyphens = Hyphens.None),
                maxLines = if (with(density) { sizePx.toDp() } >= ICON_LOAD) 2 else 1, overflow = TextOverflow.Ellipsis,
            )
        } else Column(
            modifier = Modifier.padding(horizontal = widthDp * 0.14f),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 2 lines without a detail, 1 with one
            BasicText(
                text = label,
                style = typeSet.cell.copy(color = face, fontSize = autofitLabel, textAlign = TextAlign.Center, lineHeight = (autofitLabel.value * 1.15f).sp, lineBreak = LineBreak.Heading, hyphens = Hyphens.None),
                maxLines = if (detail == null) 2 else 1, overflow = TextOverflow.Ellipsis,
            )
            // The detail is 82% of the label size. It clips rather than ellipsizes and has no
            // autofit of its own, so long details are cut at the padding.
            if (detail != null) BasicText(
                text = detail,
                style = typeSet.cell.copy(color = faint, fontSize = (autofitLabel.value * 0.82f).sp, textAlign = TextAlign.Center, lineHeight = (autofitLabel.value * 0.9f).sp),
                maxLines = 1, overflow = TextOverflow.Clip,
            )
        }
    }
}

private const val CLOSE_MS = 160
private const val MAX_ZOOM = 1.8f
private const val MIN_ZOOM = 0.6f
private const val OPEN_MS = 200
private const val PAN_MS = 220
/** sqrt(3), used throughout the hexagon geometry. */
private val SQRT3 = sqrt(3f)
/**
 * Every tile requests its look at this one size, whatever [size] it is drawn at; cells at least
 * this size give the label two lines under an icon.
 */
private val ICON_LOAD = 48.dp
/** The board's easing curve: symmetric, no bounce (ease-in-out). */
private val Smooth = CubicBezierEasing(0.33333334f, 0f, 0.6666667f, 1f)
/** Spacing between neighbouring hex cells. */
private val FIELD_CELL = 46.dp

/** The top-level Hex grid: every app, or just the chosen types. */
@Composable
fun HexHome(c: HomeController, host: HomeHost, reduceMotion: Boolean) {
    // Any setting other than EVERY_APP falls through to the per-type grid.
    if (c.hexShows == HomeSettings.HexShows.EVERY_APP) HexFieldHome(c, host, reduceMotion)
    else HexKindsHome(c, host, reduceMotion)
}

/** The board's pitch and size in pixels, as last measured; the fold's pan reads them. */
private class BoardBox {
    var size = 0f
    var width = 0f
    var height = 0f
}

/**
 * The groups as hex tiles around an "All apps" centre. A tap on a group folds its apps out beside
 * it (another tap, a tap on empty board or Back folds them back); a drag pans the board.
 */
@Composable
private fun HexKindsHome(c: HomeController, host: HomeHost, reduceMotion: Boolean) {
    val scope = rememberCoroutineScope()
    val colony = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    val openGroup = remember { mutableStateOf<String?>(null) }
    val openTip = remember { Animatable(0f) }
    // The group tiles spread out from the centre when the board first shows.
    val openAt = remember { Animatable(if (reduceMotion) 1f else 0f) }
    LaunchedEffect(Unit) { openAt.animateTo(1f, tween(OPEN_MS, easing = Smooth)) }
    val job = remember { mutableStateOf<Job?>(null) }
    val panned = remember { mutableStateOf(Offset.Zero) }
    val box = remember { BoardBox() }
    val groups = c.lines
    // Group i takes the i-th cell out from the centre, ring by ring.
    val cells = remember(groups.size) { Axial.spiral().drop(1).take(groups.size).toList() }
    val frontTaken = remember(cells) { cells.toSet() + Axial.CENTER }
    val foldGroup = groups.firstOrNull { it.first == openGroup.value }
    val fold = foldGroup?.let { foldOf(groups, cells, frontTaken, it.first) }
    val show = rememberUpdatedState<(String?) -> Unit> { name ->
        hexKindsHomeShow(scope, job, colony, reduceMotion, openTip, groups, cells, box, openGroup, panned, frontTaken, name)
    }
    BackHandler(openGroup.value != null) { show.value(null) }
    HomeFrame(c, host, HomeSwipes.Home.HEX) {
        BoxWithConstraints(
            Modifier.fillMaxSize().clipToBounds()
                .pointerInput(Unit) { HexKindsHomeDragPanHandler(scope, colony, openGroup, show)(this) },
        ) {
            hexKindsHomeBox(cells, box, colony, c, scope, reduceMotion, groups, fold, foldGroup, openAt, openGroup,
                openTip, frontTaken, job, panned)
        }
    }
}

/**
 * One app tile on the hex canvas: a hex with the app icon and the app's label, at a fixed
 * [size]. [dashed] asks the tile for a dashed outline.
 */
@Composable
private fun AppHex(
    controller: HomeController,
    tile: Tile,
    line: String,
    size: Float,
    modifier: Modifier,
    strong: Boolean = false,
    named: Boolean = true,
    dashed: Boolean = false,
    clickLabel: String = "open",
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // The look is only loaded when icons or app colours need it.
    val showIcons = controller.icons || controller.colors == HomeSettings.Colors.APPS
    val look: AppIcons.Look? = if (showIcons) rememberLook(controller, tile, ICON_LOAD) else null
    // The look can be loaded for app colours alone; the icon is then dropped, so the tile shows no
    // icon when icons are off.
    val icon: Bitmap? = if (controller.icons) look?.icon else null
    // Recomputed only when the bitmap instance changes, so recomposition doesn't re-wrap the same
    // icon.
    val src: ImageBitmap? = remember(icon) { icon?.asImageBitmap() }
    // The line's hue, passed explicitly to the tile.
    val hue = controller.hueOf(line, look)
    val contentDescription = controller.label(tile)
    // TalkBack actions for this tile, outside picking mode.
    val semantics = modifier.semantics {
        customActions = tileActions(controller, tile, ordered = false)
    }
    HexTile(
        label = contentDescription, sizePx = size,
        modifier = semantics,
        strong = strong, clickLabel = clickLabel,
        icon = src, hue = hue,
        named = named, dashed = dashed,
        onClick = onClick, onLongClick = onLongClick,
    )
}


private fun getOpenName(state: MutableState<String?>): String? { return state.value }

private fun setPanned(state: MutableState<Offset>, offset: Offset) { state.value = offset }

private fun getPanned(state: MutableState<Offset>): Offset { return state.value }

private fun getJob(state: MutableState<Job?>): Job? { return state.value }

/**
 * Null when no line has this name; with duplicate names the first wins.
 */
private fun foldOf(lines: List<Pair<String, List<Tile>>>, cells: List<Axial>, taken: Set<Axial>, name: String): HexFold.Fold? =
    lines.indexOfFirst { (n, _) -> n == name }.takeIf { it >= 0 }
        ?.let { HexFold.unfold(cells[it], lines[it].second.size, taken) }

/**
 * Fire-and-forget: the caller never waits for the pan to finish.
 */
private fun hexKindsHomeGlide(scope: CoroutineScope, reduceMotion: Boolean, pan: Animatable<Offset, AnimationVector2D>, target: Offset) {
    scope.launch {
        // Reduce motion snaps instead of animating.
        if (reduceMotion) pan.snapTo(target) else pan.animateTo(target, tween(220, easing = Smooth))
    }
}

// The single worker behind every open/close/switch: a new tap cancels whatever
// is still animating, closes (restoring the pan) any open word, then opens the
// new one. A null name is a plain close.
private fun hexKindsHomeShow(
    scope: CoroutineScope, job: MutableState<Job?>,
    pan: Animatable<Offset, AnimationVector2D>, reduceMotion: Boolean,
    unfold: Animatable<Float, AnimationVector1D>,
    lines: List<Pair<String, List<Tile>>>, cells: List<Axial>, board: BoardBox,
    open: MutableState<String?>, panned: MutableState<Offset>,
    taken: Set<Axial>,
    name: String?,
) {
    // Only the previous worker is cancelled; glides it launched run in the outer scope, so they
    // keep going.
    getJob(job)?.cancel()

    setKindsJob(
        job,
        scope.launch {
            // close whatever is open first, so the picture can find its way back to centre
            if (getOpenName(open) != null) {
                var back: Job? = null
                if (getPanned(panned) != Offset.Zero) {
                    // The glide runs in its own coroutine, so the fold starts closing while the
                    // pan returns, and panned is cleared at once; the worker waits for the pan to
                    // arrive before going on.
                    val home = pan.value - getPanned(panned)
                    back = scope.launch { if (reduceMotion) pan.snapTo(home) else pan.animateTo(home, tween(220, easing = Smooth)) }
                    setPanned(panned, Offset.Zero)
                }
                if (reduceMotion) unfold.snapTo(0f) else unfold.animateTo(0f, tween(160, easing = LinearEasing))
                setKindsText(open, null)
                back?.join()
            }

            val target = name ?: return@launch
            val index = lines.indexOfFirst { (n, _) -> n == target }

            // A name with no line returns here, so index below is never -1.
            val h = foldOf(lines, cells, taken, target) ?: return@launch

            // Reset before naming the word, so a new word never shows mid-unfold.
            unfold.snapTo(0f); setKindsText(open, target)

            val cell = cells[index]
            val here = HexFold.focus(cell, h, board.size.toDouble(), board.width.toDouble(), board.height.toDouble())

            val (dx, dy) = HexFold.pan(
                here, board.size.toDouble(), pan.value.x.toDouble(), pan.value.y.toDouble(),
                board.width.toDouble(), board.height.toDouble(),
            )

            if (dx != 0.0 || dy != 0.0) {
                // Only the delta is stored, so a later close can subtract exactly this much.
                setPanned(panned, Offset(dx.toFloat(), dy.toFloat()))
                hexKindsHomeGlide(scope, reduceMotion, pan, pan.value + getPanned(panned))
            }
            if (reduceMotion) unfold.snapTo(1f) else unfold.animateTo(1f, tween(200, easing = LinearEasing))
        }
    )
}


// Axial cell -> screen position, for the given pitch and board origin.
private fun hexKindsHomeAt(pitch: Float, origin: Offset, cell: Axial): Offset {
    val (x, y) = Axial.toPixel(cell, pitch.toDouble())
    return Offset(origin.x + x.toFloat(), origin.y + y.toFloat())
}

// Whether the cell's name is readable inside the board's viewport.
private fun hexKindsHomeNamed(pitch: Float, origin: Offset, width: Float, height: Float,
                             cell: Axial): Boolean {
    val at = hexKindsHomeAt(pitch, origin, cell)
    return HexField.nameInView(at.x.toDouble(), at.y.toDouble(), pitch.toDouble(), width.toDouble(), height.toDouble())
}

// Pans the colony just far enough to bring the cell into view.
private fun hexKindsHomeBringIntoView(
    pitch: Float,
    width: Float,
    height: Float,
    colony: Animatable<Offset, AnimationVector2D>,
    origin: Offset,
    scope: CoroutineScope,
    reduceMotion: Boolean,
    cell: Axial,
) {
    val at = hexKindsHomeAt(pitch, origin, cell)
    // For pitch 60, the second extent is about 51.96.
    val (dx, dy) = HexField.intoView(at.x.toDouble(), at.y.toDouble(), SQRT3 * pitch / 2.0, pitch.toDouble(), width.toDouble(), height.toDouble())
    // The target is the current pan plus the offset, so the glide starts from where the colony is
    // now.
    hexKindsHomeGlide(scope, reduceMotion, colony, colony.value + Offset(dx.toFloat(), dy.toFloat()))
}

@Composable
private fun BoxWithConstraintsScope.hexKindsHomeBox(
    cells: List<Axial>,
    box: BoardBox,
    colony: Animatable<Offset, AnimationVector2D>,
    controller: HomeController,
    scope: CoroutineScope,
    reduceMotion: Boolean,
    groups: List<Pair<String, List<Tile>>>,
    fold: HexFold.Fold?,
    foldGroup: Pair<String, List<Tile>>?,
    openAt: Animatable<Float, AnimationVector1D>,
    openGroup: MutableState<String?>,
    openTip: Animatable<Float, AnimationVector1D>,
    frontTaken: Set<Axial>,
    job: MutableState<Job?>,
    panned: MutableState<Offset>,
) {
    val bw = constraints.maxWidth.toFloat()
    val bh = constraints.maxHeight.toFloat()
    val density = LocalDensity.current
    // The fitted pitch, clamped between 40dp and 96dp.
    val pitch = with(density) { fitSize(cells, bw, bh).coerceIn(40.dp.toPx(), 96.dp.toPx()) }
    box.size = pitch
    box.width = bw
    box.height = bh
    // colony.value is read during composition, so the origin follows the pan as it animates.
    val origin = Offset(bw / 2, bh / 2) + colony.value

    // The centre tile: all apps.
    val centreNamed = hexKindsHomeNamed(pitch, origin, bw, bh, Axial.CENTER)
    // A tap on a tile whose name isn't readable pans it into view instead of acting.
    HexTile(
        "All apps", pitch, Modifier.placeAt(Axial.CENTER, pitch, origin, 1f), true,
        clickLabel = if (centreNamed) "open" else "bring into view",
        named = centreNamed,
        onClick = {
            if (centreNamed) controller.screen = Screen.AllApps
            else hexKindsHomeBringIntoView(pitch, bw, bh, colony, origin, scope, reduceMotion, Axial.CENTER)
        },
    )

    // One tile per group.
    groups.forEachIndexed { i, (name, apps) ->
        val count = if (apps.size == 1) "1 app" else "${apps.size} apps"
        // openGroup holds a single name, so at most one group is open; tapping the open one passes
        // null to fold it.
        val open = name == openGroup.value
        // Group i sits at cells[i], so cells must hold at least as many entries as groups.
        val named = hexKindsHomeNamed(pitch, origin, bw, bh, cells[i])
        // Group tiles take openAt's current value where the centre and app tiles pass 1f.
        val groupModifier = Modifier.placeAt(cells[i], pitch, origin, openAt.value)
            .semantics {
                contentDescription = if (open) "$name, $count, open" else "$name, $count"
                // customActions is set only when the group has edit actions.
                controller.editGroupActions(name).takeIf { it.isNotEmpty() }?.let { customActions = it }
            }
        // Only groups the controller knows by name get the edit long-click.
        val edit: (() -> Unit)? = if (controller.groupNamed(name) != null) {
            { controller.editGroup(name) }
        } else null
        HexTile(
            name, pitch, groupModifier,
            detail = apps.size.toString(),
            clickLabel = if (!named) "bring into view" else if (open) "fold its apps back" else "show its apps",
            hue = controller.lineHue(name),
            named = named,
            inverted = open,
            onClick = {
                if (!named) hexKindsHomeBringIntoView(pitch, bw, bh, colony, origin, scope, reduceMotion, cells[i])
                else hexKindsHomeShow(scope, job, colony, reduceMotion, openTip, groups, cells, box,
                    openGroup, panned, frontTaken, if (open) null else name)
            },
            onLongClick = edit,
            longClickLabel = "edit group",
        )
    }

    // The open group's apps, folded out from their parent cells.
    if (foldGroup != null && fold != null) {
        val (groupName, apps) = foldGroup
        apps.forEachIndexed { i, tile ->
            val cell = fold.cells.getOrNull(i) ?: return@forEachIndexed
            // depth and from are indexed alongside cells, so they must be at least as long as
            // cells.
            val depth = fold.depth[i]
            val named = hexKindsHomeNamed(pitch, origin, bw, bh, cell)
            // Pitch 1.0 is enough here, since only the direction from parent to cell matters and
            // scaling both points leaves the angle unchanged.
            val (fromX, fromY) = Axial.toPixel(fold.from[i], 1.0)
            val (toX, toY) = Axial.toPixel(cell, 1.0)
            val angle = Math.toDegrees(atan2(toY - fromY, toX - fromX)).toFloat()
            val appModifier = Modifier.placeAt(cell, pitch, origin, 1f)
                .foldOut(angle) { HexFold.opened(openTip.value.toDouble(), depth, fold.deepest).toFloat() }
            AppHex(
                controller, tile, groupName, pitch, appModifier,
                named = named,
                dashed = true,
                clickLabel = if (named) "open" else "bring into view",
                onClick = {
                    if (named) controller.open(tile)
                    else hexKindsHomeBringIntoView(pitch, bw, bh, colony, origin, scope, reduceMotion, cell)
                },
                onLongClick = { controller.sheet = Sheet.ForTile(tile) },
            )
        }
    }
}


/**
 * A fold-out effect: scales the content along the direction given by [angleDegrees],
 * about a pivot on the content's edge in that direction, so it appears to unfold
 * from that edge. [open] is read at draw time: at 1 or above the content is drawn
 * normally, at 0.001 or below nothing is drawn.
 */
private fun Modifier.foldOut(angleDegrees: Float, open: () -> Float): Modifier =
    this.drawWithContent {
        val t = open()
        if (t >= 1f) {
            drawContent()
        } else if (t > 0.001f) {
            val r = Math.toRadians(angleDegrees.toDouble())
            val halfW = size.width / 2f
            val halfH = size.height / 2f
            val baseX = halfW - (kotlin.math.cos(r) * halfW).toFloat()
            val baseY = halfH - (kotlin.math.sin(r) * halfW).toFloat()
            val pivot = Offset(baseX, baseY)
            val canvas = drawContext.canvas
            val originalSize = drawContext.size
            canvas.save()
            try {
                val transform = drawContext.transform
                transform.rotate(angleDegrees, pivot)
                transform.scale(t, 1f, pivot)
                // Rotating, scaling x, then rotating back scales only along the angle's direction.
                // With angle 0 and width 200, the pivot sits at x 0, the left edge.
                transform.rotate(-angleDegrees, pivot)
                drawContent()
            } finally {
                // Restored in finally so a throwing drawContent cannot leave later drawing scaled
                // or rotated.
                canvas.restore()
                drawContext.size = originalSize
            }
        }
    }

/** A dashed pointy-top hexagon outline that fills the draw area's width. */
private fun DrawScope.dashedHexagon(color: Color, width: Float) {
    // Half the hexagon's width (flat-side distance) and its corner radius.
    val halfWidth = size.width / 2f - width / 2f
    // A pointy-top hexagon's half-width is radius * sqrt(3) / 2. With width 100 and stroke 4,
    // halfWidth is 48 and radius is about 55.4.
    val radius = halfWidth * 2f / SQRT3
    val cx = size.width / 2f
    val cy = size.height / 2f
    val path = Path().apply {
        moveTo(cx, cy - radius)
        lineTo(cx + halfWidth, cy - radius / 2f)
        lineTo(cx + halfWidth, cy + radius / 2f)
        lineTo(cx, cy + radius)
        lineTo(cx - halfWidth, cy + radius / 2f)
        lineTo(cx - halfWidth, cy - radius / 2f)
        close()
    }
    // Dashes are 4dp long with 3dp gaps.
    val dash = 4.dp.toPx()
    drawPath(
        path = path,
        color = color,
        style = Stroke(
            width = width,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, dash * 0.75f), phase = 0f),
        ),
    )
}

/** The cell size (px) that fits the given cells in the viewport, with a margin. */
private fun fitSize(cells: List<Axial>, viewportW: Float, viewportH: Float): Float {
    // At unit size a cell reaches sqrt(3)/2 sideways and 1 vertically from its centre. Starting
    // here means an empty list still fits one centred cell.
    var maxX = SQRT3 / 2f
    var maxY = 1f
    for (cell in cells) {
        val (px, py) = Axial.toPixel(cell, 1.0)
        maxX = max(maxX, abs(px.toFloat()) + SQRT3 / 2f)
        maxY = max(maxY, abs(py.toFloat()) + 1f)
    }
    // Example: a 1000x800 viewport with one cell gives min(577, 400) * 0.94 = 376. The 0.94 leaves
    // a 6% margin.
    return min((viewportW / 2f) / maxX, (viewportH / 2f) / maxY) * 0.94f
}

/**
 * Places a hex cell of size [unit] at its grid position around [gridOrigin], with the
 * position spread out by [scale]. The layer alpha is the smaller of [alpha] and
 * [scale], clamped to 0..1.
 */
private fun Modifier.placeAt(
    cell: Axial,
    unit: Float,
    gridOrigin: Offset,
    scale: Float,
    alpha: Float = scale,
): Modifier = this
    .offset {
        val (px, py) = Axial.toPixel(cell, unit.toDouble())
        // The half-size is subtracted unscaled, so the offset is the cell's top-left corner and
        // only the centre spacing spreads with scale.
        val x = (gridOrigin.x + px.toFloat() * scale - SQRT3 * unit / 2f).roundToInt()
        val y = (gridOrigin.y + py.toFloat() * scale - unit).roundToInt()
        IntOffset(x, y)
    }
    .graphicsLayer { this.alpha = min(alpha, scale).coerceIn(0f, 1f) }

// --- Gestures ----------------------------------------------------------------------

/**
 * Single-pointer pan. Movement only pans once the total drag passes the touch slop;
 * a quick release without a drag, on a gesture that nothing else consumed, calls
 * [onTapEmpty].
 */
internal suspend fun PointerInputScope.detectDragPan(
    onPan: (Offset) -> Unit,
    onTapEmpty: () -> Unit = {},
) {
    val touchSlop = viewConfiguration.touchSlop
    val longPressTimeoutMillis = viewConfiguration.longPressTimeoutMillis
    awaitEachGesture {
        // requireUnconsumed = false: the down counts even if it was already consumed.
        val down = awaitFirstDown(requireUnconsumed = false)
        // A down already consumed elsewhere never leads to a tap.
        var downWasConsumed = down.isConsumed
        var totalDrag = Offset.Zero
        var dragging = false
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull() ?: break
            if (!change.pressed) {
                // A still, quick tap that no other gesture claimed.
                val isLongPress = change.uptimeMillis - down.uptimeMillis >= longPressTimeoutMillis
                if (!dragging && !downWasConsumed && !change.isConsumed && !isLongPress) {
                    onTapEmpty()
                }
                break
            }
            // Anything consumed before the drag starts also cancels the tap.
            if (change.isConsumed && !dragging) downWasConsumed = true
            val pan = change.positionChange()
            if (!dragging) {
                // Movement before the slop is crossed is only counted and is never passed to
                // onPan.
                totalDrag += pan
                if (totalDrag.getDistance() > touchSlop) dragging = true
            }
            if (dragging) {
                onPan(pan)
                // Consumed so other handlers ignore the pan.
                change.consume()
            }
        }
    }
}


/**
 * Home that lays the tiles of every line out on a pannable hex field, with a
 * "Center" quiet action that glides the camera back to the origin.
 */
@Composable
fun HexFieldHome(c: HomeController, host: HomeHost, reduceMotion: Boolean) {
    val palette = LocalPalette.current
    val cellPx = with(LocalDensity.current) { FIELD_CELL.toPx() }
    val zoom = remember { mutableFloatStateOf(c.fieldZoom) }

    val camera = remember {
        Animatable(
            Offset(c.fieldPanX, c.fieldPanY),
            Offset.VectorConverter
        )
    }
    // Hand the camera back to the controller so it survives leaving the home.
    DisposableEffect(Unit) { PanPersist(c, camera, zoom) }
    val scope = rememberCoroutineScope()
    val glide = remember { mutableStateOf<Job?>(null) }
    val touch = LocalTouch.current

    var centered by remember { mutableIntStateOf(c.recenter) }
    LaunchedEffect(c.recenter) {
        // Both counters start at the controller's value, so the first composition never moves the
        // camera. Only a later bump does.
        if (c.recenter != centered) {
            centered = c.recenter
            camera.snapTo(Offset.Zero)
        }
    }
    var homed by remember { mutableIntStateOf(c.homeResets) }
    LaunchedEffect(c.homeResets) {
        if (c.homeResets != homed) {
            homed = c.homeResets
            // Cancel the glide first, or it would keep moving the camera after the snap to the
            // origin.
            glide.value?.cancel()
            zoom.floatValue = 1f
            camera.snapTo(Offset.Zero)
        }
    }

    val lines = c.lines
    val plane = c.layout.plane
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    // Viewport aspect (height / width), rounded to one decimal so small size changes don't relayout.
    val aspect = if (viewport.width > 0) {
        (viewport.height.toDouble() / viewport.width * 10).roundToInt() / 10.0
    } else {
        // Until the first measure the viewport is zero, so a square is assumed.
        1.0
    }
    // Rounding keeps relayout rare. For example, 1080×2340 gives 2.2.
    val field = remember(lines, plane, aspect) {
        // Seed the layout with the saved cells of the tiles that are still shown.
        val seeds = HashMap<String, Axial>()
        for ((_, tiles) in lines) {
            for (tile in tiles) {
                // Only tiles that still have a saved cell are seeded. The rest are placed by the
                // layout.
                plane[tile.key]?.let { seeds[tile.key] = it }
            }
        }
        HexField.lay(seeds, lines.map { (name, tiles) -> name to tiles.map { it.key } }, aspect)
    }
    // Every tile by key, with the name of its line.
    val byKey = remember(lines) {
        // If a key repeats across lines, the last tile wins.
        lines.flatMap { (name, tiles) -> tiles.map { it.key to (it to name) } }.toMap()
    }
    // Lets the long-lived tap handler see the latest layout without restarting its gesture
    // detection.
    val fieldState = rememberUpdatedState(field)
    val movingTile = c.moving?.let { byKey[it]?.first }
    val panning = remember { mutableStateOf(false) }
    val outlines = LocalOutlines.current
    // The grid also shows on an empty field, so the canvas is never blank.
    val showGrid = outlines || movingTile != null || panning.value || field.cells.isEmpty()
    val gridAlpha = animateFloatAsState(
        if (showGrid) 1f else 0f,
        tween(if (reduceMotion) 0 else 180), label = "grid"
    )

    HomeFrame(controller = c,
        host = host,
        selected = HomeSwipes.Home.HEX_EVERY_APP,
        topbar = {
            QuietAction("Center", onClick = { homeGoTo(scope, glide, !reduceMotion, camera, Offset.Zero) })
        },
        scrollable = false,
        columns = 2,
        edgeToEdge = true,
        content = {
            // One finger pans, two pinch, a fling glides on; a tap drops the tile being moved and a
            // hold on an empty place opens placement there.
            BoxWithConstraints(modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged { viewport = it }
                    .clipToBounds()
                    .pointerInput(reduceMotion, FieldGestureHandler(scope, touch, reduceMotion, panning, glide, zoom, camera))
                    .pointerInput(byKey, FieldTapHandler(camera, cellPx, c, zoom, fieldState, byKey))
            ) {
                HexFieldContent(cellPx, camera, field, palette, gridAlpha, c, byKey, scope, !reduceMotion, zoom, glide)
            }
        },
    )
}

// Content of the hex field's home screen: draws the hairline grid over empty cells,
// places the kinds and apps that fall inside the visible area, and builds their callbacks.
@Composable
private fun BoxWithConstraintsScope.HexFieldContent(
    size: Float,
    pan: Animatable<Offset, AnimationVector2D>,
    field: HexField.Field,
    palette: Palette,
    alpha: State<Float>,
    controller: HomeController,
    tiles: Map<String, Pair<Tile, String>>,
    scope: CoroutineScope,
    animate: Boolean,
    scale: MutableFloatState,
    job: MutableState<Job?>,
) {
    val width = constraints.maxWidth.toFloat()
    val height = constraints.maxHeight.toFloat()
    val scaled = size * readFieldFloat(scale)
    // Screen point where the centre cell is drawn.
    val origin = Offset(width / 2f, height / 2f) + pan.value
    // The grid is not drawn at all while it is fully transparent.
    if (readFieldFloat(alpha) > 0f) Canvas(Modifier.fillMaxSize()) {
        drawHairlines(width, height, scaled, pan, field, palette, origin, alpha, this)
    }
    for (kind in field.kinds) inView(scaled, origin, width, height, kind.cell)?.let {
        val count = if (kind.count == 1) "1 app" else "${kind.count} apps"
        HexTile(
            kind.name,
            scaled,
            cellOffset(Modifier, scaled, it).semantics { contentDescription = "${kind.name}, $count" },
            false,
            kind.count.toString(),
            "bring its apps into view",
            hue = controller.lineHue(kind.name),
            named = isNamedInView(scaled, width, height, it),
            sign = true,
            onClick = { bringKindIntoView(controller, kind, tiles, field, size, scale, scope, job, animate, pan) },
        )
    }
    for ((key, axial) in field.cells) {
        // Cells whose key has no tile are not shown.
        val (tile, label) = tiles[key] ?: continue
        inView(scaled, origin, width, height, axial)?.let {
            val named = isNamedInView(scaled, width, height, it)
            AppHex(
                controller,
                tile,
                label,
                scaled,
                cellOffset(Modifier, scaled, it),
                controller.moving == key,
                named = named,
                clickLabel = if (named) "open" else "bring into view",
                onClick = { onHexCellTap(controller, axial, named, tile, tiles, scaled, pan, width, height, scope, job, animate) },
                onLongClick = { showTileSheet(controller, tile) },
            )
        }
    }
}

// Moves the camera to [target]: a gentle spring, or a jump when not animating. The previous glide
// is cancelled first so the two do not fight.
private fun homeGoTo(
    scope: CoroutineScope,
    glide: MutableState<Job?>,
    animate: Boolean,
    camera: Animatable<Offset, AnimationVector2D>,
    target: Offset,
) {
    glide.value?.cancel()
    glide.value = scope.launch {
        if (!animate) {
            camera.snapTo(target)
        } else {
            camera.animateTo(target, spring(Spring.DampingRatioNoBouncy, Spring.StiffnessLow))
        }
    }
}

private fun inView(scaled: Float, origin: Offset, width: Float, height: Float, axial: Axial): Offset? {
    val (x, y) = Axial.toPixel(axial, scaled.toDouble())
    val point = origin + Offset(x.toFloat(), y.toFloat())
    // Two cell sizes of margin keep cells whose centre is just off-screen but whose body still
    // shows; null means skip the cell entirely.
    return point.takeIf { it.x > -scaled * 2 && it.x < width + scaled * 2 && it.y > -scaled * 2 && it.y < height + scaled * 2 }
}

private fun cellOffset(modifier: Modifier, scaled: Float, point: Offset): Modifier = modifier.offset {
    // The point is the hex centre, so shift by half the box width (√3·scaled/2) and half its
    // height (scaled). At scaled 40 that is about 35 px left and 40 px up.
    IntOffset((point.x - SQRT3 * scaled / 2f).roundToInt(), (point.y - scaled).roundToInt())
}

private fun isNamedInView(scaled: Float, width: Float, height: Float, point: Offset): Boolean =
    HexField.nameInView(point.x.toDouble(), point.y.toDouble(), scaled.toDouble(), width.toDouble(), height.toDouble())

private fun bringIntoView(
    size: Float,
    pan: Animatable<Offset, AnimationVector2D>,
    width: Float,
    height: Float,
    scope: kotlinx.coroutines.CoroutineScope,
    job: MutableState<kotlinx.coroutines.Job?>,
    animate: Boolean,
    axial: Axial,
) {
    val (px, py) = Axial.toPixel(axial, size.toDouble())
    val current = pan.value
    // Passes the cell centre on screen with its half-width and half-height; the result is the pan
    // change needed.
    val (dx, dy) = HexField.intoView(
        width / 2.0 + current.x + px,
        height / 2.0 + current.y + py,
        SQRT3 * size / 2.0,
        size.toDouble(),
        width.toDouble(),
        height.toDouble(),
    )
    homeGoTo(
        scope,
        job,
        animate,
        pan,
        current + Offset(dx.toFloat(), dy.toFloat()),
    )
}

private fun drawHairlines(
    width: Float,
    height: Float,
    scaled: Float,
    pan: Animatable<Offset, AnimationVector2D>,
    field: HexField.Field,
    palette: Palette,
    origin: Offset,
    alpha: State<Float>,
    drawScope: DrawScope,
) = with(drawScope) {
    // Rows of pointy hexes sit 1.5·scaled apart, so this many steps span the longer screen side,
    // plus 2 for margin. At 1080 px and scaled 40 it gives 18 + 2 = 20.
    val radius = ceil(max(width, height) / (1.5f * scaled)).toInt() + 2
    // The origin is the screen centre plus the pan, so the negated pan finds the cell under the
    // screen centre.
    val center = Axial.fromPixel(-pan.value.x.toDouble(), -pan.value.y.toDouble(), scaled.toDouble())
    val path = Path()
    for (dq in -radius..radius) for (dr in -radius..radius) {
        val cell = Axial(center.q + dq, center.r + dr)
        if (field.isEmpty(cell)) inView(scaled, origin, width, height, cell)?.let { o ->
            path.reset()
            // 0.86 shrinks the outline so neighbouring hairlines do not touch; hh is centre-to-tip
            // and hv the height of the side vertices.
            val hw = SQRT3 * scaled / 2f * 0.86f
            val hh = 0.86f * scaled
            val hv = hh / 2f
            path.moveTo(o.x, o.y - hh); path.lineTo(o.x + hw, o.y - hv); path.lineTo(o.x + hw, o.y + hv)
            path.lineTo(o.x, o.y + hh); path.lineTo(o.x - hw, o.y + hv); path.lineTo(o.x - hw, o.y - hv); path.close()
            // The centre cell's outline is drawn stronger than the others.
            drawPath(path, palette.hairline.copy(alpha = readFieldFloat(alpha) * if (cell == Axial.CENTER) 0.9f else 0.35f), style = Stroke(1f))
        }
    }
}

private fun bringKindIntoView(
    controller: HomeController,
    kind: HexField.Kind,
    tiles: Map<String, Pair<Tile, String>>,
    field: HexField.Field,
    size: Float,
    scale: MutableFloatState,
    scope: kotlinx.coroutines.CoroutineScope,
    job: MutableState<kotlinx.coroutines.Job?>,
    animate: Boolean,
    pan: Animatable<Offset, AnimationVector2D>,
) {
    val moving = controller.moving?.let { tiles[it]?.first }
    // While a tile is being moved, tapping a kind drops it there instead of panning.
    if (moving != null) putTile(controller, moving, kind.cell)
    else {
        // Keys with no placed cell are dropped; the kind's own cell is always added, so the
        // divisor below is never zero.
        val cells = kind.keys.mapNotNull { key -> field.cells[key] } + kind.cell
        var sx = 0.0
        var sy = 0.0
        cells.forEach { axial -> Axial.toPixel(axial, (readFieldFloat(scale) * size).toDouble()).let { sx += it.first; sy += it.second } }
        // Panning to the negated centroid puts the kind and its apps around the screen centre at
        // the current scale.
        homeGoTo(scope, job, animate, pan, Offset((-sx / cells.size).toFloat(), (-sy / cells.size).toFloat()))
    }
}

/** Map a tap on a cell to an action: move the armed tile here, open the
 *  tapped tile, or bring the cell into view. */
private fun onHexCellTap(
    controller: HomeController,
    cell: Axial,
    named: Boolean,
    tile: Tile,
    placed: Map<String, Pair<Tile, *>>,
    size: Float,
    camera: Animatable<Offset, AnimationVector2D>,
    width: Float,
    height: Float,
    scope: CoroutineScope,
    cameraJob: MutableState<Job?>,
    animate: Boolean,
) {
    // An armed tile wins over every other action, so any tap while moving places it. An id missing
    // from placed counts as not moving and falls through.
    val movingTile = controller.moving?.let { placed[it]?.first }
    if (movingTile != null) {
        putTile(controller, movingTile, cell)
    } else if (named) {
        // A tile whose name is in view opens on a single tap.
        controller.open(tile)
    } else {
        // Otherwise a tap never opens the tile; it only pans the camera so the cell comes into
        // view.
        bringIntoView(size, camera, width, height, scope, cameraJob, animate, cell)
    }
}

// A tile already in the layout just moves; anything else gets pinned at the spot.
private fun putTile(controller: HomeController, t: Tile, target: Axial) {
    // Return here so a tile already in the layout is never pinned as well.
    if (controller.layout.contains(t.key)) { controller.place(t.key, target); return }
    controller.pin(t.target, target)
    controller.moving = null
    controller.say(controller.label(t) + " is pinned here, so the List has it too.")
}

/** Open the tile-actions sheet for [tile]. */
private fun showTileSheet(controller: HomeController, tile: Tile) {
    controller.sheet = Sheet.ForTile(tile)
}

/** The hex cell under a pixel position, taken relative to the canvas center
 *  and shifted by the camera offset. */
private fun cellAt(at: Offset, width: Int, height: Int, camera: Offset, size: Float): Axial =
    Axial.fromPixel((at.x - width / 2f - camera.x).toDouble(), (at.y - height / 2f - camera.y).toDouble(), size.toDouble())

// ── Extracted lambdas (keep the composed trees below readable) ─────────────
private fun setKindsText(state: MutableState<String?>, v: String?) { state.value = v }
/**
 * These setters and readers stand in for inline lambdas; each only writes or reads the given
 * state.
 */
private fun setKindsJob(state: MutableState<Job?>, v: Job?) { state.value = v }
private fun readKindsCallback(state: State<(String) -> Unit>): (String) -> Unit = state.value
private fun setFieldFloat(state: MutableFloatState, v: Float) { state.floatValue = v }
private fun setFieldJob(state: MutableState<Job?>, v: Job?) { state.value = v }
private fun setFieldIntOne(state: MutableIntState, v: Int) { state.intValue = v }
private fun setFieldIntTwo(state: MutableIntState, v: Int) { state.intValue = v }
private fun readFieldValue(state: State<HexField.Field>): HexField.Field = state.value
private fun readFieldFloat(state: State<Float>): Float = state.value

/**
 * Pointer handler for [HexKindsHome]: drags pan the grid through [pan], and the other
 * [detectDragPan] callback hides the open entry, if there is one.
 */
internal class HexKindsHomeDragPanHandler(
    private val scope: CoroutineScope,
    private val pan: Animatable<Offset, AnimationVector2D>,
    private val open: MutableState<String?>,
    private val latestShow: State<(String?) -> Unit>,
) {
    suspend operator fun invoke(ps: PointerInputScope) {
        ps.detectDragPan(
            { base -> scope.launch { HexKindsHomePanSnap(pan, base) } },
            {
                // Calls it only while an entry is open; otherwise nothing happens.
                if (open.value != null) {
                    // Reads latestShow at call time, so the newest callback runs rather than one
                    // captured when pointer input began.
                    latestShow.value.invoke(null)
                } else kotlin.Unit
            },
        )
    }
}

// Shifts the pan by the given offset at once.
private suspend fun HexKindsHomePanSnap(pan: Animatable<Offset, AnimationVector2D>, offset: Offset) =
    pan.snapTo(pan.value + offset)

// Saves the field's zoom and pan on the controller when disposed.
private class PanPersist(private val controller: HomeController, private val camera: Animatable<Offset, AnimationVector2D>, private val zoom: MutableFloatState) : DisposableEffectResult {
        override fun dispose() {
            // Values are read at the moment of disposal, so a glide still running is saved
            // wherever it has reached.
            controller.fieldZoom = zoom.floatValue
            controller.fieldPanX = camera.value.x
            controller.fieldPanY = camera.value.y
        }
    }

// One-finger pan, pinch, and inertial glide.
private class FieldGestureHandler(private val scope: CoroutineScope,
                                      private val touch: TouchState,
                                      private val reduceMotion: Boolean, private val touching: MutableState<Boolean>, private val glide: MutableState<Job?>, private val zoom: MutableFloatState, private val camera: Animatable<Offset, AnimationVector2D>) : PointerInputEventHandler {
        /**
         * A gesture begins on a touch even if another handler already consumed the down. It stays
         * a tap, leaving events unconsumed, until travel passes touch slop or a pinch is seen.
         */
        override suspend fun PointerInputScope.invoke() {
            val slop = viewConfiguration.touchSlop
            awaitEachGesture {
                awaitFirstDown(requireUnconsumed = false)
                touching.value = true
                // A fresh touch kills any previous glide.
                glide.value?.cancel()
                val vt = VelocityTracker()
                var travelled = 0f
                var moved = false
                while (true) {
                    val event = awaitPointerEvent()
                    val live = event.changes.any { it.pressed }
                    if (!live) break
                    val pan = event.calculatePan()
                    val zoomBy = event.calculateZoom()
                    if (!moved) {
                        travelled += pan.getDistance()
                        // Once set, "moved" stays set for the rest of the gesture, so travel is
                        // summed only before that point.
                        if (travelled > slop || zoomBy != 1f) moved = true
                    }
                    if (moved) {
                        // Zoom is held to 0.6–1.8. The ratio comes from the clamped value, so at a
                        // limit it is 1 and the camera stops scaling.
                        val newZoom = (zoom.floatValue * zoomBy).coerceIn(0.6f, 1.8f)
                        val ratio = newZoom / zoom.floatValue
                        zoom.floatValue = newZoom
                        // Scaling the camera offset by the same ratio keeps the content under the
                        // camera origin in place. For example, zoom 1.0 × pinch 2.5 clamps to 1.8,
                        // so camera (100, 50) becomes (180, 90) before the pan is added.
                        scope.launch { camera.snapTo(camera.value * ratio + pan) }
                        event.changes.forEach { it.consume() }
                        touch.quiet.moved(event.changes.first().uptimeMillis)
                    }
                    // Positions are sampled from the first down onward, including before slop, so
                    // the release velocity reflects the whole drag.
                    event.changes.firstOrNull()?.let {
                        vt.addPosition(it.uptimeMillis, it.position)
                    }
                }
                touching.value = false
                // A glide follows only a real drag, never a tap, and is skipped under reduced
                // motion. Its job is kept so the next touch can cancel it.
                if (moved && !reduceMotion) {
                    val v = vt.calculateVelocity()
                    glide.value = scope.launch {
                        camera.animateDecay(
                            Offset(v.x, v.y), exponentialDecay(),
                            // Each glide frame counts as movement for the quiet tracker.
                            block = { touch.quiet.moved(SystemClock.uptimeMillis()) })
                    }
                }
            }
        }
    }

// Tap drops the tile being moved onto the tapped cell; a long press
    // on an empty cell opens placement for that cell.
private class FieldTapHandler(private val camera: Animatable<Offset, AnimationVector2D>, private val base: Float, private val controller: HomeController, private val zoom: MutableFloatState, private val current: State<HexField.Field>, private val byKey: Map<String, Pair<Tile, String>>) : PointerInputEventHandler {
        override suspend fun PointerInputScope.invoke() {
            detectTapGestures(
                onLongPress = { off ->
                    val ax = cellAt(off, size.width, size.height,
                        camera.value, base * zoom.floatValue)
                    if (current.value.isEmpty(ax)) controller.screen = Screen.PlaceOnCell(ax)
                },
                onTap = { off ->
                    controller.moving?.let { key ->
                        byKey[key]?.first?.let { tile ->
                            putTile(controller, tile, cellAt(off, size.width,
                                size.height, camera.value, base * zoom.floatValue))
                        }
                    }
                })
        }
    }
