package dev.localtype.launcher.ui

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Gear
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.RadialTree
import dev.localtype.launcher.core.Rose
import dev.localtype.launcher.core.RoseTurning
import dev.localtype.launcher.core.Rotor
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.HomeSettings
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Duration of the rose turn, in milliseconds.
private const val TURN_MS = 240

/** Duration of the rose's return, in milliseconds. */
private const val RETURN_MS = 300

/** Duration of the iris animation, in milliseconds. */
private const val IRIS_MS = 280

/**
 * Plain float with no unit, unlike the millisecond and dp constants around it.
 */
private const val READ = 1.35f

// Tooth, notch and grip sizes used when drawing the rose.
private val TOOTH = 4.dp

private val TOOTH_LONG = 7.dp

private val NOTCH = 9.dp

private val GRIP = 16.dp

@Composable
fun TurningRose(controller: HomeController, host: HomeHost, reduceMotion: Boolean) {
    val palette = LocalPalette.current
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val touch = LocalTouch.current
    val measurer = rememberTextMeasurer(48)
    val lines = controller.lines
    val petalPage = remember { mutableIntStateOf(0) }
    val state = remember { TurnState() }
    val iris = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val turnIdentity = remember { mutableIntStateOf(0) }
    val pressing = remember { mutableStateOf(false) }
    val viewport = remember { mutableStateOf(IntSize.Zero) }
    // The pairs hold only keys, so this compares by content and restarts the effects and input
    // below only when the keys change.
    val sectorKeys = lines.map { it.first to it.second.map { tile -> tile.key } }
    val geometryRef = remember { GeometryRef() }
    val reducedState = rememberUpdatedState(reduceMotion)

    // Each resume stops any turn in progress, resets the turn, and returns to the first petal
    // page. Until geometry exists, reset is given 1 in place of its n.
    LaunchedEffect(controller.resumes) {
        stopTurning(state)
        reset(
            state,
            scope,
            turnIdentity,
            pressing,
            reducedState,
            iris,
            geometryRef.value?.n ?: 1,
            true,
        )
        petalPage.intValue = 0
    }

    // Any change to the sector keys, viewport, face, size or sheet resets the turn the same way.
    // Unlike a resume, this keeps the current petal page.
    LaunchedEffect(sectorKeys, viewport.value, controller.face, controller.size, controller.sheet) {
        stopTurning(state)
        reset(
            state,
            scope,
            turnIdentity,
            pressing,
            reducedState,
            iris,
            geometryRef.value?.n ?: 1,
            true,
        )
    }

    // Glide a released ring or disc toward its target angle, one frame at a time,
    // snapping onto the target once it is close enough.
    val coast = state.coast
    LaunchedEffect(coast) {
        // Reads coast again, and a null value means there is nothing to glide. Clearing coast
        // changes the key, so the restarted effect ends here.
        val motion = state.coast ?: return@LaunchedEffect
        // The first frame is the baseline, so elapsed time starts near zero.
        val started = withFrameNanos { it }
        while (true) {
            val frame = withFrameNanos { it }
            touch.quiet.moved(SystemClock.uptimeMillis())
            // Converts nanoseconds to seconds, for example 16_666_667 ns becomes about 0.0167 s.
            val elapsed = (frame - started) / 1_000_000_000f
            val value = Gear.coast(motion.from, motion.target, elapsed)
            val done = abs(value - motion.target) < 0.003f
            val finished = if (done) motion.target.toFloat() else value
            if (motion.disc) {
                state.disc = finished
                // The disc wraps only when the motion says so, while the ring always wraps.
                state.discHeld = Gear.detent(finished, state.discHeld, motion.count, wraps = motion.wraps)
            } else {
                state.ring = finished
                state.ringHeld = Gear.detent(finished, state.ringHeld, motion.count, wraps = true)
            }
            if (done) {
                state.coast = null
                break
            }
        }
    }

    // Changing any key restarts gesture detection and drops a gesture in progress. Bumping
    // turnIdentity forces that restart.
    val turnInput = Modifier.pointerInput(
        turnIdentity.intValue,
        viewport.value,
        sectorKeys,
        controller.face,
        controller.size,
        density,
        controller.sheet,
        block = TurningRoseGestureHandler(
            geometryRef,
            state,
            touch,
            iris,
            haptic,
            scope,
            reducedState,
            turnIdentity,
            pressing,
            petalPage,
        ),
    )

    HomeFrame(controller, host, HomeSwipes.Home.ROSE_TURNING, null, null, false, 2) {
        RoseFrame(
            state, turnInput, viewport, turnIdentity, pressing, lines, controller, measurer, geometryRef, reducedState,
            scope, iris, haptic, reduceMotion, density, sectorKeys, touch, palette, petalPage,
        )
    }
}

private fun readPageIndex(state: MutableIntState): Int = state.intValue

internal fun readStamp(state: MutableIntState): Int = state.intValue

