package dev.localtype.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.Mobile
import dev.localtype.launcher.core.Rose
import dev.localtype.launcher.core.Tile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.roundToInt

// The home drawn as a hanging mobile: groups (or an open group's apps) hang in
// pairs from stacked limbs below a central stem.

private val SIDE = 20.dp         // stem band to each plate
private val FOOT = 8.dp          // stem foot below the baseline
private val HOOK = 18.dp         // hook below the stem's top
private val DROP = 12.dp         // limb end to plate baseline
private val CLEAR = 12.dp        // gap between facing labels, end to end
private val MOST_TIER = 96.dp    // the tallest limb spacing
private val PLATE_PAD = 8.dp
private val LEAST_TARGET = 48.dp

@Composable
fun MobileHome(controller: HomeController, host: HomeHost, reduceMotion: Boolean) {
    HomeFrame(controller, host, HomeSwipes.Home.MOBILE, page = 2) {
        val lines = controller.lines
        when {
            !controller.loaded -> Unit
            lines.isEmpty() -> Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(horizontal = 24.dp, vertical = 8.dp),
            ) { EveryAppEmpty(controller) }
            else -> MobileHung(controller, lines, reduceMotion)
        }
    }
}

@Composable
private fun MobileHung(
    controller: HomeController,
    list: List<Pair<String, List<Tile>>>,
    reduceMotion: Boolean,
) {
    val p = LocalPalette.current
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer(cacheSize = 64)
    val scope = rememberCoroutineScope()
    // The open group, the page shown, and the side the last rehang swung to.
    val open = remember { mutableStateOf<String?>(null) }
    val page = remember { mutableIntStateOf(0) }
    val direction = remember { mutableIntStateOf(1) }
    // Starting at REST means the first showing does not swing.
    val clock = remember { Animatable(REST) }
    val reduced = rememberUpdatedState(reduceMotion)
    // Each resume starts back at the top level, at rest.
    val resumes = controller.resumes
    // This also runs on first composition, and again each time resumes changes.
    LaunchedEffect(resumes) {
        open.value = null
        page.intValue = 0
        clock.snapTo(REST)
    }
    // Back closes an open group.
    if (open.value != null) {
        BackHandler { close(direction, open, page, scope, clock, reduced) }
    }
    // A group can vanish from under an open view: fall back to the top level
    // instead of hanging an empty sub-mobile.
    val names = list.map { it.first }
    // Until this effect runs, view is already null for a vanished group, so that frame draws the
    // top level.
    LaunchedEffect(names) {
        if (open.value != null && open.value !in names) {
            open.value = null
            page.intValue = 0
        }
    }
    val view = list.firstOrNull { it.first == open.value }

    BoxWithConstraints(Modifier.fillMaxSize().clipToBounds()) {
        val w = constraints.maxWidth.toDouble()
        val h = constraints.maxHeight.toDouble()
        val cx = w / 2
        val labelStyle = Type.row.copy(color = p.text)
        val lineH = remember(labelStyle, measurer) {
            measurer.measure("Ag", labelStyle).size.height.toDouble()
        }
        val leftX = cx - dpPx(SIDE, density)
        // Labels are capped at the room between the stem band and the screen edge, but never below
        // LEAST_TARGET, even on a narrow screen.
        val maxReach = max(leftX - dpPx(CLEAR, density), dpPx(LEAST_TARGET, density))
        val bandTop = dpPx(HOOK, density)
        val plateH = if (view != null) lineH + 2 * dpPx(PLATE_PAD, density) else 0.0
        // With a group open, topY leaves room for the back plate on the hook plus another HOOK of
        // stem before the first limb.
        val topY = bandTop + plateH + (if (view != null) dpPx(HOOK, density) else 0.0)
        val baseDepth = dpPx(DROP, density) + lineH + dpPx(FOOT, density)
        val tierUnit = dpPx(DROP, density) + lineH + 2 * dpPx(PLATE_PAD, density) + dpPx(4.dp, density)
        val sky = h - topY

        // What hangs here: the groups, or the open group's apps.
        val itemsAll: List<Hung> = if (view == null) {
            list.map { (g, ts) -> Hung(g, Mobile.weight(ts.size), false, null, g) }
        } else {
            view.second.map { t -> Hung(controller.label(t), 1.0, false, t, null) }
        }
        val capacity = Mobile.capacity(sky, tierUnit, baseDepth)
        val pg = Rose.page(itemsAll.size, page.intValue, capacity)
        // The "More" plate is appended after slicing, so it counts in n and takes a limb end like
        // any other plate.
        val shown = itemsAll.subList(pg.start, pg.end) +
            if (pg.more) listOf(Hung("More", 1.0, true, null, null)) else emptyList()
        val n = shown.size
        val arms = Mobile.arms(n)
        // Limb spacing from the space below, capped at MOST_TIER.
        val tier = Mobile.tier(sky, arms, tierUnit, dpPx(MOST_TIER, density), baseDepth)

        // Widths are re-measured only when the names, style or cap change; a capped label is
        // ellipsized by its Plate.
        val wids = remember(shown.map { it.name }, labelStyle, maxReach) {
            shown.map { minOf(measurer.measure(it.name, labelStyle, softWrap = false, maxLines = 1).size.width.toDouble(), maxReach) }
        }
        // Limb reaches for each pair; a last unpaired plate hangs straight down.
        val geo: List<Mobile.Reach?> = (0 until arms).map { i ->
            if (2 * i + 1 >= n) null
            else Mobile.reach(wids[2 * i], wids[2 * i + 1], shown[2 * i].weight, shown[2 * i + 1].weight, leftX, dpPx(CLEAR, density))
        }
        // The clock runs in milliseconds, so t is seconds into the swing: 0.0 right after a
        // rehang, 1.4 at rest. Reading clock.value here recomposes the mobile on every animation
        // frame.
        val t = clock.value.toDouble() / 1000.0
        fun sway(i: Int) = if (reduceMotion) 0.0 else Mobile.sway(t, i, direction.intValue)
        fun armY(i: Int) = topY + i * tier
        fun endOf(k: Int): Pair<Double, Double> {
            val i = k / 2
            // A missing reach means the last plate is unpaired, so it hangs straight from the stem
            // at its limb's height.
            val r = geo.getOrNull(i) ?: return cx to armY(i)
            // Even k are left ends and odd k are right ends, so plates 2i and 2i+1 share limb i.
            val s = if (k % 2 == 0) -1 else 1
            val (dx, dy) = Mobile.end(if (s < 0) r.left else r.right, s, sway(i))
            return (cx + dx) to (armY(i) + dy)
        }

        Canvas(Modifier.fillMaxSize()) {
            val thin = 1.dp.toPx()
            val d = 2.5f.dp.toPx()
            val cxp = cx.toFloat()
            // The stem from the top edge down to its hook.
            drawLine(p.secondary, Offset(cxp, 0f), Offset(cxp, (bandTop - d).toFloat()), thin)
            drawCircle(p.secondary, d, Offset(cxp, bandTop.toFloat()), style = Stroke(thin))
            // An open group's stem, from below its plate down to the first limb.
            if (view != null) drawLine(p.hairline, Offset(cxp, (bandTop + plateH).toFloat()), Offset(cxp, topY.toFloat()), thin)
            // At top level the rule starts just below the hook ring so it does not cross it; with
            // a group open it continues from the drawn stem at topY.
            val ruleTop = if (view != null) topY else bandTop + d
            drawLine(p.hairline, Offset(cxp, ruleTop.toFloat()), Offset(cxp, armY(arms - 1).toFloat()), thin)
            for (i in 0 until arms) {
                val y = armY(i);
                val yf = y.toFloat()
                if (geo[i] == null) {
                    drawLine(p.hairline, Offset(cxp, yf), Offset(cxp, (yf + dpPx(DROP, density)).toFloat()), thin)
                } else {
                    val l = endOf(2 * i);
                    val r = endOf(2 * i + 1)
                    // the limb, drawn heavier than the hangers
                    drawLine(p.secondary, Offset(l.first.toFloat(), l.second.toFloat()), Offset(r.first.toFloat(), r.second.toFloat()), thin * 1.5f)
                    drawCircle(p.secondary, d, Offset(cxp, yf))
                    for (end in listOf(l, r)) {
                        drawCircle(p.secondary, d * 0.7f, Offset(end.first.toFloat(), end.second.toFloat()))
                        drawLine(p.hairline, Offset(end.first.toFloat(), end.second.toFloat()), Offset(end.first.toFloat(), (end.second + dpPx(DROP, density)).toFloat()), thin)
                    }
                }
            }
        }

        // Labels on their hangers, laid over the canvas.
        val plateMin = max(lineH + 2 * dpPx(PLATE_PAD, density), dpPx(LEAST_TARGET, density))
        // An open group's name sits on the hook as a way back.
        if (view != null) {
            val backStyle = labelStyle.copy(color = p.accent, textDecoration = TextDecoration.Underline)
            val bw = minOf(measurer.measure(view.first, backStyle, softWrap = false, maxLines = 1).size.width.toDouble(), maxReach)
            Plate(view.first, backStyle, bw, { cx }, { bandTop + dpPx(4.dp, density) }, plateMin, density, "back to groups", {
                close(direction, open, page, scope, clock, reduced)
            })
        }
        for (k in 0 until n) {
            val item = shown[k]
            val sty = if (item.more) labelStyle.copy(color = p.secondary) else labelStyle
            val w = wids[k]
            val role = when {
                item.more -> "hang the next ones"
                item.tile != null -> "open"
                else -> "hang its apps"
            }
            // A group tap resets the page, so a newly opened group starts on its first page.
            val onTap: () -> Unit = { if (item.more) rehang(scope, direction, clock, reduced, Mobile.side(k, n)) { page.intValue++ } else if (item.tile != null) controller.open(item.tile) else if (item.line != null) rehang(scope, direction, clock, reduced, Mobile.side(k, n)) { open.value = item.line; page.intValue = 0 } }
            // A long press on an app plate opens that app's sheet.
            val onHold = item.tile?.let { t -> { controller.sheet = Sheet.ForTile(t) } }
            // The plate's top sits PLATE_PAD above the hanger's foot; the text is padded down by
            // the same amount, so it lands at the foot.
            Plate(item.name, sty, w, { endOf(k).first }, { endOf(k).second + dpPx(DROP, density) - dpPx(PLATE_PAD, density) }, plateMin, density, role, onTap, onHold)
        }
    }
}

