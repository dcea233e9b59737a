package dev.localtype.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.Parting
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.HomeSettings
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Home's index: the apps laid out as one page of paragraphs, one per group,
 * each headed by the group's name. Tapping a word opens its app; tapping a
 * head shows that group alone.
 */

// The smallest size the page's words may shrink to, per face.
private fun floorOf(face: HomeSettings.Face): Float = when (face) {
    HomeSettings.Face.SERIF -> 16f
    HomeSettings.Face.SANS  -> 13f
    HomeSettings.Face.MONO  -> 12f
}

/** The head sizes per face, before scaling. */
private fun headOf(face: HomeSettings.Face): Pair<Float, Float> = when (face) {
    HomeSettings.Face.SERIF -> 14f to 12f
    HomeSettings.Face.SANS  -> 13f to 11f
    HomeSettings.Face.MONO  -> 13f to 11f
}

@Composable
fun IndexHome(
    controller: HomeController,
    host: HomeHost,
    reduceMotion: Boolean,
) {
    val lines = controller.lines
    // Which group stands alone; null = the whole page. Cleared on each
    // resume, and when its group disappears.
    val resumes = controller.resumes
    val alone = remember { mutableStateOf<String?>(null) }
    val aloneGroup = alone.value
    val focused = aloneGroup?.let { k -> lines.firstOrNull { it.first == k }?.second }
    // resumes changes on each resume, which drops the alone view back to the whole page.
    LaunchedEffect(resumes) { alone.value = null }
    // Keyed on the boolean, so it reruns only when focused flips. This clears the alone view when
    // its group is no longer among the lines.
    LaunchedEffect(focused == null) { if (focused == null) alone.value = null }

    // Back from the alone view returns to the whole index.
    if (focused != null) BackHandler { alone.value = null }

    HomeFrame(controller, host, HomeSwipes.Home.INDEX) {
        when {
            // Nothing is drawn before loading, so the empty message shows only for a loaded list
            // with no lines.
            !controller.loaded -> {}
            lines.isEmpty() -> {
                Column(
                    Modifier.align(Alignment.BottomStart).padding(horizontal = 24.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    EveryAppEmpty(controller)
                }
            }
            // focused being non-null already implies aloneGroup is non-null. The explicit check
            // lets aloneGroup pass as a String.
            focused != null && aloneGroup != null -> {
                KindAlone(controller, aloneGroup, focused, onBack = { alone.value = null })
            }
            else -> {
                PartingPage(controller, lines, reduceMotion) { clicked -> alone.value = clicked }
            }
        }
    }
}

@Composable
private fun PartingPage(
    controller: HomeController,
    lines: List<Pair<String, List<Tile>>>,
    reduceMotion: Boolean,
    onAlone: (String) -> Unit,
) {
    val density = LocalDensity.current
    val resolver = LocalFontFamilyResolver.current
    val dir = LocalLayoutDirection.current
    // The row style, upright and without a fixed line height, is what gets measured.
    val measured = Type.row.copy(fontStyle = FontStyle.Normal, lineHeight = TextUnit.Unspecified)
    // The face's floor, raised by the size slider but never lowered by it.
    val minSize = minOf(measured.fontSize.value, floorOf(controller.face) * maxOf(1f, controller.size.scale))
    val headSizes = headOf(controller.face)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val w = constraints.maxWidth
        val h = constraints.maxHeight

        val padPx = with(density) { 24.dp.roundToPx() }
        val rpadPx = with(density) { 8.dp.roundToPx() }
        // The labels go into the key, so a renamed app is measured again.
        val rendered = lines.map { (kind, tiles) -> kind to tiles.map { it.key to controller.label(it) } }

        // At least 1, so very small constraints never yield a zero or negative measuring width.
        val contentW = (w - 2 * padPx).coerceAtLeast(1)
        // At least 1, for the same reason as the width.
        val contentH = (h - 2 * rpadPx).coerceAtLeast(1)
        // The head size scales with the slider both ways, while the head floor below is never
        // scaled down.
        val headSize = headSizes.first * controller.size.scale
        val headFloor = headSizes.second * maxOf(1f, controller.size.scale)
        val target = with(density) { 48.dp.toPx() }
        val gutter = with(density) { 12.dp.toPx() }
        val rtl = dir == LayoutDirection.Rtl
        val key = PageKey(
            rendered, contentW, contentH, measured, measured.fontSize.value,
            minSize, headSize, headFloor, target, gutter, density.density, density.fontScale, rtl,
        )
        // The tiles per paragraph travel alongside the key rather than inside it.
        val mapping = lines.map { it.second }

        // The page is measured off the main thread; the last settled page
        // for this key bridges until then.
        val lastPage = remember { mutableStateOf<Setting?>(null) }
        // Keyed on the whole PageKey, so any change to labels, size, face, density, font scale or
        // direction measures again.
        LaunchedEffect(key) { loadPage(key, mapping, resolver, density, dir, lastPage) }
        // Only a page measured for the current key is used, taken from this state or from the
        // cache. When neither has one yet, nothing is drawn until the effect above settles.
        val setting = lastPage.value?.takeIf { it.key == key } ?: PageCache.peek(key) ?: return@BoxWithConstraints
        PartingSet(controller, setting, Offset(padPx.toFloat(), rpadPx.toFloat()), Offset(w.toFloat(), h.toFloat()), reduceMotion, onAlone)
    }
}

