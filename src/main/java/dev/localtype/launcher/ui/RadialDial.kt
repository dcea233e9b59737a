/*
 * Draws and drives a radial launcher wheel over the home screen: group bands around a hub, a fan
 * of the aimed group's apps, a centred readout, and a list of rows while the wheel is shown.
 * WheelLayer builds per-group colours and measured text from the controller and lines, gets
 * geometry from RadialDial.layout and aim state from RadialDial.Aim, then paints everything in one
 * Canvas according to WheelState's phase and frame. Pointer input goes through
 * wheelPointerHandler, which reads the geometry and the values from wheelOpenNow and wheelRaiseNow
 * through rememberUpdatedState, so the pointerInput(Unit) block never restarts yet sees fresh
 * values. The wheel is rested when resumes, the groups or the Aim change, on back while shown, and
 * on a stray tap while shown. Invisible boxes carry accessibility semantics for the bands and the
 * shown rows.
 */
package dev.localtype.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Hues
import dev.localtype.launcher.core.RadialDial
import dev.localtype.launcher.core.RadialTree
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.HomeSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

const val HALF_WHEEL_NOTE = "Aim the line at a group, slide up past it, let go on an app."

/**
 * Duration of the tween in wheelLayerRaise that takes lift from 0 to 1.
 */
private const val LIFT_MS = 120
/**
 * Largest scale of the readout's lower line; the same factor sizes the readout room handed to
 * RadialDial.layout, so the room fits that line at full scale.
 */
private const val WHEEL_READ = 1.35f

/**
 * Display names for the CIRCLE and DIAL shapes, in the order listed.
 */
val radialShapeNames: List<Pair<HomeSettings.RadialShape, String>> = listOf(
    HomeSettings.RadialShape.CIRCLE to "Full circle",
    HomeSettings.RadialShape.DIAL to "Half wheel",
)

/**
 * These sizes go through px() into RadialDial.layout; the _NARROW variants replace NAMES and
 * NAME_LEAST when the home is split.
 */
private val REACH = 200.dp
private val HUB_LEAST = 24.dp
private val GAP = 12.dp
/**
 * Outward raise of the aimed band at lift 1; gap lines and the fan arc are drawn past this radius
 * so they still clear a raised band.
 */
private val LIFT = 6.dp
private val NAMES = 96.dp
private val NAMES_NARROW = 64.dp
private val NAME_LEAST = 44.dp
private val NAME_LEAST_NARROW = 32.dp

/**
 * homeTop holds the root-space y of the home list's top; together with this layer's own root y it
 * decides where the gesture area starts. onGroup receives a group name when that group's
 * accessibility target is tapped.
 */
