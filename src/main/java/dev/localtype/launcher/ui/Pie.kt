/*
 * Draws and runs the launcher's pie home, and the screens that edit what the pie holds. PieHome
 * reads the shown targets from HomeController, resolves them to tiles and labels, and hands them
 * to PieBoard. PieBoard measures a Ring with measureRing, paints it with drawPie on a Canvas and
 * lays invisible PieTargets over each slice, while a pointer handler drives a shared PieTouch held
 * in touchHolder. A generation counter, bumped by dismiss, restarts that handler and rebuilds the
 * targets whenever the pie closes. Every edit goes through changePie, which applies a PieChange
 * through persistence, offers an undo and speaks the result; the sheets, editor rows and slice
 * picker reach it through clearPieSlice, movePieSlice and putOnPieAndSay.
 */
package dev.localtype.launcher.ui

import android.graphics.Rect
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.AppSearch
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.Pie
import dev.localtype.launcher.core.PieChange
import dev.localtype.launcher.core.PieContents
import dev.localtype.launcher.core.PieSlices
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.TileTarget
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Upper bound, in degrees, on the gap drawPie trims from each category rim arc.
 */
private val RIM_GAP_DEGREES = 8f
private val RIM = 3.dp
/**
 * Length in milliseconds of the appear animation started by openPieTouch.
 */
private val OPEN_MS = 120
private val EASE_MS = 120
private val EASE = 0.92f
private val GROW = 1.12f
/**
 * Icon side and the gap below it; measureRing adds both to the block height only when icons are
 * drawn.
 */
private val ICON = 24.dp
private val ICON_GAP = 2.dp
/**
 * Padding added above and below the one-line muted band that measureRing reserves.
 */
private val BAND_PAD = 6.dp
/**
 * Label for a slice with no tile; it is measured like any name, so an empty slice still takes room
 * on the ring.
 */
private val EMPTY = "Empty"

// How many times the pie was closed; a gesture that sees it change was cancelled.
internal fun cancelCount(state: MutableIntState): Int = state.intValue

/** The Paths home: the pie of tiles, to tap by name or to press and slide toward. */
@Composable
fun PieHome(controller: HomeController, host: HomeHost, reduceMotion: Boolean) {
    // All pie state is created here and passed down: appear drives the fade and outward move of
    // the whole pie, generation counts closings, touchHolder holds the live gesture and is null at
    // rest, and open enables the back handler.
    val palette = LocalPalette.current
    val density = LocalDensity.current
    val feedback = LocalHapticFeedback.current
    val touchState = LocalTouch.current
    val measurer = rememberTextMeasurer()
    val scope = rememberCoroutineScope()
    val appear = remember { Animatable(1f) }
    val generation = remember { mutableIntStateOf(0) }
    val touchHolder = remember { mutableStateOf<PieTouch?>(null) }
    val open = remember { mutableStateOf(false) }
    // Targets, tiles and labels are rebuilt on each recomposition and stay index-aligned: index k
    // of each list is slice k, and a null tile is labelled Empty.
    val targets = controller.pieTargets()
    val tiles = targets.map { controller.pieTile(it) }
    val labels = tiles.map { it?.let(controller::label) ?: EMPTY }
    // One grow animatable per slice, keyed on the slice count so a new count gives a fresh list
    // with every value starting at 1.
    val grow = remember(targets.size) { List(targets.size) { Animatable(1f) } }
    val chosen = touchHolder.value?.chosen ?: -1
    for (k in grow.indices) {
        // Each slice's effect restarts whenever the chosen index changes or the list is replaced;
        // chosen is -1 while no touch is held.
        LaunchedEffect(chosen, grow) { animatePieGrow(chosen, reduceMotion, k, grow, touchHolder) }
    }
    // Back closes the pie only while open is set, and goes through dismiss so the touch and the
    // generation change together.
    BackHandler(enabled = open.value) { dismiss(generation, touchHolder, open) }
    HomeFrame(controller, host, swipes = HomeSwipes.of(HomeSettings.Variant.PATHS), scroll = false) {
        // The board is composed only once the controller has loaded; before that the frame holds
        // no pie.
        if (controller.loaded) BoxWithConstraints(Modifier.fillMaxSize()) {
            // This home passes withIcons false and empty icon and rim lists, so measureRing
            // reserves no icon height and drawPie draws neither icons nor rims; maxUnits is the
            // number of targets.
            PieBoard(
                labels, Type.row, Type.readout, false, targets.size, density, controller, tiles, targets,
                touchState, feedback, scope, reduceMotion, appear, measurer, generation, touchHolder, open,
                emptyList(), grow, palette, emptyList(),
            )
        }
    }
}

// Closes the pie: bumps the generation so the targets are rebuilt, drops the touch and clears the open flag.
internal fun dismiss(
    generation: MutableIntState,
    touchHolder: MutableState<PieTouch?>,
    open: MutableState<Boolean>,
) {
    // The counter changes first; PieBoard keys its pointer handler and its tap targets on it, so
    // the next composition restarts both, and a gesture holding the old count can tell it was
    // cancelled.
    generation.intValue = cancelCount(generation) + 1
    touchHolder.value = null
    open.value = false
}