@Composable
private fun PartingSet(
    controller: HomeController,
    set: Setting,
    origin: Offset,
    box: Offset,
    reduceMotion: Boolean,
    onAlone: (String) -> Unit,
) {
    val palette = LocalPalette.current
    val feedback = LocalHapticFeedback.current
    val touch = LocalTouch.current
    val page = set.page
    val rtl = set.key.rtl
    val width = set.key.width
    val ink = remember(palette) { PageColors(palette) }
    val layer = rememberGraphicsLayer()
    val spot = remember { ScreenSpot() }
    // The word under a short press, underlined while the finger is down.
    val pressed = remember { mutableIntStateOf(-1) }
    // The finger's position while the loupe shows, and the word under it.
    val loupe = remember { mutableStateOf<Offset?>(null) }
    val under = remember { mutableIntStateOf(-1) }
    val currentAlone = rememberUpdatedState(onAlone)
    val heads = remember(set, origin) { headSlots(set, origin) }
    // A new setting or a resume clears every press state. This keeps indices from an older page
    // from being read against a new words list.
    LaunchedEffect(controller.resumes, set) {
        loupe.value = null
        under.intValue = -1
        pressed.intValue = -1
    }

    fun slot(word: Parting.Word): Rect = partingSlot(set, origin, word)

    Box(Modifier.fillMaxSize(), contentAlignment = AbsoluteAlignment.TopLeft) {
        Box(
            Modifier
                .fillMaxSize()
                .onGloballyPositioned(spot::update)
                .pointerInput(
                    set,
                    PartingPressHandler(
                        page, touch, heads, controller, feedback, rtl, width.toFloat(), origin,
                        currentAlone, pressed, set, spot, loupe, under,
                    ),
                ),
        )
        PageInk(set, origin, layer, ink)
        Canvas(Modifier.fillMaxSize()) {
            if (pressed.intValue >= 0) {
                underline(set, pressed.intValue, slot(page.words[pressed.intValue]), ink.accent, 2.dp.toPx())
            }
            val at = loupe.value
            val u = under.intValue
            if (at != null && u >= 0) {
                underline(set, u, slot(page.words[u]), ink.accent, 2.dp.toPx())
                drawLoupe(set, origin, u, ink)
            }
        }
        // Remembered per set, so WordNodes gets the same lambdas across recompositions of one
        // page.
        val openWord = remember(set) { { i: Int -> openPage(page, set, controller, currentAlone, spot, i, slot(page.words[i])) } }
        val holdWord = remember(set) { { i: Int -> holdPage(page, set, controller, feedback, currentAlone, i) } }
        WordNodes(controller, set, origin, openWord, holdWord)
        HeadNodes(controller, heads, page.tappable, currentAlone.value)
    }
}

// A window x on the page → page-local x, mirrored in RTL.
internal fun partingPageX(rtl: Boolean, width: Float, origin: Offset, x: Float): Double =
    if (rtl) (width - (x - origin.x)).toDouble() else (x - origin.x).toDouble()