@Composable
fun WheelLayer(
    c: HomeController,
    lines: List<Pair<String, List<Tile>>>,
    reduceMotion: Boolean,
    homeTop: MutableFloatState,
    onGroup: (String) -> Unit,
) {
    val palette = LocalPalette.current
    val density = LocalDensity.current
    val feedback = LocalHapticFeedback.current
    val touch = LocalTouch.current
    val splitHome = LocalSplitHome.current
    val textMeasurer = rememberTextMeasurer()
    val scope = rememberCoroutineScope()
    val state = remember { WheelState() }
    // Raise of the aimed band, from 0 to 1.
    val lift = remember { Animatable(1f) }

    // Groups without tiles are dropped, so every index below refers to a non-empty group, and
    // strokes, counts, names and the other per-group lists line up with shown.
    val shown = remember(lines) { lines.filter { it.second.isNotEmpty() } }
    // All tiles in group order; labels and rows follow this order. With group sizes 3 and 2,
    // rowStarts is [0, 3, 5], so group 1's second app sits at 3 + 1 = 4.
    val groups = remember(shown) { shown.flatMap { it.second } }
    // Index of each group's first tile in [groups].
    val rowStarts = remember(shown) { shown.scan(0) { acc, (_, list) -> acc + list.size } }
    val labels = remember(groups) { groups.map { c.label(it) } }
    val resumes = c.resumes
    // Each LaunchedEffect runs on first composition and again whenever its key changes, so the
    // wheel starts at rest and is rested whenever resumes or the tile set changes. This keeps a
    // gesture from staying aimed at stale indices.
    LaunchedEffect(resumes) { state.rest() }
    LaunchedEffect(groups) { state.rest() }
    val isOpen = state.phase == WheelPhase.SHOWN
    // Back is intercepted only while the rows are shown.
    BackHandler(enabled = isOpen) { state.rest() }

    // Text or background, whichever reads better on the given ground.
    fun inkOn(color: Color): Color {
        // Both contrast ratios are compared, and a tie goes to the text colour.
        return if (Hues.contrast(
                color.toArgb(),
                palette.text.toArgb()
            ) >= Hues.contrast(color.toArgb(), palette.background.toArgb())
        ) {
            palette.text
        } else {
            palette.background
        }
    }

    // The group's hue passed through readable, or the secondary colour when the group has no hue.
    val strokes = shown.map { (name) -> c.groupHue(name)?.let { readable(it, false) } ?: palette.secondary }
    // Stroke colours blended toward the background by Hues.mix at 0.6; bands that are not aimed
    // are drawn in these while the fan is open.
    val woven = strokes.map { Color(Hues.mix(it.toArgb(), palette.background.toArgb(), 0.6)) }
    val read = strokes.map { inkOn(it) }
    val wovenRead = woven.map { inkOn(it) }
    // A null entry means the group has no hue, and the readout then falls back to a palette
    // colour.
    val marks = shown.map { (name) -> c.groupHue(name)?.let { readable(it, true) } }
    // Stays NaN until the first positioning, which keeps top below at 0.
    var past by remember { mutableFloatStateOf(Float.NaN) }
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { past = it.positionInRoot().y },
    ) {
        fun px(d: Dp): Float = with(density) { d.toPx() }
        fun toDp(p: Float): Dp = with(density) { p.toDp() }

        /** The point at radius [r] along angle [a], from [center]. */
        fun at(center: Offset, a: Float, r: Float) =
            Offset(center.x + RadialTree.x(a, r), center.y + RadialTree.y(a, r))

        // The arc is stroked on the middle radius with width outer - inner, so it fills the ring
        // from inner to outer. For example, inner 40 and outer 100 give mid 70 and a 60 px stroke.
        // drawArc counts angles from three o'clock, so subtracting 90 makes the converted angle
        // count from twelve o'clock.
        fun DrawScope.band(
            center: Offset,
            color: Color,
            a: Float,
            grow: Float,
            inner: Float,
            outer: Float,
        ) {
            val mid = (inner + outer) / 2
            drawArc(
                color = color,
                startAngle = degrees(a) - 90f,
                sweepAngle = degrees(grow),
                useCenter = false,
                topLeft = Offset(center.x - mid, center.y - mid),
                size = Size(2 * mid, 2 * mid),
                style = Stroke(outer - inner),
            )
        }

        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()
        val text = Type.readout.copy(fontStyle = FontStyle.Italic)
        val row = Type.row
        val readout = Type.readout
        val label = Type.label
        // The width is kept at 1 or more so every Constraints built from it has a positive
        // maxWidth.
        val width = w.roundToInt().coerceAtLeast(1)
        // Each tile label is measured once on a single line, ellipsized to the layer width, and
        // measured again only when labels, style or width change.
        val rows = remember(labels, row, width, textMeasurer) {
            labels.map {
                textMeasurer.measure(
                    it,
                    row,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    constraints = Constraints(maxWidth = width),
                )
            }
        }
        val rowHeight = remember(text, textMeasurer) { textMeasurer.measure("Ag", text).size.height.toFloat() }
        // Tallest label row, or 28dp when there are no labels.
        val rowExtent = rows.maxOfOrNull { it.size.height.toFloat() } ?: px(28.dp)
        // Row pitch for the shown rows and hit targets. It is never under 48dp, and grows to the
        // tallest row plus 8dp when that is larger. At density 2 with a 50 px row this is max(96,
        // 66) = 96.
        val hit = max(px(48.dp), rowExtent + px(8.dp))
        // Where the home list starts inside this layer; 0 until both positions are known.
        val top = (homeTop.floatValue - past).takeIf { it.isFinite() }?.coerceIn(0f, h) ?: 0f
        // The arguments are positional, and RadialDial.layout fixes what each one means. The
        // readout room passed here is one italic line plus the tallest row at WHEEL_READ scale,
        // matching what drawReadout may draw.
        val layout = RadialDial.layout(
            w,
            h,
            top + px(8.dp),
            px(12.dp),
            if (splitHome) px(SPLIT_GUTTER) else 0f,
            rowHeight + WHEEL_READ * rowExtent,
            px(if (splitHome) NAMES_NARROW else NAMES),
            px(if (splitHome) NAME_LEAST_NARROW else NAME_LEAST),
            px(REACH),
            px(HUB_LEAST),
            px(GAP),
            px(4.dp),
            px(8.dp),
            2 * hit,
            // 45° in the split layout, 60° otherwise.
            if (splitHome) 0.7853982f else 1.0471976f,
        )
        val radius = layout.radius
        val center = Offset(layout.cx, layout.cy)
        val hub = layout.zones.hub

        val counts = remember(shown) { shown.map { it.second.size } }
        // A new Aim is built when the group sizes or the layout's zones or fan span change. The
        // next line rests the wheel so the gesture state starts over with it.
        val aim = remember(counts, layout.zones, layout.fanSpan) { RadialDial.Aim(counts, layout.zones, layout.fanSpan) }
        LaunchedEffect(aim) { state.rest() }
        val spread = aim.bands.spread
        val pad = px(4.dp)
        // Bands begin 3dp outside the hub.
        val ringIn = hub + px(3.dp)
        val readoutHeight = remember(readout, textMeasurer) {
            textMeasurer.measure("Ag", readout).size.height.toFloat()
        }
        // RadialDial.nameFrom picks where group names start from the band step, the readout height
        // and a minimum just outside the ring. The strip then runs from there to 4dp inside the
        // outer radius.
        val stripTop = RadialDial.nameFrom(spread.step, readoutHeight, ringIn + pad)
        val stripWidth = (radius - pad - stripTop).coerceAtLeast(1f)
        val names = remember(shown) { shown.map { it.first } }
        val stripPx = stripWidth.roundToInt()
        // Each group name with its scale: shrunk down to 80% to fit the strip, ellipsized beyond that.
        val namesRead = remember(names, readout, stripPx, textMeasurer) {
            names.map { name ->
                val whole = textMeasurer.measure(name, readout, maxLines = 1)
                // With a strip of 80 and a name 100 wide, scale is 0.8 and 80 fits, so the whole
                // text is kept. With a name 200 wide, the scale is clamped to 0.8, 160 does not
                // fit, and the name is measured again to 80 / 0.8 = 100 with an ellipsis, which
                // then draws 80 wide.
                val scale = (stripWidth / whole.size.width.coerceAtLeast(1)).coerceIn(0.8f, 1f)
                val fit = if (whole.size.width * scale <= stripWidth) whole else textMeasurer.measure(
                    name,
                    readout,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    constraints = Constraints(maxWidth = (stripWidth / scale).roundToInt().coerceAtLeast(1)),
                )
                fit to scale
            }
        }
        // Group names in row style serve as the readout's lower line at the GROUPS stage;
        // nameNotes in italic serve as its upper line at the APPS stage.
        val nameRows = remember(names, row, textMeasurer) {
            names.map { textMeasurer.measure(it, row, maxLines = 1) }
        }
        val nameNotes = remember(names, text, textMeasurer) {
            names.map { textMeasurer.measure(it, text, maxLines = 1) }
        }
        val countNotes = remember(counts, text, textMeasurer) {
            counts.map { n -> textMeasurer.measure(if (n == 1) "1 app" else "$n apps", text) }
        }
        val cancelNote = remember(row, textMeasurer) {
            textMeasurer.measure("Let go to cancel", row.copy(fontStyle = FontStyle.Italic))
        }
        // Fitted is asked for a label by tile index and available room; a null answer skips that
        // label.
        val wayReads = remember(labels, label, textMeasurer) { Fitted(textMeasurer, labels, label) }
        val labelHeight = remember(label, textMeasurer) { textMeasurer.measure("Ag", label).size.height.toFloat() }
        // Cache of "+n" layouts keyed by n, discarded when the italic style changes.
        val moreTexts = remember(text, textMeasurer) { HashMap<Int, TextLayoutResult>() }
        // rememberUpdatedState lets the pointer handler, keyed on Unit, read the latest layout,
        // aim, groups, top and pitch without restarting its gesture loop.
        val geometry = rememberUpdatedState(WheelGeometry(layout, aim, shown, top, hit))
        val onGroupNow = rememberUpdatedState(onGroup)
        val rowLeft = layout.readLeft + px(16.dp)
        val rowRight = layout.readRight - px(16.dp)
        // Built once per controller and wrapped for the same reason as geometry. raiseNow is
        // rebuilt when scope, reduceMotion or lift change.
        val openNow = rememberUpdatedState(remember(c) { wheelOpenNow(state, c) })
        val raiseNow = rememberUpdatedState(remember(scope, reduceMotion, lift) { wheelRaiseNow(scope, reduceMotion, lift) })

        // "+n" for the entries beyond either end of a spread.
        fun DrawScope.drawMore(n: Int, a: Float) {
            val more = moreTexts.getOrPut(n) { textMeasurer.measure("+$n", text) }
            // The marker shrinks to the room at that angle and is skipped below half size. With
            // room 30, a 40-wide marker draws at 0.75, while an 80-wide one (0.375) is dropped.
            val scale = min(1f, layout.room(a) / more.size.width.coerceAtLeast(1))
            if (scale >= 0.5f) {
                drawAlong(more, palette.secondary, center, RadialTree.normal(a), layout.namesFrom, scale)
            }
        }

        // Two stacked lines centred on the readout, the lower one scaled up to [most].
        fun DrawScope.drawReadout(
            head: TextLayoutResult?,
            headInk: Color,
            body: TextLayoutResult?,
            bodyInk: Color,
            most: Float = WHEEL_READ,
        ) {
            val space = (layout.readRight - layout.readLeft - px(16.dp)).coerceAtLeast(1f)
            // The lower line may grow up to most, but the upper line only shrinks.
            val bodyScale = if (body != null) min(most, space / body.size.width.coerceAtLeast(1)) else 0f
            val bodyHeight = (body?.size?.height ?: 0) * bodyScale
            val headHeight = head?.size?.height?.toFloat() ?: 0f
            // Top of the two-line block, chosen so the block is centred on readY. For example, a
            // head 20 high over a body 30 high at 1.35 gives y = readY - 30.25.
            val y = layout.readY - (headHeight + bodyHeight) / 2
            if (head != null) {
                val headScale = min(1f, space / head.size.width.coerceAtLeast(1))
                drawAt(head, headInk, center.x - head.size.width * headScale / 2, y + headHeight / 2, headScale)
            }
            if (body != null) {
                drawAt(body, bodyInk, center.x - body.size.width * bodyScale / 2, y + headHeight + bodyHeight / 2, bodyScale)
            }
        }

        // Layers are painted in order so later ones cover earlier ones: bands, gaps, aim line,
        // group names, overflow markers, hub, fan, readout, then the shown rows.
        Canvas(Modifier.fillMaxSize()) {
            val hair = px(1.dp)
            val frame = state.frame
            // Aim visuals appear only during AIM with a non-negative frame; otherwise stage is
            // null and none of them are drawn.
            val stage = if (frame >= 0 && state.phase == WheelPhase.AIM) aim.stage else null
            val group = if (stage == RadialDial.Stage.GROUPS || stage == RadialDial.Stage.APPS) aim.group else -1
            val sweep = if (stage == RadialDial.Stage.APPS && group in shown.indices) aim.fan else null
            val raised = px(LIFT) * lift.value
            // App labels are scaled so their height fits 90% of the arc between fan entries at
            // namesFrom. Radius 200 and step 0.1 give 18, so a 24-high label draws at 0.75; the
            // result is clamped to 0.6..1.
            val fanScale = if (sweep != null) {
                (layout.namesFrom * sweep.spread.step * 0.9f / labelHeight).coerceIn(0.6f, 1f)
            } else {
                1f
            }
            clipRect {
                // Accent line along angle [a] on a background casing.
                fun ray(a: Float, from: Float, to: Float) {
                    // Empty or reversed spans draw nothing. The 3dp background line is drawn
                    // first, so the 1px accent line stands out over the bands.
                    if (to <= from) return
                    drawLine(palette.background, at(center, a, from), at(center, a, to), px(3.dp))
                    drawLine(palette.accent, at(center, a, from), at(center, a, to), hair)
                }

                for (i in 0 until spread.shown) {
                    // Maps a visible slot to a group index through the bands' offset; slots with
                    // no matching group are skipped.
                    val item = aim.bands.itemIn(i)
                    if (item !in shown.indices) continue
                    val on = item == group
                    val color = if (sweep == null || on) strokes[item] else woven[item]
                    // Only the aimed band reaches out by the current raise. While the fan is open,
                    // the other bands switch to their woven colour.
                    band(center, color, spread.from + i * spread.step, spread.step, ringIn, radius + if (on) raised else 0f)
                }
                // Gaps between the bands.
                for (i in 0..spread.shown) {
                    // The loop draws shown + 1 lines to cover both outer edges. Each line runs
                    // past radius + LIFT so it also cuts a raised band.
                    val a = spread.from + i * spread.step
                    drawLine(
                        palette.background,
                        at(center, a, ringIn - 1f),
                        at(center, a, radius + px(LIFT) + 1f),
                        px(2.dp),
                    )
                }
                if (group >= 0) {
                    val angle = aim.angle
                    val reach = layout.reach(angle)
                    // When a fan entry is picked, the line stops 3dp short of namesFrom and
                    // resumes 6dp past the picked label's scaled width, which is 0 if Fitted
                    // returned null.
                    if (sweep != null && sweep.slot >= 0) {
                        // The line breaks around the picked app's name.
                        val picked = wayReads.of(
                            rowStarts[group] + sweep.pick,
                            layout.room(sweep.spread.middle(sweep.slot)) / fanScale,
                        )
                        ray(angle, 0f, layout.namesFrom - px(3.dp))
                        ray(angle, layout.namesFrom + (picked?.size?.width ?: 0) * fanScale + px(6.dp), reach)
                    } else {
                        ray(angle, 0f, reach)
                    }
                }

                for (i in 0 until spread.shown) {
                    val item = aim.bands.itemIn(i)
                    // Each name is centred radially in the strip: it starts at stripTop +
                    // (stripWidth - width × scale) / 2.
                    val (name, scale) = namesRead.getOrNull(item) ?: continue
                    val ink = if (sweep != null && item != group) wovenRead[item] else read[item]
                    drawAlong(
                        name,
                        ink,
                        center,
                        RadialTree.normal(spread.middle(i)),
                        stripTop + (stripWidth - name.size.width * scale) / 2,
                        scale,
                    )
                }
                // With 10 groups, offset 2 and 5 shown, "+2" appears before the first band and
                // "+3" after the last, each half a step outside the spread.
                if (!spread.whole) {
                    if (aim.bands.offset > 0) drawMore(aim.bands.offset, spread.from - spread.step / 2)
                    val after = spread.count - aim.bands.offset - spread.shown
                    if (after > 0) drawMore(after, spread.to + spread.step / 2)
                }

                // The upper half of the hub circle, from nine o'clock through twelve to three. It
                // turns accent while the aim rests on the hub.
                drawArc(
                    if (stage == RadialDial.Stage.HUB) palette.accent else palette.secondary,
                    180f,
                    180f,
                    false,
                    Offset(center.x - hub, center.y - hub),
                    Size(2 * hub, 2 * hub),
                    style = Stroke(hair),
                )
                drawCircle(palette.text, px(2.5.dp), center)

                // The fan arc sits 2dp outside the raised band radius in the group's colour. Each
                // visible slot's app label runs outward from namesFrom, and the picked slot is
                // drawn in the text colour.
                if (sweep != null) {
                    val fan = sweep.spread
                    val fanRadius = radius + px(LIFT) + px(2.dp)
                    drawArc(
                        strokes[group],
                        degrees(fan.from) - 90f,
                        degrees(fan.width),
                        false,
                        Offset(center.x - fanRadius, center.y - fanRadius),
                        Size(2 * fanRadius, 2 * fanRadius),
                        style = Stroke(px(2.dp)),
                    )
                    for (i in 0 until fan.shown) {
                        val mid = fan.middle(i)
                        val app = wayReads.of(rowStarts[group] + sweep.itemIn(i), layout.room(mid) / fanScale) ?: continue
                        drawAlong(
                            app,
                            if (i == sweep.slot) palette.text else palette.secondary,
                            center,
                            RadialTree.normal(mid),
                            layout.namesFrom,
                            fanScale,
                        )
                    }
                    if (sweep.offset > 0) drawMore(sweep.offset, fan.from - fan.step / 2)
                    val after = fan.count - sweep.offset - fan.shown
                    if (after > 0) drawMore(after, fan.to + fan.step / 2)
                }

                // HUB shows only the cancel note, at scale 1 or less. GROUPS puts the app count
                // over the group name in its mark colour. APPS puts the group name over the aimed
                // app's label, found at rowStarts[group] + aim.app.
                when (stage) {
                    null -> Unit
                    RadialDial.Stage.HUB ->
                        drawReadout(null, palette.secondary, cancelNote, palette.secondary, 1f)
                    RadialDial.Stage.GROUPS -> if (group >= 0) {
                        drawReadout(
                            countNotes.getOrNull(group),
                            palette.secondary,
                            nameRows.getOrNull(group),
                            marks[group] ?: palette.text,
                        )
                    }
                    RadialDial.Stage.APPS -> if (sweep != null && aim.app >= 0) {
                        drawReadout(
                            nameNotes.getOrNull(group),
                            marks[group] ?: palette.secondary,
                            rows.getOrNull(rowStarts[group] + aim.app),
                            palette.text,
                        )
                    }
                }

                if (state.phase == WheelPhase.SHOWN) {
                    state.rows?.let { shownRows ->
                        for (i in 0 until shownRows.freeze.count) {
                            // freeze.first offsets into the tiles, and rowTop(i) + hit / 2 gives
                            // the vertical middle of row i.
                            val index = shownRows.freeze.first + i
                            val tile = shownRows.tiles.getOrNull(index) ?: continue
                            // indexOf finds the first equal tile in groups with a linear search
                            // for each row.
                            val line = rows.getOrNull(groups.indexOf(tile)) ?: continue
                            val y = shownRows.freeze.rowTop(i) + hit / 2
                            val scale = min(1f, (rowRight - rowLeft) / line.size.width.coerceAtLeast(1))
                            val x = when (c.align) {
                                HomeSettings.Align.START -> rowLeft
                                HomeSettings.Align.CENTER -> (rowLeft + rowRight - line.size.width * scale) / 2
                                HomeSettings.Align.END -> rowRight - line.size.width * scale
                            }
                            drawAt(line, palette.text, x, y, scale)
                            // The marked row gets a 20dp accent underline just below its text.
                            if (index == shownRows.marked) {
                                drawRect(
                                    palette.accent,
                                    Offset(x, y + line.size.height * scale / 2f + px(2.dp)),
                                    Size(px(20.dp), px(2.dp)),
                                )
                            }
                        }
                    }
                }
            }
        }

        // While the rows are shown, a tap that no later sibling takes rests the wheel; the row
        // boxes come later and so sit above this catcher.
        if (state.phase == WheelPhase.SHOWN) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) { detectTapGestures { state.rest() } },
            )
        }

        // One tappable target per shown group band, for accessibility.
        for (i in 0 until spread.shown) {
            val (name, members) = shown.getOrNull(aim.bands.itemIn(i)) ?: continue
            // A 48dp target centred on the middle of the name strip along the band's centre angle.
            val mid = at(center, spread.middle(i), stripTop + stripWidth / 2)
            val cell = px(48.dp)
            Box(
                modifier = Modifier
                    .absoluteOffset { IntOffset((mid.x - cell / 2).roundToInt(), (mid.y - cell / 2).roundToInt()) }
                    .size(48.dp)
                    .semantics {
                        contentDescription = name
                        stateDescription = if (members.size == 1) "1 app" else "${members.size} apps"
                    }
                    .tappable({ onGroupNow.value(name) }, "show its apps"),
            )
        }

        // Gesture area: everything below the top of the home list.
        Box(
            modifier = Modifier
                .absoluteOffset { IntOffset(0, top.roundToInt()) }
                .size(toDp(w), toDp((h - top).coerceAtLeast(0f)))
                .pointerInput(Unit, wheelPointerHandler(touch, geometry, state, openNow, feedback, raiseNow)),
        )

        // One box per visible row, matching the drawn row's position and height. A tap opens the
        // tile through wheelLayerOpen, and the second action opens its sheet.
        if (state.phase == WheelPhase.SHOWN) {
            state.rows?.let { shownRows ->
                for (i in 0 until shownRows.freeze.count) {
                    val tile = shownRows.tiles.getOrNull(shownRows.freeze.first + i) ?: continue
                    Box(
                        modifier = Modifier
                            .absoluteOffset { IntOffset(rowLeft.roundToInt(), shownRows.freeze.rowTop(i).roundToInt()) }
                            .size(toDp(rowRight - rowLeft), toDp(shownRows.freeze.row))
                            .semantics {
                                contentDescription = c.label(tile)
                                customActions = tileActions(c, tile, false)
                            }
                            .tappable({ wheelLayerOpen(state, c, tile) }, "open", { c.sheet = Sheet.ForTile(tile) }, "more actions"),
                    )
                }
            }
        }
    }
}

/** Puts the wheel to rest and opens [tile]. */
internal fun wheelLayerOpen(state: WheelState, c: HomeController, tile: Tile) {
    // Resting first means the wheel is no longer shown when the tile opens.
    state.rest()
    c.open(tile)
}

/** Raises the aimed band, at once under [reduceMotion]. */
internal fun wheelLayerRaise(scope: CoroutineScope, reduceMotion: Boolean, lift: Animatable<Float, AnimationVector1D>) {
    // Launched in scope so the caller never suspends. Under reduceMotion lift just snaps to 1;
    // otherwise it drops to 0 and animates back over LIFT_MS, so each call replays the raise even
    // when lift is already at 1.
    scope.launch {
        if (reduceMotion) lift.snapTo(1f)
        else {
            lift.snapTo(0f)
            lift.animateTo(1f, tween(LIFT_MS))
        }
    }
}

