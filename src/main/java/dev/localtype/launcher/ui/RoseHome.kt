/*
 * Draws the Rose home: the turning rose goes to its own view, and the petals and the circle share
 * one view. In that view the groups are split into pages of petals, the open group's apps into
 * pages of a ring around it, and a Rose layout is built from the measured sizes of every name. The
 * Canvas draws the wedges and composables place the names on top. The open group, both page
 * numbers, the unfold animation and the fold job are state shared by the view, openRing and
 * closeRingOnDeck. Both helpers cancel a fold still running before they change that state.
 */
package dev.localtype.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.PetalUse
import dev.localtype.launcher.core.Rose
import dev.localtype.launcher.system.HomeSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.min
import kotlin.math.roundToInt

/** How long a group's ring of apps takes to unfold or fold, in milliseconds. */
private const val RING_MS = 220

/** The Rose home, by its style: petals, the circle, or the turning rose. */
@Composable
fun RoseHome(controller: HomeController, host: HomeHost, reduceMotion: Boolean) {
    // Any style but TURNING goes to PetalRose, which checks for CIRCLE itself.
    if (controller.roseStyle == HomeSettings.RoseStyle.TURNING) {
        TurningRose(controller, host, reduceMotion)
    } else {
        PetalRose(controller, host, reduceMotion)
    }
}

/** Folds the open group's ring away, at once when [snap] or under [reduceMotion], then forgets
 *  the group and its ring page. A fold in progress is replaced. */
internal fun closeRingOnDeck(
    reduceMotion: Boolean,
    scope: CoroutineScope,
    folding: MutableState<Job?>,
    openLine: MutableState<String?>,
    ringPage: MutableIntState,
    unfold: Animatable<Float, AnimationVector1D>,
    snap: Boolean,
) {
    // Cancelling the earlier fold first keeps two folds from both clearing the state.
    folding.value?.cancel()
    // The job is stored so openRing can cancel it. The group and ring page are cleared only after
    // the fold ends, so the ring's names stay on screen while they fade with unfold.
    folding.value = scope.launch {
        if (snap || reduceMotion) unfold.snapTo(0f) else unfold.animateTo(0f, tween(RING_MS))
        openLine.value = null
        ringPage.intValue = 0
        // Clearing the job marks that no fold is running.
        folding.value = null
    }
}

/** Opens [line]'s ring of apps from its first page. */
private fun openRing(
    line: String,
    reduceMotion: Boolean,
    scope: CoroutineScope,
    folding: MutableState<Job?>,
    openLine: MutableState<String?>,
    ringPage: MutableIntState,
    unfold: Animatable<Float, AnimationVector1D>,
) {
    // Left running, a fold would set openLine back to null after the new group is set below.
    folding.value?.cancel()
    folding.value = null
    openLine.value = line
    ringPage.intValue = 0
    // This job is not stored. A later fold's animateTo or snapTo on the same Animatable takes over
    // from it.
    scope.launch { if (reduceMotion) unfold.snapTo(1f) else unfold.animateTo(1f, tween(RING_MS)) }
}

/** The petals and the circle: a petal per group, sized by its apps or by use; a tap opens the
 *  group's apps in a ring around it, and a tap on an app starts it. */