@Composable
private fun BoxWithConstraintsScope.PieBoard(
    labels: List<String>,
    topStyle: TextStyle,
    midStyle: TextStyle,
    withIcons: Boolean,
    maxUnits: Int,
    density: Density,
    controller: HomeController,
    tiles: List<Tile?>,
    targetsKey: List<*>,
    touchState: TouchState,
    feedback: HapticFeedback,
    scope: CoroutineScope,
    reduceMotion: Boolean,
    appear: Animatable<Float, AnimationVector1D>,
    measurer: TextMeasurer,
    generation: MutableIntState,
    touchHolder: MutableState<PieTouch?>,
    open: MutableState<Boolean>,
    icons: List<ImageBitmap?>,
    grow: List<Animatable<Float, AnimationVector1D>>,
    palette: Palette,
    rim: List<Color?>,
) {
    // Pixel bounds from the constraints; they are what measureRing receives as its width and
    // height arguments.
    val availW = constraints.maxWidth.toDouble()
    val availH = constraints.maxHeight.toDouble()
    // Measuring text is costly, so the ring is remembered and rebuilt only when a label, style,
    // size, count or density changes.
    val ring = remember(labels, topStyle, midStyle, withIcons, availW, availH, maxUnits, density) {
        measureRing(measurer, density, labels, topStyle, midStyle, withIcons, availW, availH, maxUnits)
    }
    // The lambdas given to the touch handler and to openSlice read this holder when they run, so
    // they get the latest ring rather than the one current when they were built.
    val ringState = rememberUpdatedState(ring)
    // a new ring closes any pie that is open
    LaunchedEffect(ring) {
        dismissPie(generation, touchHolder, open)
    }
    // resting pie, centered in the lower part of the screen
    val rest = remember(ring) {
        // Resting center: Pie.center is asked for a point at half the width and 60% down the
        // height, for a 1080 by 2000 px box (540, 1200), and may move it to fit the radius,
        // widths, block and room.
        val (cx, cy) = Pie.center(
            availW / 2,
            availH * 0.6,
            maxUnits,
            ring.fit.radius,
            ring.widths,
            ring.block,
            ring.room,
        )
        // The rest touch has its finger on the center and tap set, so the tap targets below stay
        // visible while no gesture is held.
        PieTouch(cx.toFloat(), cy.toFloat(), cx.toFloat(), cy.toFloat()).apply { tap = true }
    }
    // position of this box in the root, kept up to date on layout
    val origin = remember { FloatArray(2) }
    // This full-size box carries the accessibility actions and the gesture handler; the canvas and
    // targets composed after it in this scope draw on top of it.
    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned {
                // Written on every layout pass without causing recomposition; openSlice reads it
                // at tap time to turn slice points into root coordinates for the launch rect.
                val at = it.positionInRoot()
                origin[0] = at.x
                origin[1] = at.y
            }
            .semantics {
                // Each tile on the pie opens from an accessibility action as well.
                customActions = tiles.filterNotNull().map { t ->
                    CustomAccessibilityAction(controller.label(t)) { controller.open(t) }
                }
            }
            .pointerInput(
                cancelCount(generation), maxUnits, ring, targetsKey, controller.sheet,
                block = PieHomeTouchHandler(
                    touchState, controller, touchHolder, generation, open, feedback, scope,
                    { ringState.value }, reduceMotion, appear, tiles, density, origin,
                ),
            )
    )
    // With no live gesture the resting touch is used, so the pie is drawn either at rest or where
    // the gesture put it.
    val touch = touchHolder.value ?: rest
    // Marks slices that have no tile, which drawPie mutes.
    val empty = tiles.map { it == null }
    Canvas(Modifier.fillMaxSize()) {
        drawPie(touch, ring, icons, grow, appear.value, palette, empty, rim)
    }
    // A chosen slice shows its name, or a prompt when the slice is empty, centred in a band as
    // tall as the room's top edge, converted from pixels to dp.
    if (touch.chosen >= 0) {
        val text = if (tiles.getOrNull(touch.chosen) == null) {
            "Empty: choose what it opens"
        } else {
            labels[touch.chosen]
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(with(density) { ring.room.top.toFloat().toDp() })
                .padding(horizontal = 24.dp),
            contentAlignment = Alignment.Center,
        ) {
            BasicText(
                text = text,
                style = midStyle.copy(color = palette.accent, textAlign = TextAlign.Center),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
    // targets stay hidden while a dragged pie is open
    if (touchHolder.value == null || touch.tap) {
        // Keying on the generation discards every target and its state when the pie closes, so
        // targets are built anew after each close.
        key(cancelCount(generation)) {
            // A tap opens that slice through openSlice with the touch this composition drew, so
            // the launch rect lines up with what was on screen.
            PieTargets(controller, touch, ring, tiles, labels) { index ->
                controller.openSlice(
                    tiles,
                    density,
                    origin,
                    { ringState.value },
                    generation,
                    touchHolder,
                    open,
                    touch,
                    index,
                )
            }
        }
    }
}

/**
 * Starts a pie where a press landed: the ring is read fresh, Pie.center places the pie for that
 * point, and appear restarts from 0 unless reduced motion asks for an instant snap to 1. The
 * animation runs in scope while the new touch, holding both the finger point and the chosen
 * center, is returned at once.
 */
internal fun openPieTouch(
    scope: CoroutineScope,
    ringNow: () -> Ring,
    reduceMotion: Boolean,
    appear: Animatable<Float, AnimationVector1D>,
    x: Float,
    y: Float,
): PieTouch {
    val ring = ringNow()
    val (cx, cy) = Pie.center(
        x.toDouble(),
        y.toDouble(),
        ring.n,
        ring.fit.radius,
        ring.widths,
        ring.block,
        ring.room,
    )
    scope.launch {
        if (reduceMotion) {
            appear.snapTo(1f)
        } else {
            appear.snapTo(0f)
            appear.animateTo(1f, animationSpec = tween(durationMillis = OPEN_MS))
        }
    }
    return PieTouch(x, y, cx.toFloat(), cy.toFloat())
}


/**
 * Open slice [i] of the pie, re-reading its tile at tap time. Nothing happens
 * unless that tile is still the one [shown] on the board; an empty slice opens
 * its [Screen.PieSlice] screen instead. The launch rect is centred on the
 * slice and shifted by the canvas offset [off].
 */
internal fun HomeController.openSlice(
    shown: List<Tile?>,
    density: Density,
    off: FloatArray,
    ring: () -> Ring,
    generation: MutableIntState,
    touchHolder: MutableState<PieTouch?>,
    isOpen: MutableState<Boolean>,
    touch: PieTouch,
    i: Int,
) {
    // An index outside the current ring does nothing and leaves the pie open; any valid index
    // closes the pie before the checks below, so even a tap that then opens nothing dismisses it.
    if (i !in 0 until ring().n) return
    dismiss(generation, touchHolder, isOpen)
    val current = ring()
    // The tile is read from the controller now, not from the list that was drawn; if the keys
    // differ, for example because the slice changed while the pie was up, the tap is dropped. Two
    // nulls match, which is how an empty slice reaches the screen below.
    val live = pieTile(pieTargets().getOrNull(i))
    if (live?.key != shown.getOrNull(i)?.key) return
    if (live == null) {
        // Nothing is assigned to this slice: open the slice's own screen.
        screen = Screen.PieSlice(i)
        return
    }
    // The launch point uses the full fitted radius, not the animated one drawPie used, around the
    // touch's pie center.
    val (x, y) = Pie.point(touch.cx.toDouble(), touch.cy.toDouble(), current.fit.radius, i, current.n)
    // Half of a 48 dp square in pixels. With density 2, a slice at (300, 500) and an origin of (0,
    // 80), the rect is (252, 532, 348, 628).
    val half = 24 * density.density
    open(
        live,
        Rect(
            (x.toFloat() + off[0] - half).roundToInt(),
            (y.toFloat() + off[1] - half).roundToInt(),
            (x.toFloat() + off[0] + half).roundToInt(),
            (y.toFloat() + off[1] + half).roundToInt(),
        ),
    )
}

/**
 * Measure the board: names are first measured on one line to size each
 * slice's block, the ring is fitted to the room, and the names are then
 * re-measured ellipsized to the width the fit allows.
 */
private fun measureRing(
    measurer: TextMeasurer,
    density: Density,
    labels: List<String>,
    style: TextStyle,
    muted: TextStyle,
    withIcons: Boolean,
    widthDp: Double,
    heightDp: Double,
    n: Int,
): Ring {
    // Pixels per dp; the width and height arguments hold the pixel sizes PieBoard passes in.
    val dpPx = density.density.toDouble()
    val glyph = with(density) { ICON.roundToPx() }
    val drawn = if (withIcons) with(density) { (ICON + ICON_GAP).toPx() } else 0f
    // Block = tallest one-line name plus the icon above it; the widest name
    // (or the icon) sets the slice width.
    val natural = labels.map { measurer.measure(it, style, maxLines = 1) }
    // Example at density 2 with icons: a 40 px tallest name plus 52 px for icon and gap gives a
    // block of 92; without icons it is 40, and an empty label list gives 0.
    val block = ((natural.maxOfOrNull { it.size.height } ?: 0) + drawn).toDouble()
    val widest = max(natural.maxOfOrNull { it.size.width } ?: 0, if (withIcons) glyph else 0).toDouble()
    // One line of the muted style, padded on both sides.
    val band = measurer.measure("Ag", muted, maxLines = 1).size.height + 2 * BAND_PAD.value * density.density
    // 160 dp make an inch, so this is pixels per millimetre.
    val plan = Pie.Room(widthDp, heightDp, dpPx, 160 * dpPx / 25.4, band.toDouble())
    // The fit yields the radius, the dead zone and the width a name may take, from the count, the
    // room, the block height and the widest one-line name.
    val fit = Pie.fit(n, plan, block, widest)
    // Names are measured again against the fitted width, kept at least 1 px so a fit that leaves
    // no room still gives a valid constraint and a one-line ellipsized result.
    val names = labels.map {
        measurer.measure(
            text = it,
            style = style,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            constraints = Constraints(maxWidth = fit.nameWidth.toInt().coerceAtLeast(1)),
        )
    }
    // Each slice's width is its shortened name or the icon, whichever is wider; PieTargets sizes
    // its tap boxes from these.
    val widths = names.map { l -> max(l.size.width, if (withIcons) glyph else 0).toDouble() }
    return Ring(n, plan, fit, names, widths, block, drawn, glyph)
}

/**
 * Paint the face: the dead-zone hairline, optional category rims, the centre
 * dot, a spoke toward the chosen slice, and each slice's icon and name, with
 * the chosen name underlined.
 */
private fun DrawScope.drawPie(
    touch: PieTouch,
    ring: Ring,
    icons: List<ImageBitmap?>,
    grow: List<Animatable<Float, AnimationVector1D>>,
    appear: Float,
    palette: Palette,
    empty: List<Boolean>,
    rim: List<Color?> = emptyList(),
) {
    // The center comes from the touch, so the same code draws the pie at rest and under a finger.
    val center = Offset(touch.cx, touch.cy)
    // The dead zone is the inner circle the hairline, rims and spoke start from. With a fitted
    // radius of 200, slices sit at 160 px when appear is 0, 180 at 0.5 and 200 at 1.
    val dead = ring.fit.dead.toFloat()
    // Slices start a little inside their radius and move out as the pie appears.
    val radius = ring.fit.radius * (0.8 + 0.2 * appear)

    // Hairline around the dead zone.
    drawCircle(
        color = palette.hairline,
        radius = dead,
        center = center,
        alpha = appear,
        style = Stroke(1.dp.toPx()),
    )
    // Category rims: an arc on the dead-zone circle for each slice that has a colour.
    if (rim.any { it != null }) {
        // Each slice owns 360/n degrees. For 8 slices that is 45°, the inset is min(11.25, 8) = 8
        // and each arc sweeps 37°; for 30 slices it is 12°, inset 3, sweep 9°.
        val slice = 360f / ring.n
        val arcR = dead
        // Gap between neighbouring arcs, capped at 8°.
        val inset = min(slice * 0.25f, RIM_GAP_DEGREES)
        val span = (arcR * 2).let { Size(it, it) }
        for (i in 0 until ring.n) {
            // Slices past the end of the rim list, or with a null colour, get no arc.
            val c = rim.getOrNull(i) ?: continue
            // Pie angles start at 12 o'clock, arcs at 3 o'clock.
            val mid = Math.toDegrees(Pie.angle(i, ring.n)).toFloat() - 90f
            val sweep = slice - inset
            drawArc(
                color = c, startAngle = mid - sweep / 2, sweepAngle = sweep, useCenter = false,
                topLeft = center - Offset(arcR, arcR), size = span, alpha = appear,
                style = Stroke(RIM.toPx()),
            )
        }
    }
    drawCircle(palette.secondary, 2.5.dp.toPx(), center, alpha = appear) // center dot
    // Spoke from the dead zone toward the chosen slice, stopping short of its block.
    if (touch.chosen >= 0) {
        // Angles are in radians, clockwise from the top: angle 0 gives direction (0, -1), straight
        // up on screen, and a quarter turn gives (1, 0).
        val a = Pie.angle(touch.chosen, ring.n)
        val dir = Offset(sin(a).toFloat(), -cos(a).toFloat())
        // The spoke stops 6 dp short of the block's inner edge but always reaches at least 8 dp
        // past the dead zone. At density 2 with dead 60, radius 200 and block 80: max(76, 148) =
        // 148.
        val reach = max(8.dp.toPx() + dead, (radius - ring.block / 2).toFloat() - 6.dp.toPx())
        drawLine(palette.accent, center + dir * dead, center + dir * reach, 2.dp.toPx(), StrokeCap.Round)
    }
    for (i in 0 until ring.n) {
        // Slices are placed on the animated radius, so they slide outward as appear rises.
        val (x, y) = Pie.point(touch.cx.toDouble(), touch.cy.toDouble(), radius, i, ring.n)
        val at = Offset(x.toFloat(), y.toFloat())
        // A slice with no measured name is skipped entirely, icon included.
        val label = ring.names.getOrNull(i) ?: continue
        // A slice beyond the end of the empty list counts as empty and is muted.
        val ink = when {
            i == touch.chosen -> palette.accent
            // Empty slices, and every other slice once one is chosen, are muted.
            (empty.getOrElse(i) { true }) || touch.chosen >= 0 -> palette.secondary
            else -> palette.text
        }
        // Per-slice grow animation; 1 when there is none.
        val growth = grow.getOrNull(i)?.value ?: 1f
        // The block is centred on the slice point: the icon sits at its top and the name starts
        // ring.icon below it.
        val iconTop = at.y - ring.block.toFloat() / 2
        // Scaling about the slice point keeps a grown slice centred where it was.
        scale(growth, pivot = at) {
            icons.getOrNull(i)?.let { icon ->
                drawImage(
                    icon,
                    dstOffset = IntOffset(
                        (at.x - ring.iconSize / 2f).roundToInt(), iconTop.roundToInt()
                    ),
                    dstSize = IntSize(ring.iconSize, ring.iconSize),
                    alpha = appear,
                )
            }
            val top = iconTop + ring.icon
            val left = at.x - label.size.width / 2f
            drawText(label, ink, Offset(left, top), alpha = appear)
            if (i == touch.chosen) {
                // Accent underline below the chosen name.
                val under = top + label.size.height + 1.dp.toPx()
                drawRect(palette.accent, Offset(left, under), Size(label.size.width.toFloat(), 2.dp.toPx()))
            }
        }
    }
}

// Invisible tap targets centred on each pie slice, at least 48dp on each side.
@Composable
private fun PieTargets(
    controller: HomeController,
    touch: PieTouch,
    ring: Ring,
    shown: List<Tile?>,
    contentDescriptions: List<String>,
    reportChoice: (Int) -> Unit,
) {
    // Each box takes the slice's width and the block height, with no side below 48 dp. At density
    // 2 the floor is 96 px, so a 60 px name gets 96 and a 120 px block keeps 120.
    val density = LocalDensity.current
    val minSide = with(density) { 48.dp.toPx() }.toDouble()
    for (slot in 0 until ring.n) {
        val (x, y) = Pie.point(touch.cx.toDouble(), touch.cy.toDouble(), ring.fit.radius, slot, ring.n)
        val px = maxOf(ring.widths.getOrElse(slot) { 0.0 }, minSide)
        val py = maxOf(ring.block, minSide)
        val tile = shown.getOrNull(slot)
        // The target is read from the controller on each composition; a long press opens the slice
        // sheet only when both it and the shown tile exist, otherwise onLongClick is null.
        val target = controller.pieTargets().getOrNull(slot)
        Box(
            modifier = Modifier
                .offset { IntOffset((x - px / 2).roundToInt(), (y - py / 2).roundToInt()) }
                .size(with(density) { px.toFloat().toDp() }, with(density) { py.toFloat().toDp() })
                .semantics { contentDescription = contentDescriptions.getOrElse(slot) { "Empty" } }
                .tappable(
                    clickLabel = if (tile == null) "choose what it opens" else "open",
                    onClick = { reportChoice(slot) },
                    longClickLabel = "slice actions",
                    onLongClick = tile?.let { target?.let { { controller.sheet = Sheet.ForPieSlice(slot, it) } } },
                ),
        )
    }
}

/**
 * Before the controller has loaded there are no defaults, and the list is empty.
 */
fun HomeController.pieDefaults(): List<TileTarget?> =
    if (loaded) PieContents.defaults(layout, appList) else emptyList()

/**
 * The list the pie shows, combining the user's choices, the defaults and the slice count; every
 * other pie function here indexes slices by this list.
 */
fun HomeController.pieTargets(): List<TileTarget?> = PieSlices.shown(pieChosen, pieDefaults(), pieCount)

/**
 * A null target, an empty slice, stays null without consulting PieContents.
 */
fun HomeController.pieTile(target: TileTarget?): Tile? = target?.let { PieContents.tile(it, layout, appList) }

/**
 * Uses the layout's entry for the key when there is one, otherwise a Tile built from the target
 * alone, so a name exists even for items not on the home.
 */
internal fun HomeController.pieName(target: TileTarget): String = label(layout.entry(target.key) ?: Tile(target))

internal fun HomeController.changePie(
    command: PieChange,
    message: String,
    done: () -> Unit = {},
) {
    // Nothing is applied while storage isn't ready; the user is told, and done is not called.
    if (!storageReady) {
        say("Home storage needs another try. Your pie is kept.")
        return
    }
    // Shortcut targets this change puts on the pie, or that an undo brings back, are held during
    // the write. Each holdShortcut call returns a callback, and all of them run in the finally
    // block below, whether the write succeeded or failed.
    val retainedShortcuts = ((command as? PieChange.Put)?.let { listOf(it.target) }
        ?: (command as? PieChange.Undo)?.before.orEmpty())
        .filterIsInstance<TileTarget.Shortcut>()
        .map { persistence.holdShortcut(Tile(it)) }
    // The receipt is captured inside the transform so the completion callback can read before and
    // after; on success requireNotNull throws if it was never set.
    var change: PieChange.Receipt? = null
    persistence.mutateState({ snapshot ->
        val result = command.apply(snapshot, appList)
        change = result
        result.home
    }) {
        try {
            // On success an undo is offered unless this change was itself an undo or changed
            // nothing; undoing calls changePie again with an Undo command, so it passes the same
            // storage check and shortcut holds. The earlier contents go to keepStatusShortcuts,
            // and done runs last, only on success.
            it.fold(
                onSuccess = {
                    val result = requireNotNull(change)
                    val undo = if (command is PieChange.Undo || result.before == result.after) null
                    else ({ changePie(PieChange.Undo(result.before, result.after), "Your earlier pie is back.") })
                    say(message, undo); keepStatusShortcuts(result.before.orEmpty().filterNotNull().map(::Tile)); done()
                },
                onFailure = {
                    say(if (command is PieChange.Undo) "The pie couldn't be restored. Your saved choices are kept." else "The pie couldn't be changed. Your saved choices are kept.")
                },
            )
        } finally {
            retainedShortcuts.forEach { it() }
        }
    }
}

/**
 * The expected key is passed through unchanged, null included, so the change can compare against
 * what the caller saw; the message uses the slot's place in lower case.
 */
fun HomeController.clearPieSlice(
    slot: Int,
    expectedKey: String? = null,
    done: () -> Unit = {},
) = changePie(
    PieChange.Clear(slot, expectedKey),
    "The ${Pie.place(slot, pieCount).lowercase()} slice is empty.",
    done,
)

/**
 * The expected key defaults to what sits in the slot when the call is made. A negative by reads as
 * earlier; any other value, zero included, reads as later.
 */
fun HomeController.movePieSlice(
    slot: Int,
    by: Int,
    expectedKey: String? = pieTargets().getOrNull(slot)?.key,
    done: () -> Unit = {},
) = changePie(
    PieChange.Move(slot, by, expectedKey),
    "The slice moved ${if (by < 0) "earlier" else "later"}.",
    done,
)

/**
 * The message is built before the change runs, from the target's current name and the slot's
 * place.
 */
fun HomeController.putOnPieAndSay(
    target: TileTarget,
    slot: Int,
    done: () -> Unit = {},
) = changePie(
    PieChange.Put(slot, target),
    "${pieName(target)} is on the pie's ${Pie.place(slot, pieCount).lowercase()} slice.",
    done,
)

/**
 * Only slices with a tile are named, while the count comes from pieCount. With 8 slices and no
 * tiles: "8 slices, all empty"; with five named tiles A to E: "8 slices: A, B and 3 more".
 */
fun HomeController.pieSummary(): String {
    val names = pieTargets().mapNotNull { pieTile(it)?.let { tile -> label(tile) } }
    val head = "$pieCount slices"
    return when {
        names.isEmpty() -> "$head, all empty"
        names.size <= 2 -> "$head: ${and(names)}"
        else -> "$head: ${names.take(2).joinToString(", ")} and ${names.size - 2} more"
    }
}

@Composable
fun PieSliceSheet(c: HomeController, slot: Int, target: TileTarget) {
    // Captured at composition, so the clear callback compares against this exact sheet.
    val sheet = c.sheet
    // The slice may have changed since this sheet was opened.
    val current = c.pieTargets().getOrNull(slot)?.key == target.key
    // The full tile sheet appears only when the slot still holds this target and it resolves to a
    // tile; otherwise a short sheet explains why, and clearing is offered only when the slot is
    // unchanged.
    val tile = if (current) c.pieTile(target) else null
    if (tile != null) {
        TileSheet(c, tile, false, slot, target)
    } else {
        Heading(Pie.place(slot, c.pieCount) + " slice")
        Note(
            if (!current) "This slice changed. Open its actions again."
            else "This item is hidden or unavailable."
        )
        SheetAction("Choose what it opens") {
            c.sheet = null
            c.screen = Screen.PieSlice(slot)
        }
        if (current) {
            SheetAction("Take it off the pie") {
                c.clearPieSlice(slot, target.key) {
                    // Close only the sheet this action came from.
                    if (c.sheet == sheet) c.sheet = null
                }
            }
        }
    }
}

@Composable
fun PutOnPieSheet(c: HomeController, target: TileTarget) {
    // Captured now so a callback that finishes later closes this sheet only if it is still the one
    // shown.
    val sheet = c.sheet
    val name = c.pieName(target)
    val slots = c.pieCount
    val targets = c.pieTargets()
    Heading("Put \u201c$name\u201d on the pie")
    Note("Choose its slice. What is there now comes off the pie.", Modifier.padding(vertical = 4.dp))
    Spacer(Modifier.height(8.dp))
    Hairline()
    for (slot in 0 until slots) {
        val there = targets.getOrNull(slot)
        // Each row names what sits in the slot now: a target with no tile reads Empty, and the
        // slot already holding this target says so.
        val what = when {
            there == null -> "Empty"
            there.key == target.key -> "$name, here now"
            else -> c.pieTile(there)?.let { c.label(it) } ?: "Empty"
        }
        SheetAction(Pie.place(slot, slots) + ": " + what) {
            c.putOnPieAndSay(target, slot) {
                if (c.sheet == sheet) c.sheet = null
            }
        }
    }
    // Take it off is offered only when the target is on the pie; indexOfFirst picks its first
    // slot, and -1 means it is not on it.
    val current = targets.indexOfFirst { it?.key == target.key }
    if (current >= 0) {
        SheetAction("Take it off the pie") {
            c.clearPieSlice(current, target.key) {
                if (c.sheet == sheet) c.sheet = null
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    QuietAction("Edit the pie") {
        // The sheet is cleared before switching to the pie settings page.
        c.sheet = null
        c.screen = Screen.SettingsPage(SettingsSection.PIE)
    }
}

@Composable
fun PieEditor(c: HomeController) {
    val slots = c.pieCount
    val targets = c.pieTargets()
    Note(
        "Press anywhere on the home and slide toward a slice, then let go; hold still first to see the pie. A tap on the home opens All apps. The slices go clockwise from the top.",
        Modifier.padding(vertical = 8.dp)
    )
    Hairline()
    // The count choice goes through choosePieCount, with the current count shown as selected.
    ChoiceRow("Slices", Pie.COUNTS.map { it to it.toString() }, slots, c::choosePieCount)
    for (slot in 0 until slots) {
        // Rows are keyed by slot index so each row's state stays with its position when the list
        // is rebuilt.
        key(slot) {
            PieSliceRow(c, slot, slots, targets.getOrNull(slot))
        }
    }
    Spacer(Modifier.height(16.dp))
    // Start over is offered only once the user has made choices; Reset goes through the usual
    // changePie path, undo included.
    if (c.pieChosen != null) {
        Actions {
            TextAction("Start over") {
                c.changePie(PieChange.Reset, "The pie holds your home's first tiles again.")
            }
        }
    }
    Note(
        (if (c.pieChosen != null) "Start over fills the pie with your home's first tiles. "
        else "Until you choose, the pie holds your home's first tiles. ") +
            "In All apps, hold an app and choose Put on the pie.",
        Modifier.padding(vertical = 8.dp)
    )
}

@Composable
private fun PieSliceRow(
    controller: HomeController,
    index: Int,
    count: Int,
    target: TileTarget?,
) {
    // Shared so the row's tap, its Choose or Change button and its semantics all open the same
    // picker.
    fun choose() {
        chooseSlice(controller, index)
    }

    val palette = LocalPalette.current
    val place = Pie.place(index, count)
    val tile = controller.pieTile(target)
    val empty = "Empty"
    val notThisPhone = ", not on this phone"
    val hidden = ", hidden"
    // Four cases: a shown tile uses its label; a target PieContents reports hidden gets its name
    // plus ", hidden"; any other target without a tile is named as not on this phone; no target
    // reads Empty.
    val spoken = when {
        tile != null -> controller.label(tile)
        target != null && PieContents.hidden(target, controller.layout, controller.appList) -> {
            controller.pieName(target) + hidden
        }
        target != null -> controller.pieName(target) + notThisPhone
        else -> empty
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
    ) {
        // The text area is one tappable node whose speech, move action and click come from
        // placeSemantics.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .semantics { placeSemantics(place, spoken, index, count, target, controller) }
                .tappable(::choose, "choose what it opens"),
            verticalArrangement = Arrangement.Center,
        ) {
            BasicText(text = place, style = Type.readout.copy(color = palette.secondary))
            Lines(spoken, Type.row.copy(color = if (tile == null) palette.secondary else palette.text))
        }
        Actions(modifier = Modifier.padding(bottom = 4.dp)) {
            QuietAction(
                label = if (target == null) "Choose" else "Change",
                modifier = Modifier.semantics {
                    contentDescription = "Choose what the $place slice opens"
                },
                onClick = { choose() },
            )
            // A row may always change what it holds, empty or not. Clearing only applies to a
            // slice that holds a tile.
            val sliceName = if (target == null) "the empty slice" else spoken
            // Earlier is left out for the first slot and Later for the last, so moves never run
            // off the ends; both are offered for empty slots too.
            if (index > 0) {
                QuietAction(
                    label = "Earlier",
                    modifier = Modifier.semantics { moveEarlierDescription(sliceName, index, count) },
                    onClick = { controller.movePieSlice(index, -1) },
                )
            }
            if (index < count - 1) {
                QuietAction(
                    label = "Later",
                    modifier = Modifier.semantics { moveLaterDescription(sliceName, index, count) },
                    onClick = { controller.movePieSlice(index, +1) },
                )
            }
            // Clearing needs a target and passes its key, so the change applies to the slot as it
            // was seen.
            if (target != null) {
                QuietAction(
                    "Clear",
                    Modifier.semantics {
                        contentDescription = "Clear the $place slice"
                    },
                ) { clearSlice(controller, index, target) }
            }
        }
        Hairline()
    }
}

/** Describes a move action for the slice at [index] of [count]. */
private fun SemanticsPropertyReceiver.sliceMoveSemantics(
    sliceName: String,
    index: Int,
    count: Int,
) {
    // The first slot only moves later and the last only earlier; with a single slot, index 0
    // matches first and reads Later.
    val place = Pie.place(index, count)
    val direction = when (index) {
        0 -> "Later"
        count - 1 -> "Earlier"
        else -> "Earlier or Later"
    }
    // Slots in the first or last quarter of the ring get the longer wording. With 8 slots, index 1
    // (4 < 8) and index 7 (28 > 24) do; index 3 (12) does not.
    val dominant = index * 4 < count || index * 4 > 3 * count
    contentDescription = if (dominant) {
        "$direction, moves $sliceName, the $place slice, so it comes sooner or later in reading " +
            "order and may cross from the dominant side to the quiet side. The slices keep one " +
            "arc either way."
    } else {
        "$direction, moves $sliceName, the $place slice, so it comes sooner or later in reading order"
    }
}

/** One speech node for the whole row: its place, what it opens, and how to reach it. */
private fun SemanticsPropertyReceiver.placeSemantics(
    place: String,
    spoken: String,
    index: Int,
    count: Int,
    target: TileTarget?,
    controller: HomeController,
) {
    // Only a filled slice in a ring of more than one can be moved.
    val hasMove = target != null && count > 1
    // The description names the place one step later, clamped by Pie.lifted, so on the last slot
    // it names that same slot.
    contentDescription = if (hasMove) {
        "$place, $spoken, drag toward dominant or quiet to move " +
            "${Pie.place(Pie.lifted(index, count, 1), count)}"
    } else {
        "$place, $spoken"
    }
    if (hasMove) {
        stateDescription = "slice ${index + 1} of $count"
        // The progress action is used only for its sign: placeTurn makes a positive value one step
        // later and a negative one a step earlier. It reports success and announces the new place
        // only when the slice actually moved.
        setProgress { direction ->
            val crossed = controller.placeTurn(index, direction)
            if (crossed != 0) announcePlace(Pie.lifted(index, count, crossed), count, controller)
            crossed != 0
        }
    }
    // Activating the row opens the picker for this slot and always reports the action as handled.
    onClick(
        label = if (target == null) "Choose what the $place slice opens" else "Change what the $place slice opens",
    ) {
        chooseSlice(controller, index)
        true
    }
}

/** Opens the slice picker for [slot], coming from the pie editor. */
private fun chooseSlice(controller: HomeController, slot: Int) {
    // The true flag marks the picker as opened from the editor, so backFromSlice returns to the
    // pie settings page.
    controller.screen = Screen.PieSlice(slot, true)
}

/**
 * A slice row read as one item, with moving and clearing offered as accessibility actions
 * so they are reachable without the row's buttons.
 */
private fun SemanticsPropertyReceiver.pieSliceRowSemantics(
    place: String,
    label: String,
    slot: Int,
    count: Int,
    target: TileTarget?,
    controller: HomeController,
) {
    // Move earlier and Move later appear only where the slot has a neighbour on that side, and
    // Clear only for a filled slot; each action returns true.
    contentDescription = "$place slice: $label"
    customActions = buildList {
        if (slot > 0)
            add(CustomAccessibilityAction("Move earlier") { controller.movePieSlice(slot, -1); true })
        if (slot < count - 1)
            add(CustomAccessibilityAction("Move later") { controller.movePieSlice(slot, 1); true })
        if (target != null)
            add(CustomAccessibilityAction("Clear") { clearSlice(controller, slot, target); true })
    }
}

/** Names the slice and the place it moves to for the "earlier" button. */
private fun SemanticsPropertyReceiver.moveEarlierDescription(name: String, slot: Int, count: Int) {
    // slot - 1 is used as is; the Earlier button carrying this description is shown only for slots
    // above 0.
    contentDescription = "Move $name to ${Pie.place(slot - 1, count)}"
}

/** Names the slice and the place it moves to for the "later" button. */
private fun SemanticsPropertyReceiver.moveLaterDescription(name: String, slot: Int, count: Int) {
    // slot + 1 is used as is; the Later button carrying this description is shown only below the
    // last slot.
    contentDescription = "Move $name to ${Pie.place(slot + 1, count)}"
}

/**
 * The target's key goes along as the expected key for the change.
 */
private fun clearSlice(controller: HomeController, slot: Int, target: TileTarget) {
    controller.clearPieSlice(slot, target.key)
}

/** Pick what opens in one pie slice. */
@Composable
fun PieSliceScreen(c: HomeController, slot: Int, fromEditor: Boolean) {
    // The query survives configuration changes; the slice count is read once per composition.
    val query = rememberSaveable { mutableStateOf("") }
    val count = c.pieCount
    // Back returns to wherever this screen was opened from.
    BackHandler { backFromSlice(c, fromEditor) }
    // Target key -> the slot it currently sits on.
    val slotOf = c.pieTargets().withIndex()
        .mapNotNull { (i, t) -> t?.let { it.key to i } }
        .toMap()
    // Saved tiles match when the folded label contains the folded, trimmed query, and an empty
    // needle keeps them all; tiles pointing at apps are left out, since apps come from shownApps.
    // In slotOf, a key on two slots keeps the later one.
    val needle = AppSearch.fold(query.value.trim())
    val usedTiles = c.visibleTiles.filter { it.target !is TileTarget.App }
        .filter { needle.isEmpty() || AppSearch.fold(c.label(it)).contains(needle) }
    // App filtering is remembered per query and app list, so it reruns only when either changes.
    val usedApps = remember(query.value, c.shownApps) {
        AppSearch.filter(c.shownApps, query.value)
    }
    Column(Modifier.fillMaxSize().imePadding().padding(horizontal = 24.dp)) {
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Heading("${Pie.place(slot, count)} slice", Modifier.weight(1f))
            QuietAction("Cancel", onClick = { backFromSlice(c, fromEditor) })
        }
        Note("Choose what it opens.", Modifier.padding(vertical = 4.dp))
        // Pressing go puts the best match on this slot without tapping a row.
        SearchField(
            query = query.value,
            onChange = { query.value = it },
            hint = "Search apps and links",
            onGo = { onSearchGo(usedTiles, usedApps, query, c, slot, fromEditor) },
            modifier = Modifier.fillMaxWidth(),
        )
        Hairline()
        LazyColumn(Modifier.fillMaxSize()) {
            searchResults(usedTiles, usedApps, c, slot, fromEditor, slotOf, count)
        }
    }
}

/**
 * From the editor, back and Cancel return to the pie settings page; otherwise to the home.
 */
private fun backFromSlice(controller: HomeController, fromEditor: Boolean) {
    controller.screen = if (fromEditor) Screen.SettingsPage(SettingsSection.PIE) else Screen.Home
}

/**
 * Where [key] already sits on the pie: "Here now" for this slice, the place of another
 * slice, or null when it is not on the pie.
 */
internal fun pieSliceMark(slotOf: Map<String, Int>, slot: Int, count: Int, key: String): String? {
    // With slotOf {a: 2} and 8 slices: key a looked up for slot 2 gives Here now, for slot 5 the
    // place of slot 2, and a key not in the map gives null.
    val held = slotOf[key] ?: return null
    return if (held == slot) "Here now" else Pie.place(held, count)
}

/**
 * Put a target on this slice and say so, then leave the picker if it is still the
 * screen showing this slice.
 */
internal fun chooseTarget(
    controller: HomeController,
    slot: Int,
    fromEditor: Boolean,
    target: TileTarget,
) = controller.putOnPieAndSay(target, slot) {
    // The picker closes only if it still shows this same slot and origin, compared with ==, when
    // the change completes; done runs only on success, so a failed change leaves the picker open.
    if (controller.screen == Screen.PieSlice(slot, fromEditor)) backFromSlice(controller, fromEditor)
}

/**
 * Section headings are marked as headings for accessibility.
 */
@Composable private fun PickHeading(text: String) {
    BasicText(
        text,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp).semantics { heading() },
        style = Type.readout.copy(color = LocalPalette.current.secondary),
    )
}

@Composable
private fun PickRow(label: String, kind: String?, mark: String?, onClick: () -> Unit) {
    val palette = LocalPalette.current
    // Each row is at least 52 dp tall, with the click label put it here.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).tappable(onClick, clickLabel = "put it here"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier.weight(1f).padding(vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Lines(label, style = Type.row.copy(color = palette.text))
            if (kind != null) BasicText(kind, style = Type.readout.copy(color = palette.secondary))
        }
        if (mark != null)
            BasicText(
                mark,
                modifier = Modifier.padding(start = 8.dp),
                style = Type.readout.copy(color = palette.secondary),
            )
    }
}