// Page-local x, never inside the indent.
internal fun partingAppsX(page: Parting.Page, rtl: Boolean, width: Float, origin: Offset, x: Float): Double =
    maxOf(partingPageX(rtl, width, origin, x), page.indent.toDouble())

internal fun partingPageY(origin: Offset, y: Float): Double = (y - origin.y).toDouble()

// Head words carry name -1 and have no tile. getOrNull also gives null for a name past the
// group's tiles.
private fun tileOf(page: Parting.Page, set: Setting, i: Int): Tile? {
    val w = page.words[i]
    return if (w.name >= 0) set.tiles[w.paragraph].getOrNull(w.name) else null
}

// Tap: a head word shows its group alone; an app word opens the app.
internal fun openPage(
    page: Parting.Page,
    set: Setting,
    controller: HomeController,
    currentAlone: State<(String) -> Unit>,
    screen: ScreenSpot,
    slot: Int,
    center: Rect,
) {
    // A word's rect in window pixels.
    fun bounds(rect: Rect): android.graphics.Rect = android.graphics.Rect(
        (screen.left + rect.left).roundToInt(), (screen.top + rect.top).roundToInt(),
        (screen.left + rect.right).roundToInt(), (screen.top + rect.bottom).roundToInt(),
    )
    val w = page.words[slot]
    // A name of -1 marks a group head word.
    if (w.name == -1) {
        currentAlone.value(set.paragraphs[w.paragraph].head)
        return
    }
    val tile = tileOf(page, set, slot) ?: return
    controller.open(tile, bounds(center))
}

// Long press: a head word edits its group if it can, else shows it alone;
// an app word opens the app's sheet.
internal fun holdPage(
    page: Parting.Page,
    set: Setting,
    controller: HomeController,
    haptics: HapticFeedback,
    currentAlone: State<(String) -> Unit>,
    slot: Int,
) {
    val w = page.words[slot]
    if (w.name == -1) {
        val kind = set.paragraphs[w.paragraph].head
        // The haptic fires only when an edit actually began. Otherwise the long press falls
        // back to showing the group alone.
        if (controller.editGroup(kind)) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            return
        }
        currentAlone.value(kind)
        return
    }
    val tile = tileOf(page, set, slot) ?: return
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    controller.sheet = Sheet.ForTile(tile)
}

/** Each group head's touch area in window pixels: the union of its rows,
 *  at least the touch floor on each side, centered on them. */
private fun headSlots(setting: Setting, origin: Offset): List<HeadSlot> {
    // The touch floor is 48dp, in pixels for this setting's density.
    val minSide = with(setting.key) { 48f * density }
    return setting.page.heads
        .groupBy { it.paragraph }
        .map { (p, heads) ->
            val rects = heads.map { hd ->
                val r = setting.heads[setting.page.heads.indexOf(hd)]
                // Where the ink paints it: mirrored in RTL, stacked at headPitch.
                val hx = if (setting.key.rtl) origin.x + setting.key.width - hd.right.toFloat()
                         else origin.x + hd.left.toFloat()
                // This must match drawPage's head y exactly, or the touch box drifts from the ink.
                val hy = origin.y + setting.page.lines[hd.line].top.toFloat() + setting.baseline +
                    hd.row.toFloat() * setting.page.headPitch.toFloat() - r.firstBaseline
                Rect(hx, hy, hx + (hd.right - hd.left).toFloat(), hy + r.size.height)
            }
            // reduce needs at least one rect, and groupBy never yields an empty group.
            val all = rects.reduce { a, b ->
                Rect(minOf(a.left, b.left), minOf(a.top, b.top),
                    maxOf(a.right, b.right), maxOf(a.bottom, b.bottom))
            }
            // Each side is grown to at least the touch floor around the same center. For example,
            // a 30×20 px head at density 2 gets a 96×96 px box.
            val halfW = maxOf(all.right - all.left, minSide) / 2f
            val halfH = maxOf(all.bottom - all.top, minSide) / 2f
            HeadSlot(
                setting.paragraphs[p].head,
                Rect(all.center.x - halfW, all.center.y - halfH,
                    all.center.x + halfW, all.center.y + halfH),
            )
        }
}

/** Accessibility nodes for the group heads: a tap shows the group alone,
 *  and a group that can be edited offers its edit actions. */