private fun setPageIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setStamp(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun isReduced(state: State<Boolean>): Boolean = state.value

internal fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun readSize(state: MutableState<IntSize>): IntSize = state.value

private fun setSize(state: MutableState<IntSize>, size: IntSize) {
    state.value = size
}

internal fun stopTurning(t: TurnState) {
    t.moving?.cancel(); t.moving = null
}

/** Turn the ring to [target] — animated unless motion is reduced, [ms] is not positive or the ring
 *  already sits there; otherwise it snaps there and [then] runs. */
private fun turnRing(t: TurnState, scope: CoroutineScope, reduced: State<Boolean>, target: Int,
                     n: Int, ms: Int = TURN_MS, then: () -> Unit = {}) {
    // Cancel any running turn and drop the coast first, so only this turn writes t.ring.
    stopTurning(t)
    t.coast = null
    // The snap path also covers a ring already on target; [then] runs at once, not later.
    if (isReduced(reduced) || ms <= 0 || t.ring == target.toFloat()) {
        t.ring = target.toFloat(); t.ringHeld = target; then(); return
    }
    t.moving = scope.launch {
        // Each frame keeps ringHeld on the detent nearest the moving value.
        animate(t.ring, target.toFloat(), 0f, tween(ms, 0, FastOutSlowInEasing)) { v, _ ->
            t.ring = v; t.ringHeld = Gear.detent(v, t.ringHeld, n, snap = true)
        }
        // Pin both values to the exact target, whatever detent the last frame gave.
        t.ring = target.toFloat(); t.ringHeld = target
        // Clear the handle before [then], so a turn started from it does not cancel this finished
        // job.
        t.moving = null
        then()
    }
}

/** Open a section's gear: mark it open and widen the iris, snapping when motion is reduced. */
internal fun spinOut(t: TurnState, scope: CoroutineScope, iris: Animatable<Float, AnimationVector1D>,
                     reduced: State<Boolean>, key: String, tier: Int) {
    // A newly opened section always starts its disc at slot 0.
    t.open = key; t.way = tier; t.disc = 0f; t.discHeld = 0; t.waiting = false
    scope.launch { if (isReduced(reduced)) iris.snapTo(1f) else iris.animateTo(1f, tween(IRIS_MS, 0, FastOutSlowInEasing)) }
}

/** Reset: bump the stamp, clear the seal, close the iris and turn the ring back to rest. */
internal fun reset(t: TurnState, scope: CoroutineScope, stamp: MutableIntState,
                   seal: MutableState<Boolean>, reduced: State<Boolean>, iris: Animatable<Float, AnimationVector1D>,
                   n: Int, snap: Boolean = false) {
    // The stamp keys pointerInput in RoseFrame, so bumping it restarts the gesture handler.
    setStamp(stamp, readStamp(stamp) + 1); setFlag(seal, false)
    t.coast = null; t.waiting = false
    val quick = snap || isReduced(reduced)
    if (t.open != null) {
        // On the animated path, t.open stays set until the iris has closed, so petal taps are
        // ignored meanwhile.
        if (quick) { t.open = null; scope.launch { iris.snapTo(0f) } }
        else scope.launch { iris.animateTo(0f, tween(224, 0, FastOutSlowInEasing)); t.open = null }
    }
    // After reaching rest, the ring and its held detent are set back to 0.
    turnRing(t, scope, reduced, RoseTurning.rest(t.ring, n), n, if (quick) 0 else RETURN_MS) { t.ring = 0f; t.ringHeld = 0 }
}

/** Go to the next page: reset at once, then advance the page index. */
internal fun nextPage(t: TurnState, scope: CoroutineScope, stamp: MutableIntState,
                      seal: MutableState<Boolean>, reduced: State<Boolean>, iris: Animatable<Float, AnimationVector1D>,
                      page: MutableIntState, n: Int) {
    // Snap so the new page shows with no closing animation.
    reset(t, scope, stamp, seal, reduced, iris, n, snap = true)
    setPageIndex(page, readPageIndex(page) + 1)
}

/** Choose petal [slot]; when more remain, the final petal turns the page. */
private fun choosePetal(t: TurnState, scope: CoroutineScope, stamp: MutableIntState,
                        seal: MutableState<Boolean>, reduced: State<Boolean>, iris: Animatable<Float, AnimationVector1D>,
                        page: MutableIntState, geo: TurnGeometry, slot: Int) {
    if (t.open != null) return
    // With more pages, the last slot is the page-turn petal, not a section.
    if (geo.more && slot == geo.n - 1) { nextPage(t, scope, stamp, seal, reduced, iris, page, geo.n); return }
    // A slot with no section name does nothing.
    val key = geo.names.getOrNull(slot) ?: return
    turnRing(t, scope, reduced, RoseTurning.nearest(slot, t.ring, geo.n), geo.n)
    spinOut(t, scope, iris, reduced, key, tier = 1)
}

/** The app at [index] in the open section's group. */
private fun appOf(t: TurnState, geo: TurnGeometry, index: Int): Tile? {
    // If the open key is not among the names, indexOf gives -1 and the result is null.
    val group = geo.groups.getOrNull(geo.names.indexOf(t.open))
    return group?.getOrNull(index)
}

/** Nudge whichever disc is turning — the section's gear, or the open section's app gear. */
private fun step(t: TurnState, scope: CoroutineScope, reduced: State<Boolean>, geo: TurnGeometry, by: Int) {
    if (t.open != null) {
        // An empty group has nothing to step through.
        if (geo.count(geo.names.indexOf(t.open)) <= 0) return
        // Stepping below 0 stops at 0; for example, held 0 and by -1 gives 0.
        val held = (t.discHeld + by).coerceAtLeast(0)
        t.coast = null; t.disc = held.toFloat(); t.discHeld = held
    } else {
        // Step from the held detent, so a step made during a turn counts from the last detent
        // passed.
        turnRing(t, scope, reduced, t.ringHeld + by, geo.n)
    }
}

/** Marks [seal] from a finger's first touch on the rose until every finger lifts; a reset clears it
 *  early and bumps the stamp, which restarts this. */
private suspend fun PointerInputScope.roseGestures(seal: MutableState<Boolean>) {
    awaitEachGesture {
        // The Initial pass sees the press before the turn does, and nothing is consumed.
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        setFlag(seal, true)
        do {
            val event = awaitPointerEvent(PointerEventPass.Initial)
        } while (event.changes.any { it.pressed })
        setFlag(seal, false)
    }
}

/** The home frame's content: a full-size, clipped box that tracks its size and takes the rose's gestures. */
@Composable
private fun BoxScope.RoseFrame(t: TurnState, modifier: Modifier, size: MutableState<IntSize>,
                               stamp: MutableIntState, seal: MutableState<Boolean>, items: List<Pair<String, List<Tile>>>,
                               controller: HomeController, measurer: TextMeasurer, ref: GeometryRef,
                               reduced: State<Boolean>, scope: CoroutineScope,
                               iris: Animatable<Float, AnimationVector1D>, feedback: HapticFeedback, reduceMotion: Boolean,
                               density: Density, sectorKeys: List<Any?>, touch: TouchState, palette: Palette,
                               page: MutableIntState) {
    BoxWithConstraints(
        Modifier.fillMaxSize()
            .onSizeChanged { setSize(size, it) }
            .clipToBounds()
            .pointerInput(readStamp(stamp)) { roseGestures(seal) }
            .then(modifier)
    ) {
        turningRoseContent(items, controller, measurer, t, ref, reduced, scope, iris, feedback, reduceMotion, density,
            sectorKeys, touch, palette, page, stamp, seal, size)
    }
}

/** The turning rose's content once its box has been measured. */
@Composable
private fun BoxWithConstraintsScope.turningRoseContent(
    groups: List<Pair<String, List<Tile>>>,
    controller: HomeController,
    measurer: TextMeasurer,
    turn: TurnState,
    geo: GeometryRef,
    reduced: State<Boolean>,
    scope: CoroutineScope,
    iris: Animatable<Float, AnimationVector1D>,
    feedback: HapticFeedback,
    reduceMotion: Boolean,
    density: Density,
    sectorKeys: List<Any?>,
    touch: TouchState,
    palette: Palette,
    page: MutableIntState,
    stamp: MutableIntState,
    seal: MutableState<Boolean>,
    viewport: MutableState<IntSize>,
) {
    fun px(dp: Dp): Float = with(density) { dp.toPx() }
    fun toDp(px: Float): Dp = with(density) { px.toDp() }

    // With no groups there is nothing to place, so this returns before any measuring; the empty
    // message appears only after the controller has loaded, never while loading.
    if (groups.isEmpty()) {
        if (controller.loaded) {
            Column(
                modifier = Modifier.align(Alignment.BottomStart).padding(horizontal = Dp(24f), vertical = Dp(8f)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                EveryAppEmpty(controller)
            }
        }
        return
    }
    val W = constraints.maxWidth.toFloat(); val H = constraints.maxHeight.toFloat()
    val capStyle = Type.readout.copy(fontStyle = FontStyle.Italic)
    val baseStyle = Type.row
    val capHeight = remember(capStyle, measurer) { measurer.measure("Ag", capStyle).size.height.toFloat() }
    val wordHeight = remember(baseStyle, measurer) { measurer.measure("Ag", baseStyle).size.height.toFloat() }
    // Room under the rose for one italic readout line plus 1.35 row lines, e.g. capHeight 20px and
    // wordHeight 24px give 20 + 32.4 = 52.4px.
    val cap = capHeight + wordHeight * READ
    val rim = controller.turningRing
    // A plain ring adds no band, so every reach and inset below that adds the band shrinks to the
    // bare tooth length.
    val band = if (rim == HomeSettings.TurningRing.PLAIN) Dp(0f) else TurningBand.EXTRA
    val edge = px(Dp(12f))
    val teeth = px(TOOTH_LONG + band).toDouble()
    val notch = (px(Dp(1f)) + px(NOTCH) * 0.8f).toDouble()
    val clear = px(Dp(6f)).toDouble()
    val maxR = px(Dp(240f))
    val pushBelow = px(Dp(28f))
    // A quarter of the usable half-width (capped at 240dp), never below 28dp.
    val share = (min(W / 2f - px(Dp(12f)) - px(TOOTH_LONG + band), px(Dp(240f))) / 4f).coerceAtLeast(pushBelow)
    // Example: W = 400px at density 1 with a plain ring gives share = min(200 − 12 − 7, 240) / 4 ≈
    // 45px.
    val geom = RoseTurning.place(W.toDouble(), H.toDouble(), edge.toDouble(), teeth, notch, clear, cap.toDouble(), maxR.toDouble(), true, share.toDouble())
    val placedRadius = geom.radius.toFloat()
    // The rim radius never drops below 48dp, even when the placed radius is smaller.
    val rimMax = max(placedRadius, px(Dp(48f)))
    val measures = Rose.Measures(rimMax.toDouble(), px(Dp(28f)).toDouble(), px(Dp(1.5f)).toDouble(), px(Dp(4f)).toDouble(), px(Dp(72f)).toDouble())
    val center = Offset(geom.cx.toFloat(), geom.cy.toFloat())
    val readY = geom.readY.toFloat()
    val nameStyle = baseStyle.copy(textAlign = TextAlign.Center, lineBreak = LineBreak.Heading, hyphens = Hyphens.None)
    val steps = RoseTurning.nameSteps(controller.size.scale.toDouble())
    val groupNames = groups.map { it.first }
    // One size list per group plus a trailing entry for "More", which the ring sizing below takes
    // with groupSizes.last().
    val groupSizes = remember(groupNames, nameStyle, measurer, steps) {
        (groupNames + "More").map { nameSizes(measurer, it, nameStyle, steps) }
    }
    val petalCount = remember(measures, groupSizes) {
        // n counts real groups only; below nine groups the petal count stays fixed at nine.
        val n = groupSizes.size - 1
        if (n < 9) 9 else {
            // With exactly nine groups, the trailing "More" entry is left out of the sizing.
            val sizing = if (n > 9) groupSizes else groupSizes.dropLast(1)
            RoseTurning.petals(measures, sizing.map { l -> l.map { it.size } })
        }
    }
    val pg = Rose.page(groups.size, page.intValue, petalCount)
    val slice = groups.subList(pg.start, pg.end)
    val pageNames = slice.map { it.first }
    // The "More" slot counts as a petal holding zero apps, so pagePetals includes it.
    val counts = slice.map { it.second.size } + (if (pg.more) listOf(0) else emptyList())
    val pagePetals = counts.size
    val mostApps = groups.maxOf { it.second.size }
    val ringSizes = groupSizes.subList(pg.start, pg.end) + (if (pg.more) listOf(groupSizes.last()) else emptyList())
    val ringLayout = remember(measures, counts, mostApps, ringSizes) {
        RoseTurning.ring(measures, counts, mostApps, ringSizes.map { l -> l.map { it.size } }, 2)
    }
    val pageGroups = slice.map { it.second }
    // This is -1 when the open group is not on the current page, which leaves openTiles empty.
    val open = pageNames.indexOf(turn.open)
    val openTiles = slice.getOrNull(open)?.second ?: emptyList()
    val openName = turn.open
    val openSizes = remember(openName, nameStyle, measurer, controller.size) {
        turn.open?.let { nameSizes(measurer, it, nameStyle, Rose.nameSteps(controller.size.scale.toDouble())) } ?: emptyList()
    }
    val hub = Rose.hub(measures, openSizes.map { it.size })
    val hubRadius = hub.first; val hubSize = hub.second
    val tWidth = (W - px(Dp(32f))).coerceAtLeast(1f)
    val tileNames = openTiles.map { controller.label(it) }
    val discRim = RoseTurning.discRim(measures.radius, measures.gap)
    val tileSizes = remember(tileNames, nameStyle, measurer, controller.size) {
        tileNames.map { nameSizes(measurer, it, nameStyle, Rose.nameSteps(controller.size.scale.toDouble())) }
    }
    val discNames = remember(tileSizes, hubRadius, discRim, measures) {
        RoseTurning.discNames(hubRadius + measures.pad, discRim - px(TOOTH) - measures.pad, measures.gap, measures.pad, tileSizes.map { l -> l.map { it.size } }, 2)
    }
    val step = discNames.step
    // An entry is null when the size chosen for a label has no matching measured spec.
    val discTexts = remember(tileSizes, discNames, measurer) {
        tileSizes.mapIndexed { i, sizes ->
            val picked = discNames.labels[i]
            val spec = sizes.getOrNull(picked.size)
            when {
                spec == null -> null
                picked.fits -> measurer.measure(spec.text, spec.style, if (spec.lines > 1) TextOverflow.Ellipsis else TextOverflow.Clip, spec.lines > 1, spec.lines, spec.room)
                // A label that does not fit gets one ellipsized line at the cut width.
                else -> measurer.measure(spec.text, spec.style, TextOverflow.Ellipsis, false, 1, Constraints(maxWidth = discNames.cut.roundToInt().coerceAtLeast(1)))
            }
        }
    }
    val fittedTiles = remember(tileNames, baseStyle, measurer) {
        Fitted(measurer, tileNames, baseStyle)
    }
    val fittedPage = remember(pageNames, pg.more, baseStyle, measurer) {
        Fitted(measurer, pageNames + (if (pg.more) listOf("More") else emptyList()), baseStyle)
    }
    val cut = groups.size - slice.size
    val countLabels = remember(counts, cut, pg.more, capStyle, measurer) {
        // cut counts every group not on this page, e.g. 14 groups with 8 shown reads "6 more
        // groups" on the last slot.
        counts.indices.map { i -> measurer.measure(if (pg.more && i == pagePetals - 1) "$cut more groups" else appsState(counts[i]), capStyle, maxLines = 1) }
    }
    val openMeasure = remember(openName, capStyle, measurer) {
        turn.open?.let { measurer.measure(it, capStyle, maxLines = 1) }
    }
    val readout = Type.readout
    val petalLabels = remember(pageNames, readout, measurer) {
        pageNames.map { measurer.measure(it, readout, softWrap = false, maxLines = 1) }
    }
    val petalInitials = remember(pageNames, readout, measurer) {
        pageNames.map { measurer.measure(Rotor.initials(it), readout, softWrap = false, maxLines = 1) }
    }
    val keepTurningOpen = remember(capStyle, measurer) {
        measurer.measure("Keep turning to open", capStyle, maxLines = 1)
    }
    val keepTurningClose = remember(capStyle, measurer) {
        measurer.measure("Keep turning to close", capStyle, maxLines = 1)
    }
    val gripReach = px(TOOTH_LONG + GRIP)
    val geometry = TurnGeometry(center, rimMax, gripReach, pagePetals, pg.more, pageNames, pageGroups, ringLayout, hubRadius.toFloat(), discRim.toFloat(), open, step)
    // Written on every composition so the gesture handler, which reads geo, sees the current
    // layout.
    geo.value = geometry
    // Whenever the open group changes, the index follows it; an open group no longer on this page
    // closes.
    LaunchedEffect(open, turn.open) {
        turn.index = open; resetTurnIfOpen(open, turn, pagePetals, scope, stamp, seal, reduced, iris)
    }
    // A new petal count invalidates the held ring position, so it returns to zero.
    LaunchedEffect(pagePetals) { turn.ringHeld = 0 }
    // floorMod keeps negative holds in range; the ring counts as turned only when it is off a
    // whole multiple of the petal count.
    val turned = remember(pagePetals) { derivedStateOf { Math.floorMod(turn.ringHeld, pagePetals) != 0 } }
    // Back is intercepted only while there is something to undo: a drag, an open group, a turned
    // ring or a later page.
    if (seal.value || turn.open != null || turned.value || page.intValue != 0) BackHandler { backTurn(turn, pagePetals, seal, turned, scope, stamp, reduced, iris, page) }
    // The pointer handler restarts only when its keys change, so these wrappers let it call the
    // latest closures with the current geometry and page.
    val onHit = rememberUpdatedState({ hit: TurnHit, held: Boolean ->
        hitTurn(geometry, pagePetals, turn, scope, stamp, seal, reduced, iris, page, controller, hit, held)
    })
    val onApp = rememberUpdatedState({ hit: TurnHit.App -> onAppLongPress(geometry, turn, feedback, controller, hit) })
    val onPetal = rememberUpdatedState({ hit: TurnHit.Petal -> editGroupAt(pageNames, controller, turn, pg, pagePetals, feedback, hit) })
    fun hitNow(at: Offset): TurnHit = hitAt(turn, iris, geometry, reduceMotion, step, discTexts, discNames, center, W, H, ringLayout, pagePetals, ringSizes, density, turned, at)
    val hitNowState = rememberUpdatedState(::hitNow)
    val reach = rememberUpdatedState(rimMax + px(TOOTH_LONG + GRIP))
    Canvas(
        Modifier.fillMaxSize().pointerInput(
            stamp.intValue, viewport.value, sectorKeys, controller.face, controller.size, density, controller.sheet,
            block = TurningRoseTapHandler(touch, geo, hitNowState, onHit, reach, onApp, onPetal),
        ),
        onDraw = { drawTurningRose(iris, reduceMotion, turn, pagePetals, rimMax, rim, ringLayout, open, openTiles, palette, center, band, keepTurningClose, openMeasure, fittedTiles, tWidth, pg, keepTurningOpen, countLabels, fittedPage, density, discRim, discNames, step, discTexts, hubRadius, petalLabels, petalInitials, readY) },
    )
    // Changing the stamp rebuilds all the accessibility targets from scratch.
    key(stamp.intValue) {
        PetalNames(controller, pageNames, turn, iris, ringLayout, ringSizes, center, Size(W, H), pagePetals, pg.more, counts, cut, reduceMotion) { i ->
            choosePetal(turn, scope, stamp, seal, reduced, iris, page, geometry, i)
        }
        DiscTargets(controller, turn, iris, openTiles, discNames, discTexts, center, Size(W, H), { i -> step(turn, scope, reduced, geometry, i) }, { reset(turn, scope, stamp, seal, reduced, iris, pagePetals) })
        ReadoutTarget(controller, turn, iris, geometry, center, readY, cap, rimMax, pg.more, counts, cut, { i -> choosePetal(turn, scope, stamp, seal, reduced, iris, page, geometry, i) }, { i -> step(turn, scope, reduced, geometry, i) }, { reset(turn, scope, stamp, seal, reduced, iris, pagePetals) })
        // The close button exists only once the open animation is heading fully open.
        if (turn.open != null && iris.targetValue == 1f) {
            // The close button covers the hub, at least 48dp across, centered on the rose.
            val side = toDp(2f * hubRadius.toFloat()).coerceAtLeast(Dp(48f))
            Box(
                Modifier
                    .offset {
                        // Shifted by half its side so the box is centered on the rose's center.
                        IntOffset((center.x - side.toPx() / 2).roundToInt(), (center.y - side.toPx() / 2).roundToInt())
                    }
                    .size(side)
                    .clip(CircleShape)
                    .semantics { contentDescription = "Close" }
                    .tappable({ reset(turn, scope, stamp, seal, reduced, iris, pagePetals) }, "close"),
                contentAlignment = Alignment.Center,
            ) {
                openSizes.getOrNull(hubSize)?.let { label ->
                    MeasuredText(
                        label,
                        palette.accent,
                        Modifier.clearAndSetSemantics { }.graphicsLayer { alpha = ((iris.value - 0.5f) / 0.5f).coerceIn(0f, 1f) },
                    )
                }
            }
        }
    }
}

/** Converts dp to px with this density. */
private fun Density.pxOf(value: Dp): Float = with(this) { value.toPx() }

/** Converts px to dp with this density. */
private fun Density.dpOf(value: Float): Dp = with(this) { value.toDp() }

/**
 * Back on the turning rose. With nothing armed, open or turned it only returns
 * to the first page; otherwise it resets the rose.
 */
private fun backTurn(
    state: TurnState, petalCount: Int,
    armed: MutableState<Boolean>, turned: State<Boolean>,
    scope: CoroutineScope, stamp: MutableIntState,
    reduced: State<Boolean>,
    iris: Animatable<Float, AnimationVector1D>,
    page: MutableIntState,
) {
    // The rest case needs all three: not armed, no level open and the ring not turned.
    val atRest = !readFlag(armed) && state.open == null && !turned.value
    if (atRest) {
        // Nothing is armed, open or turned: just return to the first page.
        setPageIndex(page, 0)
    } else {
        // Armed, open or turned: back resets the rose.
        reset(state, scope, stamp, armed, reduced, iris, petalCount)
    }
}

/**
 * Classifies a point, relative to the rose's center, into one of the rose's
 * regions. With a level open that is the hub, an app or the rest of the disc,
 * the blades around it, or nothing; otherwise a petal, the held hub, or nothing.
 */
internal fun hitAt(
    state: TurnState,
    iris: Animatable<Float, AnimationVector1D>,
    geometry: TurnGeometry,
    reduceMotion: Boolean,
    discStep: Float,
    discTexts: List<TextLayoutResult?>,
    discNames: RoseTurning.DiscNames,
    center: Offset,
    widthPx: Float,
    heightPx: Float,
    layout: Rose.Layout,
    petalCount: Int,
    measured: List<List<Measured>>,
    density: Density,
    turned: State<Boolean>,
    point: Offset,
): TurnHit {
    val dist = point.getDistance()

    fun petals(): TurnHit {
        // While reduceMotion is set, the held ring offset is used; the petal hit and its box test
        // both take the same offset, so they agree.
        val offset = if (reduceMotion) state.ringHeld.toFloat() else state.ring
        val turn = RoseTurning.turned(layout, RoseTurning.angle(offset, petalCount))
        return when (val hit = Rose.hit(turn, point.x.toDouble(), point.y.toDouble())) {
            // A petal counts only where its label's box, as drawn and padded
            // by 8dp, is actually on screen.
            is Rose.Hit.Petal -> {
                val label = layout.names.getOrNull(hit.index) ?: return TurnHit.None
                val m = measured.getOrNull(hit.index)?.getOrNull(label.size)
                    ?: return TurnHit.None
                // The pad widens only the box's width, not its height.
                val pad = density.pxOf(8.dp)
                if (petalBox(
                        label, m.w + pad, m.h, center,
                        RoseTurning.angle(offset, petalCount), density.pxOf(48.dp), Size(widthPx, heightPx),
                    ) != null
                ) TurnHit.Petal(hit.index) else TurnHit.None
            }
            // The hub registers only while the ring is turned.
            Rose.Hit.Center -> if (turned.value) TurnHit.Hub else TurnHit.None
            else -> TurnHit.None
        }
    }

    return if (state.open != null) {
        // Nothing on an open level is hit until the disc is opening fully.
        if (iris.targetValue < 1f) return TurnHit.None
        val count = geometry.count(geometry.names.indexOf(state.open))
        // The rings are tested from the inside out, and each bound only holds because the smaller
        // ones failed first.
        when {
            dist <= geometry.hub -> TurnHit.Hub
            dist <= geometry.discRim -> {
                // The finger's bearing says which disc item it is over.
                val placed = if (reduceMotion) state.discHeld.toFloat() else state.disc
                // The bearing is scaled to item steps and added to the placed offset; e.g. way 1,
                // apart 0.5, discStep 0.25 and placed 3 give under 5.
                val under = (state.way * Gear.apart(RadialTree.bearing(point.x, point.y), 0f) / discStep + placed)
                    .roundToInt()
                val item = Gear.itemOf(under, count)
                // A missing label or name still counts as Disc, so the touch stays on the disc
                // rather than falling through.
                val label = discTexts.getOrNull(item) ?: return TurnHit.Disc
                val place = discNames.labels.getOrNull(item) ?: return TurnHit.Disc
                // Only items in the visible window are tested against their
                // drawn text box.
                if (under !in RoseTurning.discWindow(placed, discNames.places)) return TurnHit.Disc
                val reading = RoseTurning.discAngle(under, placed, discStep, state.way)
                val (rx, ry) = Rose.point(
                    kotlin.math.hypot(place.x.toDouble(), place.y.toDouble()),
                    reading.toDouble(),
                )
                // Off upright, a reading past a quarter turn either way gets half a turn added;
                // e.g. reading 2.0 gives a rotation of 2.0 + π.
                val rotation = if (discNames.upright) 0.0 else {
                    (if (kotlin.math.abs(reading) > Math.PI / 2) Math.PI else 0.0) + reading
                }
                if (
                    rotatedTextBox(
                        center + Offset(rx.toFloat(), ry.toFloat()),
                        label.size.width.toFloat(), label.size.height.toFloat(), rotation, Size(widthPx, heightPx),
                    ) != null
                ) TurnHit.App(item) else TurnHit.Disc
            }
            dist <= geometry.radius + geometry.reach -> TurnHit.Blades
            else -> TurnHit.None
        }
    } else {
        petals()
    }
}

private fun hitTurn(
    geometry: TurnGeometry,
    petalCount: Int,
    state: TurnState,
    scope: CoroutineScope,
    stamp: MutableIntState,
    armed: MutableState<Boolean>,
    reduced: State<Boolean>,
    iris: Animatable<Float, AnimationVector1D>,
    page: MutableIntState,
    controller: HomeController,
    hit: TurnHit,
    released: Boolean,
): Any? =
    when (hit) {
        is TurnHit.Petal -> choosePetal(state, scope, stamp, armed, reduced, iris, page, geometry, hit.index)
        is TurnHit.App -> appOf(state, geometry, hit.index)?.let { controller.open(it) }
        TurnHit.Hub, TurnHit.Blades -> reset(state, scope, stamp, armed, reduced, iris, petalCount)
        // A tap on the disc off any app does nothing.
        TurnHit.Disc -> Unit
        // Off the rose: a release closes an open level.
        TurnHit.None -> {
            // Only a release closes the level; a press off the rose leaves it open.
            if (state.open != null && released) reset(state, scope, stamp, armed, reduced, iris, petalCount)
            Unit
        }
    }

/**
 * A long press on an app opens the sheet for the same tile a tap would open.
 */
private fun onAppLongPress(
    geometry: TurnGeometry,
    state: TurnState,
    feedback: HapticFeedback,
    controller: HomeController,
    hit: TurnHit.App,
): Unit? {
    // With no tile there is no haptic and no sheet; null tells the caller it was not handled.
    val tile = appOf(state, geometry, hit.index) ?: return null
    feedback.performHapticFeedback(HapticFeedbackType.LongPress)
    controller.sheet = Sheet.ForTile(tile)
    return Unit
}

/**
 * If no level is open and the press was on a group petal other than the
 * trailing "more" petal, edit that group and report it handled.
 */
private fun editGroupAt(
    groups: List<String>,
    controller: HomeController,
    state: TurnState,
    page: Rose.Page,
    count: Int,
    feedback: HapticFeedback,
    hit: TurnHit.Petal,
): Boolean {
    val name = groups.getOrNull(hit.index)
        ?.takeIf { state.open == null && !(page.more && hit.index == count - 1) }
    // A null name, from a bad index, an open level or the more petal, counts as not handled.
    val handled = name?.let(controller::editGroup) == true
    if (handled) feedback.performHapticFeedback(HapticFeedbackType.LongPress)
    return handled
}

// Draws the turning rose: ring band, name disc, blades, teeth, pointer and readout.
private fun DrawScope.drawTurningRose(
    sweep: Animatable<Float, AnimationVector1D>,
    reduceMotion: Boolean,
    state: TurnState,
    ringCount: Int,
    radius: Float,
    ring: HomeSettings.TurningRing,
    layout: Rose.Layout,
    selected: Int,
    items: List<*>,
    palette: Palette,
    center: Offset,
    bandExtra: Dp,
    heldLabel: TextLayoutResult?,
    label: TextLayoutResult?,
    fitted: Fitted,
    readoutWidth: Float,
    page: Rose.Page,
    pageLabel: TextLayoutResult?,
    pageLabels: List<TextLayoutResult?>,
    fittedPage: Fitted,
    density: Density,
    discRadius: Double,
    names: RoseTurning.DiscNames,
    step: Float,
    discLabels: List<TextLayoutResult?>,
    hubRadius: Double,
    petalLabels: List<TextLayoutResult?>,
    wings: List<TextLayoutResult?>,
    readoutY: Float,
) {
    val tP = sweep.value
    val ink = Stroke(Dp(1f).toPx())      // 1dp hairline
    // With reduced motion, the ring snaps to the held slot instead of the live angle.
    val ringAngle = if (reduceMotion) state.ringHeld.toFloat() else state.ring
    val a = RoseTurning.angle(ringAngle, ringCount)
    val br = radius * 0.86f            // inner edge of the opened blades
    // The ring band is drawn first so the blades and the rim paint over it.
    val metal = TurningBand.metal(ring)
    if (ring != HomeSettings.TurningRing.PLAIN) {
        // With no petals, the band starts at the blade edge.
        val baseOuter = layout.petals.maxOfOrNull { it.outer }?.toFloat() ?: br
        // The ring must clear the widest petal and meet the body's edge as it
        // fades.
        val over = TurningBand.EXTRA
        // The inner edge starts at the widest petal and moves out to the blade edge as the sweep
        // runs, and it never moves inward. For example, with an outer edge of 120, br of 172 and
        // tP of 0.5, it sits at 146 plus 3dp.
        with(TurningBand) { band(
            palette, ring,
            center, baseOuter + (br.coerceAtLeast(baseOuter) - baseOuter) * tP + density.pxOf(3.dp),
            radius + density.pxOf(TOOTH_LONG + over),
            a,
        ) }
    }

    // The disc of app names shows through a round hole that opens with the sweep.
    if (selected >= 0 && tP > 0f && items.isNotEmpty()) {
        val hole = RoseTurning.aperture(layout.petals[0].inner, br.toDouble(), tP.toDouble()).toFloat()
        val clip = Path().apply { addOval(Rect(center, hole)) }
        withTransform({ clipPath(clip, ClipOp.Intersect) }) {
            val disc = if (reduceMotion) state.discHeld.toFloat() else state.disc
            val discR = discRadius.toFloat()
            drawCircle(palette.secondary, discR, center, style = ink)
            val slots = RoseTurning.discWindow(disc, names.places)
            // Ticks on the disc, with a longer one where the item list starts over.
            for (s in slots) {
                val at = RoseTurning.discAngle(s, disc, step, state.way).toDouble()
                drawLine(
                    palette.hairline,
                    pointAt(center, at, discR - density.pxOf(TOOTH)),
                    pointAt(center, at, discR), ink.width)
                if (Gear.itemOf(s, items.size) == 0) {
                    // This is the boundary half a slot before s, where the item list starts over.
                    // Its sign follows the turning direction.
                    val nearEdge = (state.way * (s - 0.5f - disc) * step).toDouble()
                    drawLine(
                        palette.secondary,
                        pointAt(center, nearEdge, discR - density.pxOf(TOOTH_LONG) - density.pxOf(3.dp)),
                        pointAt(center, nearEdge, discR),
                        ink.width)
                }
            }
            // True when every item fits in the visible places. The shading uses it to treat the
            // disc differently when it doesn't wrap.
            val peek = items.size <= names.places
            for (s in slots) {
                val item = Gear.itemOf(s, items.size)
                // Slots whose item has no label or no placement are left blank.
                val lbl = discLabels.getOrNull(item) ?: continue
                val place = names.labels.getOrNull(item) ?: continue
                val itemAngle = RoseTurning.discAngle(s, disc, step, state.way).toDouble()
                val shade = RoseTurning.discShade(itemAngle, step, peek)
                val r = hypot(place.x, place.y)
                val (px, py) = Rose.point(r, itemAngle)
                val point = center + Offset(px.toFloat(), py.toFloat())
                // Names on the lower half are turned over so they never read upside down.
                val angle = if (names.upright) {
                    0f
                } else {
                    // Angles more than a quarter turn from zero either way are flipped by half a
                    // turn, then converted to degrees for rotate. For example, 2.0 rad becomes
                    // about 5.14 rad, or about 294.6°.
                    val read = itemAngle + if (abs(itemAngle) > PI / 2) PI else 0.0
                    read.toFloat() * 180f / PI.toFloat()
                }
                // Names that would fall outside the canvas are skipped.
                if (rotatedTextBox(
                        point, lbl.size.width.toFloat(), lbl.size.height.toFloat(),
                        angle * PI / 180,
                        size,
                    ) == null) continue
                withTransform({ this.rotate(angle, point) }) {
                    drawAt(
                        lbl,
                        (if (s == state.discHeld) palette.text else palette.secondary).copy(alpha = shade),
                        point.x - lbl.size.width / 2f, point.y,
                    )
                }
            }
            // Accent marker at the top of the disc, and the hub ring.
            drawLine(
                palette.accent,
                center.copy(y = center.y - discR - density.pxOf(2.dp)),
                center.copy(y = center.y - discR + density.pxOf(7.dp)),
                density.pxOf(2.dp))
            drawCircle(palette.accent, hubRadius.toFloat(), center, style = ink)
        }
    }

    val wedges = layout.petals.map { it.copy(start = it.start + a, end = it.end + a) }
    if (tP <= 0f) {
        // Closed: plain wedge outlines.
        for (w in wedges) drawPath(glassWedge(w, center), palette.secondary, style = ink)
    } else {
        // Opening: each wedge becomes a blade.
        val blades = wedges.map { outline(RoseTurning.blade(it, tP.toDouble(), br.toDouble(), radius.toDouble()), center) }
        val held = blades.getOrNull(selected)
        // Each blade is clipped by the next one, and by the chosen blade, so the
        // overlaps read as stacked.
        for (i in blades.indices) {
            // The chosen blade is skipped here and drawn last, above every other blade.
            if (i == selected) continue
            val blade = blades[i]
            // GRAY fades only 35% of the way toward hairline, so closed blades stay darker than in
            // the plain ring.
            val shut = if (metal) TurningBand.blade(ring)
                else if (ring == HomeSettings.TurningRing.GRAY) lerp(palette.secondary, palette.hairline, 0.35f * tP)
                else lerp(palette.secondary, palette.hairline, tP)
            // The index wraps, so the last blade is clipped by the first and the stacking closes
            // the circle.
            val nextIndex = (i + 1) % blades.size
            val front = if (blades.size > 1) blades[nextIndex] else null
            val nextIsHeld = held != null && nextIndex == selected
            // When the next blade is the chosen one, the front clip already cuts it away, so the
            // second clip is skipped.
            val heldOnTop = held?.takeIf { !nextIsHeld }
            // With a single blade there is nothing in front, and it is drawn unclipped.
            if (front == null) drawPath(blade, shut, style = ink)
            else withTransform({ clipPath(front, ClipOp.Difference) }) {
                heldOnTop?.let {
                    withTransform({ clipPath(it, ClipOp.Difference) }) {
                        drawPath(blade, shut, style = ink)
                    }
                } ?: drawPath(blade, shut, style = ink)
            }
        }
        // The chosen blade on top, toward accent and heavier as it opens.
        if (held != null) {
            drawPath(held, lerp(palette.secondary, palette.accent, tP), style = Stroke(Dp(1f + tP * 0.5f).toPx()))   // 1dp → 1.5dp as it opens
        }
        // Blade names fade in over the second half of the sweep; each blade shows
        // its name or its short form, or nothing when neither fits.
        val opening = (tP - 0.5f) / 0.5f
        val show = opening.coerceIn(0f, 1f)
        val hub = (br + radius) / 2
        val wingTint = if (metal) TurningBand.ink(ring) else palette.secondary
        if (show > 0f) for ((i, w) in wedges.withIndex()) {
            val petal = petalLabels.getOrNull(i) ?: continue
            val wing = wings.getOrNull(i) ?: continue
            val use = RoseTurning.bladeName(
                petal.size.width.toDouble(), wing.size.width.toDouble(),
                petal.size.height.toDouble(),
                br.toDouble(), radius.toDouble(), ringCount, density.pxOf(4.dp).toDouble()) ?: continue
            // Any kind other than NAME draws the short form.
            val lbl = if (use != Rotor.Kind.NAME) wing else petal
            val chord = pointAt(center, w.middle, hub)
            val tilt = Rotor.tilt(w.middle)
            withTransform({ rotate(tilt, chord) }) {
                drawText(lbl, if (i == selected) palette.text else wingTint,
                    topLeft = chord - Offset(lbl.size.width / 2f, lbl.size.height / 2f), alpha = show)
            }
        }
    }

    // Small center ring while the blades are not fully open.
    if (tP < 1f) drawCircle(palette.hairline, density.pxOf(3.dp), center, style = ink)
    val plainColor = if (ring == HomeSettings.TurningRing.GRAY) palette.secondary else palette.hairline
    if (metal) {
        // The catch circle sits 0.6dp lower, under the ink circle, so it shows as an edge below
        // the rim.
        drawCircle(TurningBand.`catch`(ring), radius, center + Offset(0f, density.pxOf(0.6.dp)), style = ink)
        drawCircle(TurningBand.ink(ring), radius, center, style = ink)
        // Engraved teeth, long and heavier at the major marks.
        val catchNotches = RoseTurning.teeth(ringAngle, ringCount)
        for ((a0, major) in catchNotches) {
            with(TurningBand) { engrave(pointAt(center, a0, radius), pointAt(center, a0, radius + density.pxOf(if (major) TOOTH_LONG else TOOTH)), if (major) 1.5f * ink.width else ink.width, ring) }
        }
    } else {
        drawCircle(plainColor, radius, center, style = ink)
        val catchNotches = RoseTurning.teeth(ringAngle, ringCount)
        for ((a0, major) in catchNotches) {
            drawLine(if (major) palette.secondary else plainColor,
                pointAt(center, a0, radius),
                pointAt(center, a0, radius + density.pxOf(if (major) TOOTH_LONG else TOOTH)), ink.width)
        }
    }
    // The pointer: a filled triangle just outside the teeth.
    val tip = radius + density.pxOf(TOOTH_LONG + bandExtra) + density.pxOf(1.dp)
    // The pointer sits at angle 0, just past the longest tooth and the band.
    val pointer = Rose.pointer(tip.toDouble(), 0.0, density.pxOf(NOTCH).toDouble()).map { center + Offset(it.first.toFloat(), it.second.toFloat()) }
    drawPath(Path().apply {
        moveTo(pointer[0].x, pointer[0].y)
        lineTo(pointer[1].x, pointer[1].y)
        lineTo(pointer[2].x, pointer[2].y)
        close()
    }, palette.accent)
    // This checks the target, not the current value, so the readout switches to the app name as
    // soon as the sweep heads toward open, before it arrives.
    if (selected >= 0 && sweep.targetValue == 1f && items.isNotEmpty()) {
        // Opening toward full on a page with items: the held app's name.
        val item = Gear.itemOf(state.discHeld, items.size)
        turningRoseReadout(
            readoutY, readoutWidth, palette, center,
            if (state.waiting) heldLabel else label, fitted.of(item, readoutWidth), palette.text)
    } else {
        // Otherwise the held page's name; the last slot of a page with more is dimmer.
        val item = Gear.itemOf(state.ringHeld, ringCount)
        // Only the last slot counts as "more", and only when the page has more.
        val more = page.more && item == ringCount - 1
        turningRoseReadout(readoutY, readoutWidth, palette, center,
            if (state.waiting) pageLabel else pageLabels.getOrNull(item),
            fittedPage.of(item, readoutWidth), if (more) palette.secondary else palette.text)
    }
}

// Turning rose view. Layout and heading math comes from :core (Rose, RoseTurning).

// Viewport point at heading `turn` and distance `radius` from `center`.
private fun pointAt(center: Offset, turn: Double, radius: Float): Offset {
    val p = Rose.point(radius.toDouble(), turn)
    return center + Offset(p.first.toFloat(), p.second.toFloat())
}

// Emit both readout rows: offerings (secondary, muted) then the live name in
// `nameColor`, each scaled to fit `maxSpan` wide, stacked about `centerY`.
private fun DrawScope.turningRoseReadout(
    centerY: Float,
    maxSpan: Float,
    palette: Palette,
    center: Offset,
    nameRow: TextLayoutResult?,
    focusRow: TextLayoutResult?,
    nameColor: Color,
) {
    // The offerings row may grow to 1.35× but otherwise shrinks to fit maxSpan, e.g. width 100 and
    // maxSpan 270 gives 1.35, width 300 gives 0.9. Width is floored at 1 so an empty layout never
    // divides by zero, and a missing row scales to 0 so it takes no height.
    val focusScale = focusRow?.let { minOf(READ, maxSpan / it.size.width.coerceAtLeast(1)) } ?: 0f
    val focusGap = (focusRow?.size?.height ?: 0) * focusScale
    val nameGap = nameRow?.size?.height ?: 0
    val totalH = nameGap + focusGap
    // Both rows are stacked as one block centred on centerY, and each row is drawn at its own
    // midpoint.
    val top = centerY - totalH / 2f
    if (nameRow != null) {
        // Width floored at 1 to avoid dividing by zero.
        val k = minOf(1f, maxSpan / nameRow.size.width.coerceAtLeast(1)) // shrink only, never grow
        drawAt(nameRow, palette.secondary, center.x - nameRow.size.width * k / 2, top + nameGap / 2f, k)
    }
    if (focusRow != null) {
        drawAt(
            focusRow,
            nameColor,
            center.x - focusRow.size.width * focusScale / 2,
            top + nameGap + focusGap / 2f,
            focusScale,
        )
    }
}

/**
 * Only a count of exactly 1 is singular, so 0 reads "0 apps".
 */
private fun appsState(count: Int) = if (count == 1) "1 app" else "$count apps"

/** A name's measured forms, larger first: at each size step one line, then two lines. */
internal fun nameSizes(measurer: TextMeasurer, text: String, style: TextStyle, steps: List<Double>): List<Measured> =
    glassNames(measurer, text, style, steps).map { Measured(it.text, it.style, it.room, it.lines, it.w, it.h) }

/** A measured name, laid out in the room it was measured in. */
@Composable
internal fun MeasuredText(name: Measured, color: Color, modifier: Modifier = Modifier) =
    GlassText(GlassName(name.text, name.style, name.room, name.lines, name.w, name.h), color, modifier)

@Composable
private fun PetalNames(
    controller: HomeController,
    groups: List<String>,
    turn: TurnState,
    iris: Animatable<Float, AnimationVector1D>,
    rest: Rose.Layout,
    names: List<List<Measured>>,
    center: Offset,
    viewport: Size,
    n: Int,
    more: Boolean,
    counts: List<Int>,
    others: Int,
    reduceMotion: Boolean,
    onChoose: (Int) -> Unit,
) {
    val palette = LocalPalette.current
    val density = LocalDensity.current
    // Names are hidden while a petal is open or the iris is still animating.
    if (turn.open != null || iris.value > 0f) return
    rest.names.forEachIndexed { i, label ->
        if (label == null) return@forEachIndexed
        val row = names.getOrNull(i) ?: return@forEachIndexed
        // The measured variant is picked by label.size, and a missing one skips this petal.
        val word = row.getOrNull(label.size) ?: return@forEachIndexed
        // Only the last petal becomes the "more" entry, and only when more is set.
        val isMore = more && i == n - 1
        // Reduce motion places the names at the held ring; otherwise they follow the live ring.
        val location = if (reduceMotion) turn.ringHeld.toFloat() else turn.ring
        // A null box from petalBox means no name is placed for this petal.
        val positioned =
            petalBox(label, word.w + with(density) { 8.dp.toPx() }, word.h, center, RoseTurning.angle(location, n), with(density) { 48.dp.toPx() }, viewport)
                ?: return@forEachIndexed
        val header = Modifier
            .offset { IntOffset(positioned.left.roundToInt(), positioned.top.roundToInt()) }
            .size(with(density) { (positioned.right - positioned.left).toDp() }, with(density) { (positioned.bottom - positioned.top).toDp() })
            .semantics {
                stateDescription = if (isMore) "$others more groups" else appsState(counts.getOrNull(i) ?: 0)
            }
        // The "more" entry has no group of its own, so it passes an empty name.
        val groupName = if (!isMore) groups.getOrNull(i) ?: "" else ""
        val clickLabel = if (isMore) "show more groups" else "show apps"
        // Tapping a name chooses its petal.
        Box(
            modifier = header.groupTappable(controller, groupName, { onChoose(i) }, clickLabel),
            contentAlignment = Alignment.Center,
        ) { MeasuredText(word, if (isMore) palette.secondary else palette.text) }
    }
}

// Returns the tap box of a petal label turned by the given angle, or null when it
// does not fit inside the screen.
private fun petalBox(label: Rose.Label, width: Float, height: Float, rose: Offset, turn: Double, tap: Float, screen: Size): Rect? {
    // Polar angle is measured from straight up, turning toward +x; a label at (0, -50) has radius
    // 50 and angle 0 before turn is added.
    val point = Rose.point(hypot(label.x.toDouble(), label.y.toDouble()), atan2(label.x.toDouble(), -label.y.toDouble()) + turn)
    val x = point.first
    val y = point.second
    // Small labels still get a full tap-sized box, centred on the same point.
    val boxWidth = maxOf(width, tap)
    val boxHeight = maxOf(height, tap)
    val left = (rose.x + x - boxWidth / 2f).toFloat()
    val top = (rose.y + y - boxHeight / 2f).toFloat()
    val box = Rect(left, top, left + boxWidth, top + boxHeight)
    // A petal partly off screen gets no box at all; edges lying exactly on the screen border still
    // count as inside.
    if (!(box.left >= 0f && box.top >= 0f && box.right <= screen.width && box.bottom <= screen.height)) return null

    return box
}

// Draws the tap targets around the open disc: each visible tile gets an offset,
// a size, a rotation, accessibility actions and tap handlers.
@Composable
private fun DiscTargets(controller: HomeController, turn: TurnState, iris: Animatable<Float, AnimationVector1D>, apps: List<Tile>, discLayout: RoseTurning.DiscNames, marks: List<TextLayoutResult?>, rose: Offset, screen: Size, step: (Int) -> Unit, clear: () -> Unit) {
    // Targets appear only once the disc is open and iris is heading to fully open; an empty list
    // returns before any slot is mapped to an index.
    if (turn.open == null || iris.targetValue != 1f || apps.isEmpty()) return

    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val tap = density.run { 48.dp.toPx() }
    val gap = density.run { 8.dp.toPx() }
    // The 8dp gap widens only the horizontal extent; both sides are still floored at the 48dp tap
    // size.
    for ((slot, angle) in RoseTurning.discTargets(turn.discHeld, apps.size, discLayout.places, discLayout.step, turn.way)) {
        val index = Gear.itemOf(slot, apps.size)
        // Slots without a measured mark or a disc label are skipped rather than drawn at a guessed
        // size.
        val mark = marks.getOrNull(index) ?: continue
        val target = discLayout.labels.getOrNull(index) ?: continue
        val tile = apps[index]
        val point = Rose.point(hypot(target.x.toDouble(), target.y.toDouble()), angle)
        val center = rose + Offset(point.first.toFloat(), point.second.toFloat())
        // Labels on the lower half are flipped so they never read upside down.
        val rotation = if (discLayout.upright) 0.0 else angle + if (abs(angle) > PI / 2) PI else 0.0
        // Used only as an on-screen check on the rotated text; the tap box below is sized from the
        // unrotated mark.
        rotatedTextBox(center, mark.size.width.toFloat(), mark.size.height.toFloat(), rotation, screen) ?: continue
        val boxWidth = max(mark.size.width + gap, tap)
        val boxHeight = max(mark.size.height.toFloat(), tap)

        // Keying by slot keeps each target's state with its slot when the set of visible slots
        // changes.
        key(slot) {
            Box(
                Modifier
                    .offset { IntOffset((center.x - boxWidth / 2f).roundToInt(), (center.y - boxHeight / 2f).roundToInt()) }
                    .size(density.run { boxWidth.toDp() }, density.run { boxHeight.toDp() })
                    .graphicsLayer { rotationZ = (rotation * 180 / PI).toFloat() }
                    .semantics(mergeDescendants = false) {
                        contentDescription = controller.label(tile)
                        customActions = tileActions(controller, tile, true) + listOf(
                            CustomAccessibilityAction("Next app") { step(1); true },
                            CustomAccessibilityAction("Previous app") { step(-1); true },
                            CustomAccessibilityAction("Close") { clear(); true },
                        )
                    }.tappable({ controller.open(tile) }, "open", {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        controller.sheet = Sheet.ForTile(tile)
                    }, "more actions"),
            )
        }
    }
}

// Returns the bounding box of a text rotated by the given angle around its center,
// or null when it does not fit inside the screen.
private fun rotatedTextBox(center: Offset, width: Float, height: Float, turn: Double, screen: Size): Rect? {
    // These are half-extents of the rotated rectangle's bounding box: 100 by 20 turned by π/2
    // gives 10 and 50.
    val halfWidth = ((width * abs(cos(turn)) + height * abs(sin(turn))) / 2).toFloat()
    val halfHeight = ((width * abs(sin(turn)) + height * abs(cos(turn))) / 2).toFloat()
    val box = Rect(center.x - halfWidth, center.y - halfHeight, center.x + halfWidth, center.y + halfHeight)
    if (!(box.left >= 0f && box.top >= 0f && box.right <= screen.width && box.bottom <= screen.height)) return null

    return box
}

// The readout target: the aimed tile of the open group, or the aimed group on the ring,
// with its key and accessibility handling.
@Composable
private fun ReadoutTarget(
    controller: HomeController, state: TurnState, iris: Animatable<Float, AnimationVector1D>,
    geometry: TurnGeometry, center: Offset, readY: Float, readH: Float,
    radius: Float, more: Boolean, counts: List<Int>, others: Int,
    onChoose: (Int) -> Unit, onStep: (Int) -> Unit, onClose: () -> Unit,
) {
    val density = LocalDensity.current
    // The target is never smaller than 96dp by 48dp.
    val boxW = maxOf(2f * radius, with(density) { 96.dp.toPx() })
    // At density 2 a radius of 30px gives a width of max(60, 192) = 192px, so the minimum wins.
    val boxH = maxOf(readH, with(density) { 48.dp.toPx() })
    // A group is open but the animation is not heading fully open: it is collapsing,
    // so no target is drawn.
    val open = state.open
    val collapsing = open != null && iris.targetValue != 1f
    if (collapsing) return
    // Right and left arrow keys step forward and back.
    val onKey = remember(onStep) {
        { ev: KeyEvent ->
            if (ev.type != KeyEventType.KeyDown) false
            else when (ev.key) {
                // Only key-down steps, so one press moves exactly one place. Returning true
                // consumes the key in the preview pass, before focused children see it.
                Key.DirectionRight -> { onStep(1); true }
                Key.DirectionLeft -> { onStep(-1); true }
                else -> false
            }
        }
    }
    val keyed = Modifier.onPreviewKeyEvent(onKey)
    // offset takes a lambda so the position is read at placement, centred on the readout point.
    // With center.x 200, boxW 120, readY 300 and boxH 48 the box sits at (140, 276).
    val pos: Density.() -> IntOffset = remember(center, boxW, readY, boxH) {
        {
            IntOffset(
                (center.x - boxW / 2f).roundToInt(),
                (readY - boxH / 2f).roundToInt(),
            )
        }
    }
    val frame = Modifier
        .offset(pos)
        .size(with(density) { boxW.toDp() }, with(density) { boxH.toDp() })
    when {
        // Fully open: the target stands for the aimed tile of the open group.
        state.open != null && !collapsing -> {
            // An open name missing from names gives -1. getOrNull then yields null, the group is
            // empty and no target is drawn.
            val j = geometry.names.indexOf(state.open)
            val group = geometry.groups.getOrNull(j).orEmpty()
            if (group.isEmpty()) return
            val tile = group[Gear.itemOf(state.discHeld, group.size)]
            // A tap opens the tile, a long tap shows its sheet.
            Box(
                modifier = frame.then(keyed).semantics {
                    contentDescription = controller.label(tile)
                    // Each action returns true to report that it was handled.
                    customActions = tileActions(controller, tile, true) + listOf(
                        CustomAccessibilityAction("Next app") { onStep(1); true },
                        CustomAccessibilityAction("Previous app") { onStep(-1); true },
                        CustomAccessibilityAction("Close") { onClose(); true },
                    )
                }.tappable(
                    { controller.open(tile) },
                    "open",
                    remember(controller, tile) { { controller.sheet = Sheet.ForTile(tile) } },
                    "more actions",
                ),
            )
        }
        // Otherwise the target stands for the aimed group on the ring.
        else -> {
            val aimed = Gear.itemOf(state.ringHeld, geometry.n)
            // With `more` set, the last slot stands for the further groups.
            val isMore = more && aimed == geometry.n - 1
            // An aimed slot with no name ends the composable without a target.
            val label = if (isMore) "More" else (geometry.names.getOrNull(aimed) ?: return)
            val base = frame.then(keyed).semantics {
                contentDescription = label
                // A group with no entry in counts reads as holding 0 apps.
                stateDescription = if (isMore) "$others more groups" else appsState(counts.getOrNull(aimed) ?: 0)
            }
            Box(
                modifier = base.groupTappable(
                    controller,
                    if (isMore) "" else label,
                    remember(onChoose, aimed) { { onChoose(aimed) } },
                    if (isMore) "show more groups" else "show apps",
                    listOf(
                        CustomAccessibilityAction("Next group") { onStep(1); true },
                        CustomAccessibilityAction("Previous group") { onStep(-1); true },
                    ),
                ),
            )
        }
    }
}

/** Builds a closed outline through the given points, each offset by [center]. */
private fun outline(points: List<Pair<Double, Double>>, center: Offset): Path = Path().apply {
    points.forEachIndexed { i, (x, y) ->
        if (i == 0) moveTo(center.x + x.toFloat(), center.y + y.toFloat())
        else lineTo(center.x + x.toFloat(), center.y + y.toFloat())
    }
    // Joins the last point back to the first, so callers needn't repeat it.
    close()
}