private fun MutableState<PieTouch>.set(value: PieTouch) { this.value = value }
private fun MutableIntState.set(value: Int) { this.intValue = value }
private fun MutableState<String>.set(value: String) { this.value = value }
private fun State<Ring>.current(): Ring = value

// Picks the best match for the typed query among the saved tiles and the installed apps.
private fun onSearchGo(
    savedTiles: List<Tile>,
    apps: List<AppEntry>,
    queryState: MutableState<String>,
    controller: HomeController,
    slice: Int,
    fromEditor: Boolean,
) {
    // Candidates keep saved tiles ahead of apps, in list order; AppSearch.onGo picks from them
    // using the current query, and no match leaves the slot unchanged.
    val bestMatch: () -> TileTarget? = {
        val candidates = savedTiles.map { it.target } + apps.map { it.target }
        AppSearch.onGo(queryState.value, candidates)
    }
    bestMatch()?.let { chooseTarget(controller, slice, fromEditor, it) }
}

// Saved tiles come first under their own heading, followed by all apps.
private fun LazyListScope.searchResults(
    savedTiles: List<Tile>,
    apps: List<AppEntry>,
    controller: HomeController,
    slice: Int,
    fromEditor: Boolean,
    slotOf: Map<String, Int>,
    count: Int,
) {
    // Headings appear only when there are saved tiles; otherwise the list is just apps, with no
    // heading.
    if (savedTiles.isNotEmpty()) {
        item(key = "saved") { SavedHeader() }
        // Saved tile keys get a prefix so they never clash with app keys or the heading keys in
        // the same list.
        items(savedTiles.size, key = { idx -> "saved:${savedTiles[idx].key}" }) { idx ->
            SavedTileRow(savedTiles, controller, slice, fromEditor, slotOf, count, idx)
        }
        item(key = "apps") { AppsHeader() }
    }
    items(apps.size, key = { idx -> apps[idx].target.key }) { idx ->
        AppEntryRow(apps, controller, slice, fromEditor, slotOf, count, idx)
    }
}