@Composable
private fun HeadNodes(controller: HomeController, heads: List<HeadSlot>, tappable: Boolean, alone: (String) -> Unit) {
    val density = LocalDensity.current
    for (hd in heads) {
        Box(
            Modifier
                .absoluteOffset { IntOffset(hd.box.left.roundToInt(), hd.box.top.roundToInt()) }
                .size(with(density) { (hd.box.right - hd.box.left).toDp() }, with(density) { (hd.box.bottom - hd.box.top).toDp() })
                .semantics(mergeDescendants = false) {
                    contentDescription = hd.name
                    heading()
                    onClick("show its apps") { alone(hd.name); true }
                    val acts = controller.editGroupActions(hd.name)
                    if (acts.isNotEmpty()) {
                        // The long press is offered only when the page is tappable, and it reports
                        // editGroup's result.
                        if (tappable) onLongClick("edit group") { controller.editGroup(hd.name) }
                        customActions = acts
                    }
                },
        )
    }
}

/** The loupe over a held word: a band of paper across the page, ruled top
 *  and bottom, showing the word's group heads and its line magnified,
 *  placed by Parting.loupeSpan and Parting.loupeOffset. */
private fun DrawScope.drawLoupe(set: Setting, origin: Offset, index: Int, ink: PageColors) {
    val page = set.page
    val word = page.words[index]
    val line = page.lines[word.line]
    // Magnification is the ceiling size over the page's size, plus a quarter, held within 1.5 to
    // 3. For example, a ceiling of 24 over a size of 12 gives 2.5, while a size of 24 gives 1.25
    // and is raised to 1.5.
    val m = (set.key.ceiling * 1.25 / page.size).coerceIn(1.5, 3.0).toFloat()
    val rtl = set.key.rtl
    val width = set.key.width
    val indent = page.indent.toFloat()
    // The text margins: the indent sits on the reading start side.
    val ml = if (rtl) origin.x else origin.x + indent
    val mr = if (rtl) origin.x + width - indent else origin.x + width
    // The band asks for the magnified pitch plus a 10dp margin on each side.
    val span = Parting.loupeSpan(page, word.line, page.pitch * m + 10.dp.toPx() * 2f)
    val bandTop = origin.y + span.first.toFloat()
    val bandBot = origin.y + span.second.toFloat()
    val bandH = bandBot - bandTop
    // Whatever band height loupeSpan grants beyond the magnified pitch is split evenly above and
    // below the run.
    val gap = (bandH - page.pitch.toFloat() * m) / 2f
    val first = partingSlot(set, origin, page.words[line.first])
    val last = partingSlot(set, origin, page.words[line.end - 1])
    val lo = minOf(first.left, last.left)
    val hi = maxOf(first.right, last.right)
    val held = partingSlot(set, origin, word)
    // The last argument tells loupeOffset the reading side, 1.0 for RTL and 0.0 otherwise.
    val bridgeCx = Parting.loupeOffset(lo.toDouble(), hi.toDouble(), held.center.x.toDouble(), m.toDouble(), ml.toDouble(), mr.toDouble(), if (rtl) 1.0 else 0.0).toFloat()
    val wordTop = origin.y + line.top.toFloat()
    // The paper covers the full width, hiding the page beneath the band.
    drawRect(ink.paper, Offset(0f, bandTop), Size(size.width, bandH))
    rule(ink.rule, origin.x, origin.x + width, bandTop)
    // The bottom rule is lifted by one hairline so it sits inside the band.
    rule(ink.rule, origin.x, origin.x + width, bandBot - hairline())
    val runTop = bandTop + gap
    val headFloor = runTop + set.baseline * m
    // The heads of the held word's group, in the indent.
    val hLeft = if (rtl) origin.x + width - indent else origin.x
    val hRight = if (rtl) origin.x + width else origin.x + indent
    // Heads are clipped to the indent column, so a wide head never runs into the magnified line.
    clipRect(hLeft, bandTop, hRight, bandBot) {
        page.heads.forEachIndexed { h, hd ->
            if (hd.paragraph != word.paragraph) return@forEachIndexed
            val r = set.heads[h]
            // In RTL the head's right edge sits at the mirrored hd.left.
            val hx = if (rtl) origin.x + width - hd.left.toFloat() - r.size.width else origin.x + hd.left.toFloat()
            drawText(r, ink.text, Offset(hx, headFloor + hd.row.toFloat() * page.headPitch.toFloat() - r.firstBaseline))
        }
    }
    val samples = (line.first until line.end).toList()
    val spans = samples.map { i ->
        val r = partingSlot(set, origin, page.words[i])
        r.left.toDouble() to r.right.toDouble()
    }
    // Indices into samples of the words that fit in the loupe.
    val shown = Parting.loupeWhole(spans, bridgeCx.toDouble(), m.toDouble(), ml.toDouble(), mr.toDouble(), index - line.first)
    clipRect(ml, runTop, mr, bandBot - gap) {
        withTransform({
            // Together with the scale, this maps a window point p to (bridgeCx + m·p.x, runTop +
            // m·(p.y − wordTop)), so the held line's top lands on runTop and bridgeCx is where
            // window x 0 ends up.
            translate(bridgeCx, runTop - wordTop * m)
            scale(m, m, Offset.Zero)
        }) {
            shown.forEach { j ->
                val i = samples[j]
                val w = page.words[i]
                val r = set.layouts[i]
                val x = if (!rtl) origin.x + w.inkLeft.toFloat() else origin.x + width - w.inkRight.toFloat()
                val y = origin.y + w.top.toFloat() + set.baseline - r.firstBaseline
                drawText(r, if (i == index) ink.accent else ink.text, Offset(x, y))
            }
            // Thickness is divided by m so the stroke still comes out at 2dp after scaling.
            underline(set, index, held, ink.accent, 2.dp.toPx() / m)
        }
    }
}

