package dev.localtype.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import dev.localtype.launcher.core.Rose
import dev.localtype.launcher.core.RoseTurning
import dev.localtype.launcher.core.Rotor
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.HomeSettings
import kotlinx.coroutines.CoroutineScope
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

private val TOOTH = Dp(4f)
private val TOOTH_LONG = Dp(7f)
private val NOTCH = Dp(9f)
private val GRIP = Dp(16f)

/** The turning rose's content once its box has been measured. */
@Composable
private fun BoxWithConstraintsScope.turningRoseContent(
    groups: List<Pair<String, List<Tile>>>,
    controller: HomeController,
    measurer: TextMeasurer,
    turn: TurnState,
    geo: GeometryRef,
    frame: State<Int>,
    scope: CoroutineScope,
    spin: Animatable<Float, AnimationVector1D>,
    feedback: HapticFeedback,
    stress: Boolean,
    density: Density,
    apps: List<Any?>,
    arc: TouchState,
    palette: Palette,
    page: MutableIntState,
    anchor: MutableIntState,
    dragging: MutableState<Boolean>,
    host: MutableState<IntSize>,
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
    val cap = capHeight + wordHeight * 1.35f
    val rim = controller.turningRing
    // A plain ring adds no band, so every reach and inset below that adds the band shrinks to the
    // bare tooth length.
    val band = if (rim == HomeSettings.TurningRing.PLAIN) Dp(0f) else TurningBand.EXTRA
    val edge = px(Dp(12f))
    val touch = px(TOOTH_LONG + band).toDouble()
    val hName = (px(Dp(1f)) + px(NOTCH) * 0.8f).toDouble()
    val capr = px(Dp(6f)).toDouble()
    val maxR = px(Dp(240f))
    val pushBelow = px(Dp(28f))
    // A quarter of the usable half-width (capped at 240dp), never below 28dp.
    val share = (min(W / 2f - px(Dp(12f)) - px(TOOTH_LONG + band), px(Dp(240f))) / 4f).coerceAtLeast(pushBelow)
    // Example: W = 400px at density 1 with a plain ring gives share = min(200 − 12 − 7, 240) / 4 ≈
    // 45px.
    val geom = RoseTurning.place(W.toDouble(), H.toDouble(), edge, touch, hName, capr, cap, maxR, true, share)
    val nr = geom.radius.toFloat()
    // The rim radius never drops below 48dp, even when the placed radius is smaller.
    val rimMax = max(nr, px(Dp(48f)))
    val measures = Rose.Measures(rimMax, px(Dp(28f)), px(Dp(1.5f)), px(Dp(4f)), px(Dp(72f)))
    val center = Offset(geom.cx.toFloat(), geom.cy.toFloat())
    val readY = geom.readY.toFloat()
    val words = baseStyle.copy(textAlign = TextAlign.Center, lineBreak = LineBreak.Heading, hyphens = Hyphens.None)
    val steps = RoseTurning.nameSteps(controller.size.scale)
    val groupNames = groups.map { it.first }
    // One size list per group plus a trailing entry for "More", which the ring sizing below takes
    // with words0.last().
    val words0 = remember(groupNames, words, measurer, steps) {
        (groupNames + "More").map { nameSizes(measurer, it, words, steps) }
    }
    val petalCount = remember(measures, words0) {
        // n counts real groups only; below nine groups the petal count stays fixed at nine.
        val n = words0.size - 1
        if (n < 9) 9 else {
            // With exactly nine groups, the trailing "More" entry is left out of the sizing.
            val sizing = if (n > 9) words0 else words0.dropLast(1)
            RoseTurning.petals(measures, sizing.map { l -> l.map { it.size } })
        }
    }
    val pg = Rose.page(groups.size, page.intValue, petalCount)
    val slice = groups.subList(pg.start, pg.end)
    val labels0 = slice.map { it.first }
    // The "More" slot counts as a petal holding zero apps, so regular includes it.
    val capsCol = slice.map { it.second.size } + (if (pg.more) listOf(0) else emptyList())
    val regular = capsCol.size
    val lastOf = groups.maxOf { it.second.size }
    val ringSizes = words0.subList(pg.start, pg.end) + (if (pg.more) listOf(words0.last()) else emptyList())
    val ringW = remember(measures, capsCol, lastOf, ringSizes) {
        RoseTurning.ring(measures, capsCol, lastOf, ringSizes.map { l -> l.map { it.size } }, 2)
    }
    val heading = slice.map { it.second }
    // This is -1 when the open group is not on the current page, which leaves tiles0 empty.
    val open = labels0.indexOf(turn.open)
    val tiles0 = slice.getOrNull(open)?.second ?: emptyList()
    val open0 = turn.open
    val labels1 = controller.size
    val groupStream = remember(open0, words, measurer, labels1) {
        turn.open?.let { nameSizes(measurer, it, words, Rose.nameSteps(controller.size.scale)) } ?: emptyList()
    }
    val hub = Rose.hub(measures, groupStream.map { it.size })
    val left0 = hub.first; val sector0 = hub.second
    val tWidth = (W - px(Dp(32f))).coerceAtLeast(1f)
    val names0 = tiles0.map { controller.label(it) }
    val rim0 = RoseTurning.discRim(measures.radius, measures.gap)
    val words2 = remember(names0, words, measurer, controller.size) {
        names0.map { nameSizes(measurer, it, words, Rose.nameSteps(controller.size.scale)) }
    }
    val discNames = remember(words2, left0, rim0, measures) {
        RoseTurning.discNames(left0 + measures.pad, rim0 - px(TOOTH) - measures.pad, measures.gap, measures.pad, words2.map { l -> l.map { it.size } }, 2)
    }
    val step = discNames.step
    // An entry is null when the size chosen for a label has no matching measured spec.
    val words3 = remember(words2, discNames, measurer) {
        words2.mapIndexed { i, sizes ->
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
    val names1 = remember(names0, baseStyle, measurer) {
        Fitted(measurer, names0, baseStyle)
    }
    val mark1 = remember(labels0, pg.more, baseStyle, measurer) {
        Fitted(measurer, labels0 + (if (pg.more) listOf("More") else emptyList()), baseStyle)
    }
    val cut = groups.size - slice.size
    val hint = remember(capsCol, cut, pg.more, capStyle, measurer) {
        // cut counts every group not on this page, e.g. 14 groups with 8 shown reads "6 more
        // groups" on the last slot.
        capsCol.indices.map { nextInt -> measurer.measure(if (pg.more && nextInt == regular - 1) "$cut more groups" else appsState(capsCol[nextInt]), capStyle, maxLines = 1) }
    }
    val openMeasure = remember(open0, capStyle, measurer) {
        turn.open?.let { measurer.measure(it, capStyle, maxLines = 1) }
    }
    val readout = Type.readout
    val glyph = remember(labels0, readout, measurer) {
        labels0.map { measurer.measure(it, readout, softWrap = false, maxLines = 1) }
    }
    val slotStyle = remember(labels0, readout, measurer) {
        labels0.map { measurer.measure(Rotor.initials(it), readout, softWrap = false, maxLines = 1) }
    }
    val closeTiltUp = remember(capStyle, measurer) {
        measurer.measure("Keep turning to open", capStyle, maxLines = 1)
    }
    val closeTiltDown = remember(capStyle, measurer) {
        measurer.measure("Keep turning to close", capStyle, maxLines = 1)
    }
    val gripAngle = px(TOOTH_LONG + GRIP)
    val geometry = TurnGeometry(center, rimMax, gripAngle, regular, pg.more, labels0, heading, ringW, left0.toFloat(), rim0.toFloat(), open, step)
    // Written on every composition so the gesture handler, which reads geo, sees the current
    // layout.
    geo.value = geometry
    // Whenever the open group changes, the index follows it and the spin restarts from closed.
    LaunchedEffect(open, turn.open) {
        turn.index = open; spin.snapTo(0f)
    }
    // A new petal count invalidates the held ring position, so it returns to zero.
    LaunchedEffect(regular) { turn.ringHeld = 0 }
    // floorMod keeps negative holds in range; the ring counts as turned only when it is off a
    // whole multiple of the petal count.
    val absolute = remember(regular) { derivedStateOf { Math.floorMod(turn.ringHeld, regular) != 0 } }
    // Back is intercepted only while there is something to undo: a drag, an open group, a turned
    // ring or a later page.
    if (dragging.value || turn.open != null || absolute.value || page.intValue != 0) BackHandler { onBack(turn, regular, dragging, absolute, scope, anchor, frame, spin, page) }
    // The pointer handler restarts only when its keys change, so these wrappers let it call the
    // latest closures with the current geometry and page.
    val onHit = rememberUpdatedState({ hit: TurnHit, held: Boolean ->
        hitTurn(geometry, regular, turn, scope, anchor, dragging, frame, spin, page, controller, hit, held)
    })
    val onApp = rememberUpdatedState({ hit: TurnHit.App -> openApp(geometry, turn, feedback, controller, hit) })
    val onPetal = rememberUpdatedState({ hit: TurnHit.Petal -> openPetal(labels0, controller, turn, pg, regular, feedback, hit) })
    fun hitNow(at: Offset): TurnHit? = hitAt(turn, spin, geometry, stress, step, words3, discNames, center, W, H, ringW, regular, ringSizes, density, absolute, at)
    val hitNowState = rememberUpdatedState(::hitNow)
    val reach = rememberUpdatedState(rimMax + px(TOOTH_LONG + GRIP))
    Canvas(
        Modifier.fillMaxSize().pointerInput(anchor.intValue, host.value, apps, controller.face, controller.size, density, controller.sheet) {
            turnGestures(arc, geo, hitNowState, onHit, reach, onApp, onPetal)
        },
        onDraw = { drawRing(spin, stress, turn, regular, rimMax, rim, ringW, open, tiles0, palette, center, band, closeTiltDown, openMeasure, names1, tWidth, pg, closeTiltUp, hint, mark1, density, rim0, discNames, step, words3, left0, glyph, slotStyle, readY) },
    )
    // Changing the anchor rebuilds all the accessibility targets from scratch.
    key(anchor.intValue) {
        PetalNames(controller, labels0, turn, spin, ringW, ringSizes, center, Size(W, H), regular, pg.more, capsCol, cut, stress) { i ->
            onPetalTurn(geometry, turn, scope, anchor, dragging, frame, spin, page, i)
        }
        DiscTargets(controller, turn, spin, tiles0, discNames, words3, center, Size(W, H), { i -> onDiscTurn(geometry, turn, scope, frame, i) }, { onDiscEnd(regular, turn, scope, anchor, dragging, frame, spin) })
        ReadoutTarget(controller, turn, spin, geometry, center, readY, cap, rimMax, pg.more, capsCol, cut, { i -> onReadoutTurn(geometry, turn, scope, anchor, dragging, frame, spin, page, i) }, { i -> onReadoutEnd(geometry, turn, scope, frame, i) }, { onCloseTap(regular, turn, scope, anchor, dragging, frame, spin) })
        // The close button exists only once the open animation is heading fully open.
        if (turn.open != null && spin.targetValue == 1f) {
            // The close button covers the hub, at least 48dp across, centered on the rose.
            val side = toDp(2f * left0.toFloat()).coerceAtLeast(Dp(48f))
            Box(
                Modifier
                    .offset {
                        // Shifted by half its side so the box is centered on the rose's center.
                        IntOffset((center.x - side.toPx() / 2).roundToInt(), (center.y - side.toPx() / 2).roundToInt())
                    }
                    .size(side)
                    .clip(CircleShape)
                    .semantics { contentDescription = "Close" }
                    .tappable({ onCloseTap(regular, turn, scope, anchor, dragging, frame, spin) }, "close"),
                contentAlignment = Alignment.Center,
            ) {
                groupStream.getOrNull(sector0)?.let { label ->
                    MeasuredText(
                        label,
                        palette.accent,
                        Modifier.clearAndSetSemantics { }.graphicsLayer { alpha = ((spin.value - 0.5f) / 0.5f).coerceIn(0f, 1f) },
                    )
                }
            }
        }
    }
}