@Composable
private fun PetalRose(controller: HomeController, host: HomeHost, reduceMotion: Boolean) {
    val palette = LocalPalette.current
    val density = LocalDensity.current
    val touch = LocalTouch.current
    val haptic = LocalHapticFeedback.current
    val measurer = rememberTextMeasurer()
    val scope = rememberCoroutineScope()
    // The circle layouts are given only the number of petals, not each group's app count.
    val circle = controller.roseStyle == HomeSettings.RoseStyle.CIRCLE
    val lines = controller.lines
    // Only the open group is saveable; both pages and the unfold value are plain remember.
    val openLine = rememberSaveable { mutableStateOf<String?>(null) }
    val petalPage = remember { mutableIntStateOf(0) }
    val ringPage = remember { mutableIntStateOf(0) }
    val unfold = remember { Animatable(0f) }
    val folding = remember { mutableStateOf<Job?>(null) }
    // Coming back to the home closes the ring and returns to the first petals.
    LaunchedEffect(controller.resumes) {
        if (openLine.value != null) closeRingOnDeck(reduceMotion, scope, folding, openLine, ringPage, unfold, true)
        petalPage.intValue = 0
    }
    // Back is taken only while a group is open.
    BackHandler(enabled = openLine.value != null) {
        closeRingOnDeck(reduceMotion, scope, folding, openLine, ringPage, unfold, false)
    }
    HomeFrame(controller, host, HomeSwipes.of(HomeSettings.Variant.ROSE, controller.roseStyle)) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // With no groups nothing is drawn. The empty note waits until the apps are loaded.
            if (lines.isEmpty()) {
                if (controller.loaded) {
                    Column(Modifier.align(Alignment.BottomStart).padding(horizontal = 24.dp, vertical = 8.dp)) {
                        EveryAppEmpty(controller)
                    }
                }
                return@BoxWithConstraints
            }
            fun px(dp: Dp): Double = with(density) { dp.toPx() }.toDouble()
            val w = constraints.maxWidth.toFloat()
            val h = constraints.maxHeight.toFloat()
            // The radius is half the shorter side less 12dp: at density 1 on a 400 by 800 px box
            // it is 200 - 12 = 188 px.
            val m = Rose.Measures(min(w, h) / 2.0 - px(12.dp), px(28.dp), px(1.5.dp), px(4.dp), px(72.dp))
            val style = Type.row.copy(textAlign = TextAlign.Center, lineBreak = LineBreak.Heading, hyphens = Hyphens.None)
            val steps = Rose.nameSteps(controller.size.scale.toDouble())
            val titles = lines.map { it.first }
            // "More" is measured last, for the petal that turns the page.
            val names = remember(titles, style, steps) { (titles + "More").map { nameSizes(measurer, it, style, steps) } }
            val petals = remember(m, names) {
                // n counts only the groups. With fewer than Rose.PETALS groups the page size is
                // Rose.PETALS; otherwise Rose.petals works it out from the measured names.
                val n = names.size - 1
                if (n < Rose.PETALS) Rose.PETALS else Rose.petals(m, names.map { l -> l.map { it.size } })
            }
            val pg = Rose.page(lines.size, petalPage.intValue, petals)
            val shown = lines.subList(pg.start, pg.end)
            // The More entry is appended to shownNames and counts so their indices line up with
            // the layout's petals.
            val shownNames = names.subList(pg.start, pg.end) + (if (pg.more) listOf(names.last()) else emptyList())
            val sizes = shownNames.map { l -> l.map { it.size } }
            // The More petal holds no apps.
            val counts = shown.map { it.second.size } + (if (pg.more) listOf(0) else emptyList())
            // most is taken over every group, not just this page.
            val most = lines.maxOf { it.second.size }
            // Sizing by use also needs at least one recorded use step; otherwise the app counts
            // are used.
            val byUse = controller.petalSize == HomeSettings.PetalSize.BY_USE && controller.roseUse.steps.isNotEmpty()
            // A group with no recorded step, and the More petal, get step 1.
            val useSteps = shown.map { controller.roseUse.steps[it.first] ?: 1 } + (if (pg.more) listOf(1) else emptyList())
            // -1 when the open group is not on this page.
            val openIndex = shown.indexOfFirst { it.first == openLine.value }
            // Called anew each time openIndex changes, including when the open group leaves this
            // page and the index becomes -1.
            LaunchedEffect(openIndex) { RoseAutoClose(openIndex, openLine, reduceMotion, scope, folding, ringPage, unfold)() }
            // With openIndex at -1, getOrNull gives null, so the ring has no tiles.
            val tiles = shown.getOrNull(openIndex)?.second.orEmpty()
            val hubNames = remember(openLine.value, style, steps) {
                openLine.value?.let { nameSizes(measurer, it, style, steps) }.orEmpty()
            }
            val hubSizes = hubNames.map { it.size }
            // How many places fit on a ring page depends on the size of the hub's name.
            val ring = Rose.page(tiles.size, ringPage.intValue, Rose.ringSize(m, hubSizes))
            val onRing = tiles.subList(ring.start, ring.end)
            // Ring names are measured again only when the apps on the page or the More place
            // change. "More" comes last when another page follows.
            val placeNames = remember(onRing, ring.more, style, steps) {
                (onRing.map { controller.label(it) } + (if (ring.more) listOf("More") else emptyList()))
                    .map { nameSizes(measurer, it, style, steps) }
            }
            val placeSizes = placeNames.map { l -> l.map { it.size } }
            // Open layouts are checked before closed ones, and the circle wins over sizing by use.
            val layout = when {
                openIndex >= 0 && circle -> Rose.circleOpen(m, counts.size, hubSizes, placeSizes, 2)
                openIndex >= 0 && byUse -> Rose.openByUse(m, useSteps, PetalUse.LEVELS, openIndex, hubSizes, placeSizes, 2)
                openIndex >= 0 -> Rose.open(m, counts, most, openIndex, hubSizes, placeSizes, 2)
                circle -> Rose.circle(m, counts.size, sizes, 2)
                byUse -> Rose.closedByUse(m, useSteps, PetalUse.LEVELS, sizes, px(PetalUse.FLOOR_DP.dp), 2)
                else -> Rose.closed(m, counts, most, sizes, 2)
            }
            fun close(snap: Boolean) = closeRingOnDeck(reduceMotion, scope, folding, openLine, ringPage, unfold, snap)
            // The gesture handler is installed once, with key Unit, so it reads the layout and
            // these callbacks through state that always holds their latest values.
            val layoutNow = rememberUpdatedState(layout)
            val tap = rememberUpdatedState<(Rose.Hit, Boolean) -> Unit> { hit, away ->
                when (hit) {
                    is Rose.Hit.Petal -> when {
                        // The last petal of a page with more turns the page.
                        pg.more && hit.index == counts.size - 1 -> { close(true); petalPage.intValue += 1 }
                        // A tap on the open petal folds its ring.
                        hit.index == openIndex -> close(false)
                        else -> shown.getOrNull(hit.index)?.let {
                            openRing(it.first, reduceMotion, scope, folding, openLine, ringPage, unfold)
                        }
                    }
                    is Rose.Hit.Place -> if (ring.more && hit.index == ring.places - 1) {
                        ringPage.intValue += 1
                    } else {
                        onRing.getOrNull(hit.index)?.let { controller.open(it) }
                    }
                    Rose.Hit.Center -> if (openLine.value != null) close(false)
                    // An empty spot closes the ring only when the handler reports the tap as away.
                    Rose.Hit.None -> if (away && openLine.value != null) close(false)
                }
            }
            // A long press on an app gives a haptic buzz, then opens that app's sheet. Unit is
            // returned to fit the callback's type.
            val hold = rememberUpdatedState { hit: Rose.Hit.Place ->
                onRing.getOrNull(hit.index)?.let {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    controller.sheet = Sheet.ForTile(it)
                }
                Unit
            }
            val holdPetal = rememberUpdatedState { hit: Rose.Hit.Petal ->
                val name = shown.getOrNull(hit.index)?.first?.takeIf { openIndex < 0 }
                name != null && controller.editGroup(name)
            }
            // reach is the rose's radius in pixels.
            val reach = rememberUpdatedState(m.radius.toFloat())
            Canvas(
                Modifier.fillMaxSize().pointerInput(Unit, RoseGestureHandler(touch, layoutNow, tap, reach, hold, holdPetal)),
            ) {
                val ink = Stroke(1.dp.toPx())
                // The open group's wedge is drawn in the accent color, the rest in secondary.
                layout.petals.forEachIndexed { i, wedge ->
                    drawPath(glassWedge(wedge, center), if (i == openIndex) palette.accent else palette.secondary, style = ink)
                }
                // The ring's wedges take unfold as their alpha, so they fade with the animation.
                for (wedge in layout.ring) drawPath(glassWedge(wedge, center), palette.hairline, unfold.value, ink)
            }
            val middle = Offset(w / 2f, h / 2f)
            // A name centred on its label's spot.
            @Composable
            fun NameAt(name: Measured, x: Double, y: Double, color: androidx.compose.ui.graphics.Color, fade: Float, label: String) {
                Box(
                    Modifier
                        .offset {
                            // Label spots are relative to the centre; taking half the name's size
                            // away centres the name on its spot.
                            IntOffset((middle.x + x - name.w / 2).roundToInt(), (middle.y + y - name.h / 2).roundToInt())
                        }
                        .alpha(fade)
                        .semantics { contentDescription = label },
                ) { MeasuredText(name, color) }
            }
            layout.names.forEachIndexed { i, label ->
                val name = label?.let { shownNames.getOrNull(i)?.getOrNull(it.size) } ?: return@forEachIndexed
                // The More petal's name is drawn in the secondary color.
                NameAt(name, label.x, label.y, if (pg.more && i == counts.size - 1) palette.secondary else palette.text, 1f, name.text)
            }
            layout.ringNames.forEachIndexed { i, label ->
                val name = placeNames.getOrNull(i)?.getOrNull(label.size) ?: return@forEachIndexed
                // Ring names fade in and out with unfold.
                NameAt(name, label.x, label.y, palette.text, unfold.value, name.text)
            }
            // The group's name sits at the hub, in the size the layout chose. An index with no
            // measurement draws no hub name.
            hubNames.getOrNull(layout.hubName)?.let { NameAt(it, 0.0, 0.0, palette.accent, unfold.value, it.text) }
        }
    }
}