/** One hairline: at least one pixel, a whole number of them. */
private fun DrawScope.hairline(): Float = max(1, 1.dp.roundToPx()).toFloat()

/** A hairline rule at a whole-pixel y. */
private fun DrawScope.rule(color: Color, x0: Float, x1: Float, y: Float) {
    // Snapped to a whole pixel so the one-pixel rule never blurs across two rows.
    val line = y.roundToInt().toFloat()
    drawRect(color, Offset(x0, line), Size(x1 - x0, hairline()))
}

/** A word's box in window pixels, mirrored about the content's width in RTL. */
internal fun partingSlot(setting: Setting, origin: Offset, w: Parting.Word): Rect {
    // Mirrored about the content width. For example, with width 300, origin.x 24 and a word from
    // 10 to 60, l is 264 and the box spans 264 to 314.
    val l = if (setting.key.rtl) origin.x + setting.key.width - w.right.toFloat() else w.left.toFloat() + origin.x
    return Rect(l, origin.y + w.top.toFloat(), (w.right - w.left).toFloat() + l, origin.y + w.bottom.toFloat())
}

/** The page's ink, recorded into one graphics layer and replayed on draw. */
@Composable
private fun PageInk(set: Setting, origin: Offset, layer: GraphicsLayer, ink: PageColors) {
    Box(Modifier.fillMaxSize().drawWithCache {
        // The cache block reruns only when the size or state it reads changes. Every other draw
        // just replays the recorded layer.
        layer.record { drawPage(set, origin, ink) }
        onDrawBehind { drawLayer(layer) }
    })
}

private fun DrawScope.drawPage(set: Setting, origin: Offset, ink: PageColors) {
    val page = set.page
    val w = set.key.width
    for (y in page.rules) {
        rule(ink.rule, origin.x, origin.x + w, origin.y + y.toFloat())
    }
    // The group heads, mirrored in RTL.
    page.heads.forEachIndexed { hi, hd ->
        val r = set.heads[hi]
        // The RTL x is the mirrored left minus the text width, so the head's right edge meets that
        // point.
        val hx = if (set.key.rtl) drawPageX(set, origin, w.toFloat(), hd.left.toDouble()) - r.size.width
                 else drawPageX(set, origin, w.toFloat(), hd.left.toDouble())
        val hy = origin.y + page.lines[hd.line].top.toFloat() + set.baseline +
            hd.row.toFloat() * page.headPitch.toFloat() - r.firstBaseline
        drawText(r, ink.text, Offset(hx, hy))
    }
    page.words.forEachIndexed { i, word ->
        val r = set.layouts[i]
        // In RTL the ink's right edge is mirrored, which gives the left x to draw from.
        val hx = drawPageX(set, origin, w.toFloat(), if (set.key.rtl) word.inkRight.toDouble() else word.inkLeft.toDouble())
        val hy = origin.y + word.top.toFloat() + set.baseline - r.firstBaseline
        drawText(r, ink.text, Offset(hx, hy))
    }
}