@Composable private fun SavedHeader() = PickHeading("On your home")

@Composable private fun AppsHeader() = PickHeading("Apps")

// One saved tile, with where it already sits on the pie.
@Composable
private fun SavedTileRow(
    savedTiles: List<Tile>,
    controller: HomeController,
    slice: Int,
    fromEditor: Boolean,
    slotOf: Map<String, Int>,
    count: Int,
    idx: Int,
) {
    // The row shows the tile's label and kind, with pieSliceMark telling where it already sits;
    // the tap action comes from PieSliceTileAction.
    val tile = savedTiles[idx]
    PickRow(
        controller.label(tile), controller.kind(tile), pieSliceMark(slotOf, slice, count, tile.key),
        PieSliceTileAction(tile, controller, slice, fromEditor),
    )
}

// One installed app, with where it already sits on the pie.
@Composable
private fun AppEntryRow(
    apps: List<AppEntry>,
    controller: HomeController,
    slice: Int,
    fromEditor: Boolean,
    slotOf: Map<String, Int>,
    count: Int,
    idx: Int,
) {
    // Work apps are marked as such; other apps show no kind line.
    val app = apps[idx]
    PickRow(
        app.label, if (app.work) "Work app" else null, pieSliceMark(slotOf, slice, count, app.target.key),
        PieSliceAppAction(app, controller, slice, fromEditor),
    )
}

// The place slice [k] of [n] comes to when moved [by] places, kept on the ring's ends.
private fun Pie.lifted(k: Int, n: Int, by: Int): Int = (k + by).coerceIn(0, n - 1)

// Moves slice [index] one place the way an accessibility drag goes; how many places it moved.
private fun HomeController.placeTurn(index: Int, direction: Float): Int {
    // Only the sign of direction matters; zero gives no move.
    val by = if (direction > 0) 1 else if (direction < 0) -1 else 0
    // At the ring's ends Pie.lifted clamps back to the same index, so nothing moves and 0 is
    // returned. With 8 slots, index 7 and direction 1: lifted is 7, so 0.
    if (by == 0 || Pie.lifted(index, pieCount, by) == index) return 0
    // movePieSlice's default expected key is used, so the move applies to what sits in the slot
    // now.
    movePieSlice(index, by)
    return by
}

// Says where a moved slice now sits.
private fun announcePlace(place: Int, count: Int, controller: HomeController) =
    controller.say("The slice is now at ${Pie.place(place, count).lowercase()}.")