/**
 * Converts to pixels as Double, to match the layout arithmetic above.
 */
private fun dpPx(d: Dp, density: Density) = with(density) { d.toPx() }.toDouble()

// A tappable label plate, centred on cx() with its top at top().
@Composable
private fun Plate(
    name: String,
    style: androidx.compose.ui.text.TextStyle,
    w: Double,
    cx: () -> Double,
    top: () -> Double,
    plateMin: Double,
    density: Density,
    role: String,
    onTap: () -> Unit,
    onHold: (() -> Unit)? = null,
) {
    // The plate is the text width plus padding on both sides, but never narrower than
    // LEAST_TARGET, so short labels stay tappable.
    val plateW = max(w + 2 * dpPx(PLATE_PAD, density), dpPx(LEAST_TARGET, density))
    val mod = Modifier
        .offset { IntOffset((cx() - plateW / 2).roundToInt(), top().roundToInt()) }
        .size(width = with(density) { plateW.toFloat().toDp() }, height = with(density) { plateMin.toFloat().toDp() })
        .tappable(
            onClick = onTap, clickLabel = role,
            onLongClick = onHold,
            // the long press is only announced when there is one
            longClickLabel = onHold?.let { "more actions" },
        )
    Box(mod, contentAlignment = Alignment.TopCenter) {
        BasicText(name, Modifier.padding(top = PLATE_PAD), style, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// The swing clock, in milliseconds: each rehang runs it from 0 to REST over
// FLY_MS; under reduced motion it snaps straight to REST.
private const val REST = 1400f
/**
 * FLY_MS equals REST, so under linear easing the clock value tracks elapsed milliseconds one to
 * one.
 */
private const val FLY_MS = 1400

private fun rehang(
    scope: CoroutineScope, direction: MutableIntState, clock: Animatable<Float, AnimationVector1D>,
    reduced: State<Boolean>, i: Int, hop: () -> Unit,
) {
    // The new page or group is set before the swing starts, so what swings in is the new content.
    hop()                         // the swap happens first, then the swing
    direction.intValue = i        // which way the mobile swings
    scope.launch {
        // reduced is read when the swing launches, so the current setting applies even through a
        // callback captured earlier.
        if (reduced.value) clock.snapTo(REST) // under reduced motion it snaps to rest
        else {
            // Snapping to 0 restarts a swing that is still running, instead of continuing it from
            // midway.
            clock.snapTo(0f)
            clock.animateTo(REST, tween(FLY_MS, easing = LinearEasing))
        }
    }
}

// Closing swings the opposite way from the last rehang.
private fun close(
    direction: MutableIntState, open: MutableState<String?>, page: MutableIntState,
    scope: CoroutineScope, clock: Animatable<Float, AnimationVector1D>,
    reduced: State<Boolean>, d: Int = -direction.intValue,
) = rehang(scope, direction, clock, reduced, d) { open.value = null; page.intValue = 0 }