/** Page-local x (from the content's left edge) → window x, mirrored in RTL. */
private fun drawPageX(setting: Setting, origin: Offset, width: Float, localX: Double): Float =
    if (setting.key.rtl) origin.x + width - localX.toFloat() else origin.x + localX.toFloat()

/** An accent stroke under the word's ink, centered in its slot. */
private fun DrawScope.underline(set: Setting, index: Int, slot: Rect, color: Color, thickness: Float) {
    val w = set.page.words[index]
    val inkWidth = (w.inkRight - w.inkLeft).toFloat()
    // The ink width is centered in the slot, which may be wider than the ink.
    val inkLeft = slot.left + (slot.right - slot.left - inkWidth) / 2f
    // 2dp below the baseline, clear of the glyphs.
    val y = slot.top + set.baseline + 2.dp.toPx()
    drawLine(color, Offset(inkLeft, y), Offset(inkLeft + inkWidth, y), thickness)
}

/**
 * Accessibility nodes for the words: one per word, in window pixels,
 * at least the touch floor on each side, centered on its word.
 */
@Composable
private fun WordNodes(
    controller: HomeController,
    setting: Setting,
    origin: Offset,
    onOpen: (Int) -> Unit,
    onHold: (Int) -> Unit,
) {
    val density = LocalDensity.current
    val floorPx = with(density) { 48.dp.toPx() }
    setting.page.words.forEachIndexed { i, w ->
        val slot = partingSlot(setting, origin, w)
        val side = maxOf(slot.right - slot.left, floorPx)
        val height = maxOf(slot.bottom - slot.top, floorPx)
        val node = Rect(
            slot.center.x - side / 2, slot.center.y - height / 2,
            slot.center.x + side / 2, slot.center.y + height / 2,
        )

        // For a head word, name -1 makes this null, which selects the head wording for the label
        // and its actions.
        val tile = setting.tiles[w.paragraph].getOrNull(w.name)
        val head = setting.paragraphs[w.paragraph].head
        val spoken = Parting.text(setting.paragraphs[w.paragraph], w)
        // An app reads as its name then its group. A head reads as the group first.
        val label = if (tile != null) "$spoken, in $head" else "$head, $spoken"
        Box(
            Modifier
                .absoluteOffset { IntOffset(node.left.roundToInt(), node.top.roundToInt()) }
                .size(with(density) { (node.right - node.left).toDp() }, with(density) { (node.bottom - node.top).toDp() })
                .semantics(mergeDescendants = false) {
                    contentDescription = label
                    onClick(if (tile != null) "open" else "show its apps") { onOpen(i); true }
                    if (tile != null) {
                        onLongClick("more actions") { onHold(i); true }
                        customActions = tileActions(controller, tile, false)
                    } else {
                        val acts = controller.editGroupActions(head)
                        if (acts.isNotEmpty()) {
                            onLongClick("edit group") { onHold(i); true }
                            customActions = acts
                        }
                    }
                },
        )
    }
}

/** One group alone: a way back, its name as a heading, and its apps as rows. */
@Composable
private fun KindAlone(controller: HomeController, kind: String, tiles: List<Tile>, onBack: () -> Unit) {
    val palette = LocalPalette.current
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 8.dp),
        horizontalAlignment = controller.align.horizontal,
    ) {
        QuietAction("Every group") { onBack() }
        val headSizes = headOf(controller.face)
        val slider = controller.size.scale
        BasicText(
            text = kind,
            modifier = Modifier
                .padding(vertical = 8.dp)
                .semantics(mergeDescendants = false) { heading() },
            style = Type.row.copy(
                color = palette.text,
                fontStyle = FontStyle.Normal,
                fontSize = (headSizes.first * slider).sp,
            ),
        )
        tiles.forEach { tile -> TileRow(controller, tile) }
    }
}
