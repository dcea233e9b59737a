/*
 * Draws the home screen's apps as a toothed wheel that turns past a fixed notch, and repeats the
 * item at the notch in a foot row below. GearState holds the continuous position (turn) and the
 * whole detent being pointed at (held). Drags, keys, accessibility actions and taps change them,
 * and a frame loop or a tween moves turn toward held. Each draw stores its label and group-mark
 * boxes in a geometry ref, which the next tap uses for hit testing. The top-level stopNow, settle,
 * turnBy and cancelDrag keep the motion rules shared by every input path, and GearMemory carries
 * the chosen tile's key and index to the next time the wheel is built.
 */
package dev.localtype.launcher.ui

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawTransform
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Escapement
import dev.localtype.launcher.core.Gear
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.HomeSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin

// --- motion ------------------------------------------------------

private val EaseOut = Easing { f -> 1f - (1f - f).let { it * it * it } }

/**
 * Icon size used both to load the foot row's tile look and to draw it.
 */
private val FOOT_ICON = 24.dp

/**
 * Inside the shared home frame, shows nothing until the controller has loaded, the wheel when at
 * least one line has tiles, and the empty-state prompt otherwise.
 */
@Composable
fun GearHome(c: HomeController, host: HomeHost, reduceMotion: Boolean) {
    HomeFrame(
        c, host, HomeSwipes.Home.GEAR,
        reads = false,
        titleLines = 2,
        armExit = true,
    ) {
        val lines = c.lines
        when {
            !c.loaded -> {}
            // GearWheel relies on this check, because it indexes tiles[item] and so needs at least
            // one tile.
            lines.any { it.second.isNotEmpty() } -> GearWheel(c, lines, reduceMotion)
            else -> Column(
                Modifier.align(Alignment.BottomStart).padding(horizontal = 24.dp, vertical = 8.dp),
            ) { EveryAppEmpty(c) }
        }
    }
}

/**
 * Builds and runs the wheel for a non-empty set of lines. All motion state lives in s and changes
 * only through the helpers below, so drags, keys and animations agree on turn and held.
 */
@Composable
private fun GearWheel(
    c: HomeController,
    lines: List<Pair<String, List<Tile>>>,
    reduceMotion: Boolean,
) {
    val palette = LocalPalette.current
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current
    val touch = LocalTouch.current
    val split = LocalSplitHome.current
    // The measurer keeps up to 96 layouts in its own cache; label layouts are also kept in the
    // local map below.
    val measurer = rememberTextMeasurer(96)
    val scope = rememberCoroutineScope()
    // Holds the boxes from the latest draw, so the pointer handler, which runs outside drawing,
    // can hit-test taps.
    val geometry = remember { GearGeometryRef() }
    // Updated-state holders let long-lived handlers and helpers read the latest flag without
    // restarting pointer input.
    val reducedNow = rememberUpdatedState(reduceMotion)
    val left = handOnLeft(c)
    val leftNow by rememberUpdatedState(left)

    // Items follow display order; empty lines add no items and no group name.
    val tiles = remember(lines) { lines.flatMap { it.second } }
    // Names of the non-empty lines only, in line order.
    val names = remember(lines) { lines.filter { it.second.isNotEmpty() }.map { it.first } }
    val starts = remember(lines) { Escapement.starts(lines.map { it.second.size }) }
    val n = tiles.size
    // count and countNow give the gesture and helper code the current item count, because the
    // pointer coroutine outlives this composition's n.
    val countNow = rememberUpdatedState(n)
    val count by countNow
    val keys = remember(tiles) { tiles.map { it.key } }

    // The wheel starts at the index of the remembered tile key if that key is still present, else
    // at the remembered index clamped into range. With n = 10 and a remembered item of 14 it
    // starts at 9; with n = 0 the clamp range is 0..0.
    val s = remember {
        GearState().apply {
            val start = GearMemory.key
                ?.let { key -> keys.indexOf(key).takeIf { it >= 0 } }
                ?: GearMemory.item.coerceIn(0, (n - 1).coerceAtLeast(0))
            turn = start.toFloat(); held = start
            key = keys.getOrNull(start)
        }
    }
    // The items the remembered key was last taken from.
    val keyedIn = remember { arrayOf(keys) }
    // When the items change, keep the remembered tile under the hand by its key.
    LaunchedEffect(keys) {
        // Looks for the remembered key in the new list, and if it is gone keeps the current item
        // clamped into the new range. Motion is dropped only when the item actually changes, so an
        // unchanged position leaves a running flight alone.
        val i = s.key?.let(keys::indexOf)?.takeIf { it >= 0 }
            ?: Gear.itemOf(s.held, n).coerceIn(0, (n - 1).coerceAtLeast(0))
        if (i != Gear.itemOf(s.held, n)) {
            s.coast = null; s.moving?.cancel(); s.turn = i.toFloat(); s.held = i
        }
        // Marks these keys as reconciled. Until then the SideEffect below skips writing, so a held
        // index meant for the old list cannot overwrite the remembered key.
        keyedIn[0] = keys
    }
    // turnBy adds steps to held without wrapping, so held goes through Gear.itemOf before it is
    // used as an index.
    val item = Gear.itemOf(s.held, n).coerceAtLeast(0)
    val tile = tiles[item]
    val group = names[Escapement.groupOf(item, starts)]

    // Runs after each applied composition and records the current tile as the one to return to.
    SideEffect {
        if (keyedIn[0] == keys) {
            s.key = tile.key
            GearMemory.key = tile.key
            GearMemory.item = item
        }
    }
    // On resume, drop any motion and show the held item.
    LaunchedEffect(c.resumes) {
        // Keyed on the controller's resume count, so it runs on first composition and again each
        // time that count changes.
        s.coast = null; s.moving?.cancel(); s.dragging = false; s.turn = s.held.toFloat()
    }
    // --- the flight toward the settled detent, one tick per crossed detent ---
    val coast = s.coast
    // Restarts whenever the composed value of s.coast changes; a null coast returns at once.
    LaunchedEffect(coast) {
        val flight = s.coast ?: return@LaunchedEffect
        // Time zero is the first frame, so the elapsed seconds passed to Gear.coast start at 0.
        val start = withFrameNanos { it }
        while (true) {
            val now = withFrameNanos { it }
            touch.quiet.moved(SystemClock.uptimeMillis())
            var p = Gear.coast(flight.from, flight.target.toFloat(), (now - start) / 1e9f)
            // Within 0.003 of the target the flight snaps and finishes, so the loop ends even if
            // Gear.coast only nears the target.
            val arrived = abs(p - flight.target) < 0.003f
            if (arrived) p = flight.target.toFloat()
            s.turn = p
            // held follows the position frame by frame, so a flight over three detents ticks three
            // times, at most once per frame.
            val crossed = Gear.detent(p, s.held, n, snap = true)
            if (crossed != s.held) {
                haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
                s.held = crossed
            }
            if (arrived) {
                // The flight always ends with held on its target, whatever the last detent check
                // gave.
                s.held = flight.target
                s.coast = null
                return@LaunchedEffect
            }
        }
    }

    // Local shorthands that bind this wheel's state to the shared top-level motion helpers.
    fun stopNow(): Boolean = stopNow(s, touch, countNow)
    fun settle() = settle(s, reducedNow)
    fun turnBy(d: Int) = turnBy(n, s, haptics, scope, reducedNow, touch, d)
    fun cancelDrag() = cancelDrag(s, countNow, reducedNow)

    // A drag in flight is not "back": it unwinds the gesture, never the view behind it.
    BackHandler(s.dragging) { cancelDrag() }

    // Wrapped in updated state so the pointer and accessibility handlers, which are created once,
    // always act on the tile shown now.
    val open by rememberUpdatedState { c.open(tile) }
    // openAt and holdAt ignore indexes that no longer exist, such as a label hit from a draw made
    // before the list shrank.
    val openAt by rememberUpdatedState { i: Int ->
        val t = tiles.getOrNull(i)
        if (t != null) c.open(t)
    }
    val holdAt by rememberUpdatedState { i: Int ->
        val t = tiles.getOrNull(i)
        if (t != null) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            c.sheet = Sheet.ForTile(t)
        }
    }
    val step by rememberUpdatedState { d: Int -> turnBy(d) }
    // Escapement.toGroup gives a step count from the current item to the group's first item, and
    // turnBy animates that many detents; an unknown group index does nothing.
    val jumpTo by rememberUpdatedState { g: Int ->
        val first = starts.getOrNull(g)
        if (first != null) turnBy(Escapement.toGroup(Gear.itemOf(s.held, n), first, n))
    }

    // Icons need the looks switch, the icon setting and the variant's icon support all on. Colors
    // fall back to OFF unless looks apply and the variant supports colors.
    val useIcons = c.looksApply && c.icons && c.variant.icons
    val colors = if (c.looksApply && c.variant.colors) c.colors else HomeSettings.Colors.OFF
    val looks = if (colors == HomeSettings.Colors.APPS) {
        // Per-app looks are remembered under each tile's key, so a reorder keeps each look with
        // its own tile.
        tiles.map { t -> key(t.key) { rememberLook(c, t, 24.dp) } }
    } else null
    // The line name of every item, in item order.
    val lineOf = remember(lines) {
        // Repeats each non-empty line's name once per item, so lineOf[i] names the line of item i.
        lines.filter { it.second.isNotEmpty() }.flatMap { (name, items) -> List(items.size) { name } }
    }
    // Null when colors are off. Otherwise there is one hue per item, taken from the app's look in
    // APPS mode or from the line's hue in other modes, then passed through readable; a null entry
    // draws that tooth in the text color.
    val hues = if (colors == HomeSettings.Colors.OFF) null else tiles.indices.map { i ->
        val line = lineOf[i]
        val hue = if (colors == HomeSettings.Colors.APPS) hueOf(c, line, looks?.getOrNull(i)) else lineHue(c, line)
        hue?.let { readable(it, false) }
    }
    val footLook = if (useIcons) key(tile.key) { rememberLook(c, tile, FOOT_ICON) } else null
    // Converts the icon once per icon instead of on every recomposition.
    val footGlyph = remember(footLook?.icon) { footLook?.icon?.asImageBitmap() }

    // Escapement.toNextGroup and toPreviousGroup give the step count to the neighbouring group's
    // start, and turnBy then animates it.
    val stepGroup by rememberUpdatedState { forward: Boolean ->
        val at = Gear.itemOf(s.held, n)
        turnBy(
            if (forward) Escapement.toNextGroup(at, starts, n)
            else Escapement.toPreviousGroup(at, starts, n)
        )
    }
    // Handles key-down only. Up and down step one item, and left and right swap direction when the
    // hand is on the left, to match the mirrored drawing.
    val onKeys by rememberUpdatedState { e: KeyEvent ->
        if (e.type != KeyEventType.KeyDown) false
        else when (e.key) {
            Key.DirectionUp -> { turnBy(-1); true }
            Key.DirectionDown -> { turnBy(1); true }
            Key.DirectionLeft -> { turnBy(if (left) 1 else -1); true }
            Key.DirectionRight -> { turnBy(if (left) -1 else 1); true }
            // Escape is consumed only while a drag is active; otherwise it passes on.
            Key.Escape -> if (s.dragging) { cancelDrag(); true } else false
            else -> false
        }
    }

    // The wheel sits above and the foot row below.
    Column(Modifier.fillMaxSize()) {
        // The wheel takes all the height the foot row leaves and clips anything drawn past it.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().clipToBounds()) {
            val w = constraints.maxWidth.toFloat()
            val h = constraints.maxHeight.toFloat()
            val dens = density.density
            val rowStyle = Type.row
            val readoutStyle = Type.readout
            // The layout room uses a margin of 12 dp in split mode and 16 dp otherwise, converted
            // to pixels.
            val room = Escapement.room(w, h, (if (split) 12 else 16) * dens, dens)
            val labels = remember(tiles) { tiles.map { c.label(it) } }
            // Layout cache. A change in labels, style, measurer, density or hand side yields a
            // fresh empty map, because cached layouts depend on all of them.
            val cache = remember(labels, rowStyle, measurer, dens, left) { HashMap<Long, TextLayoutResult>() }
            val lineHeight = remember(rowStyle, measurer) {
                // One line's height, measured from a sample that has both an ascender and a
                // descender.
                measurer.measure("Ag", rowStyle, maxLines = 1).size.height.toFloat()
            }
            val notch = Escapement.notchWidth(w, room, dens)
            // Height of each label when wrapped to the notch width. These heights feed the
            // spacing, and the tallest one feeds the radius, or 0 when there are no labels.
            val heights = remember(labels, rowStyle, notch, measurer) {
                labels.map { wrapped(measurer, it, rowStyle, notch).size.height.toFloat() }
            }
            val spacing = remember(heights, dens) { Escapement.spacing(heights, dens) }
            val radius = Escapement.radius(room, lineHeight, n, spacing, dens, heights.maxOrNull() ?: 0f)
            val wheel = Escapement.wheel(w, room, n, radius, dens)
            val groupLayouts = remember(names, readoutStyle, measurer) {
                names.map { measurer.measure(it, readoutStyle, softWrap = false, maxLines = 1) }
            }
            var focused by remember { mutableStateOf(false) }
            // Lets a touch pull focus onto the wheel so key navigation can follow.
            val focus = remember { FocusRequester() }
            // Set by touch, cleared by keys: the focus ring only shows for key navigation.
            var touched by remember { mutableStateOf(false) }

            Canvas(
                Modifier
                    .fillMaxSize()
                    .semantics {
                        contentDescription = "Gear"
                        // Spoken state comes from the label, group, index and count.
                        stateDescription = Escapement.spoken(c.label(tile), group, item, n)
                        onClick("open") { open(); true }
                        customActions = listOf(
                            CustomAccessibilityAction("Next app") { step(1); true },
                            CustomAccessibilityAction("Previous app") { step(-1); true },
                            CustomAccessibilityAction("Next group") { stepGroup(true); true },
                            CustomAccessibilityAction("Previous group") { stepGroup(false); true },
                        ) + c.editGroupActions(group)
                    }
                    .onFocusChanged {
                        focused = it.isFocused
                        // Losing focus clears the touch flag, so the ring can show again once keys
                        // are used.
                        if (!it.isFocused) touched = false
                    }
                    .onKeyEvent { e ->
                        touched = false
                        // Enter and the D-pad centre open on key-up. Their key-down goes to
                        // onKeys, which does not consume it.
                        if (e.type == KeyEventType.KeyUp && (e.key == Key.Enter || e.key == Key.DirectionCenter)) {
                            open(); true
                        } else onKeys(e)
                    }
                    .focusRequester(focus)
                    .focusable()
                    .pointerInput(Unit) {
                        // The handler is keyed on Unit, so it lives as long as the canvas and
                        // reads changing values through updated-state holders and s.
                        awaitEachGesture {
                            // Sees downs even if they are already consumed, so any touch can stop
                            // motion.
                            val down = awaitFirstDown(requireUnconsumed = false)
                            touched = true
                            if (!focused) focus.requestFocus()
                            // A touch on a moving wheel only stops it. The down is consumed, the
                            // position settles onto its detent, and the gesture ends with no tap
                            // or drag.
                            if (stopNow()) {
                                down.consume()
                                settle()
                                return@awaitEachGesture
                            }
                            // Geometry from the latest draw; before the first draw it is null and
                            // taps hit nothing.
                            val geo = geometry.value
                            val rim = geo?.wheel
                            // Pixels per item are the rim radius times the step, at least 1 so the
                            // drag never divides by zero. With r = 400 px and a step of 0.15, one
                            // item is 60 px of drag.
                            val perItem = if (rim != null) (rim.r * rim.step).toFloat().coerceAtLeast(1f) else 1f
                            val from = s.turn
                            s.cancel = false
                            var dragged = false
                            while (true) {
                                // Follows only the first pointer, and ends the loop if that
                                // pointer is missing from an event.
                                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                // Once cancelDrag has set cancel, the rest of the gesture is
                                // swallowed until the finger lifts.
                                if (s.cancel) {
                                    change.consume()
                                    if (!change.pressed) break
                                    continue
                                }
                                if (!change.pressed) {
                                    // A finished drag snaps held to the nearest detent, then
                                    // coasts or jumps there through settle.
                                    if (dragged) {
                                        s.dragging = false
                                        s.held = Gear.detent(s.turn, s.held, count, snap = true)
                                        settle()
                                    } else {
                                        val p = change.position
                                        // Hit boxes are stored unmirrored and drawn through mx, so
                                        // a tap on a left-hand wheel is mirrored before it is
                                        // tested.
                                        val at = if (leftNow) Offset(size.width - p.x, p.y) else p
                                        // Each mark box r holds left, top, right and bottom;
                                        // labels are matched by vertical band alone.
                                        val mark = geo?.marks?.firstOrNull { (r, _) -> at.x in r[0]..r[2] && at.y in r[1]..r[3] }
                                        val label = geo?.labels?.firstOrNull { at.y in it.top..it.bottom }
                                        when {
                                            // A group mark wins first, then a press held past the
                                            // long-press timeout, then a plain tap on a label. A
                                            // short tap elsewhere does nothing.
                                            mark != null -> jumpTo(mark.second)
                                            change.uptimeMillis - down.uptimeMillis >= viewConfiguration.longPressTimeoutMillis ->
                                                holdAt(label?.item ?: Gear.itemOf(s.held, count))
                                            label != null -> openAt(label.item)
                                        }
                                    }
                                    change.consume()
                                    break
                                }
                                // dy is measured from the down point, so once dragging starts the
                                // position includes the slop distance too.
                                val dy = change.position.y - down.position.y
                                if (!dragged && abs(dy) > viewConfiguration.touchSlop) {
                                    dragged = true
                                    s.dragging = true
                                }
                                if (dragged) {
                                    change.consume()
                                    // Dragging up (negative dy) raises turn. With 60 px per item,
                                    // dy = -120 moves turn from 4 to 6.
                                    s.turn = from - dy / perItem
                                    touch.quiet.moved(SystemClock.uptimeMillis())
                                    // During a drag, detents are crossed without snapping; the
                                    // snap happens on release.
                                    val crossed = Gear.detent(s.turn, s.held, count, snap = false)
                                    if (crossed != s.held) {
                                        haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
                                        s.held = crossed
                                    }
                                }
                            }
                        }
                    }
            ) {
                // With reduced motion the wheel is drawn only at whole detents.
                val at = if (reduceMotion) s.held.toFloat() else s.turn
                val held = s.held
                // Caps the layout cache: past 4096 entries it starts over empty.
                if (cache.size > 4096) cache.clear()

                // Label layouts are cached per item and per 4 dp width step.
                fun layout(i: Int, width: Float): TextLayoutResult {
                    // The width is rounded down to 4 dp steps, at least one step, and the key
                    // packs the item and the step count. At density 2.5 a 130 px width is 13 steps
                    // of 10 px, so item 7 uses key 700013 and is laid out 130 px wide.
                    val steps = floor(width / (4 * dens)).toInt().coerceAtLeast(1)
                    return cache.getOrPut(i.toLong() * 100000 + steps) {
                        // Labels align right on the right-hand wheel and left on the mirrored one.
                        wrapped(measurer, labels[i], rowStyle, steps * 4 * dens, !left)
                    }
                }

                // Mirrors an x coordinate across the canvas when the hand is on the left.
                fun mx(x: Float): Float = if (left) size.width - x else x

                // Escapement.labels places labels around the current position and measures each
                // one through the callback, as ink width and height.
                val placed = Escapement.labels(n, at, held, wheel, room, dens) { i, width ->
                    val t = layout(i, width)
                    inkWidth(t) to t.size.height.toFloat()
                }
                val first = placed.firstOrNull()
                // The first placed label's height feeds constrained, or 0 when no label was
                // placed.
                val constrained = Escapement.constrained(room, if (first != null) first.bottom - first.top else 0f, dens)
                val marks = Escapement.groupMarks(starts, n, at, wheel, room, placed, constrained, dens) { g ->
                    groupLayouts[g].size.width.toFloat() to groupLayouts[g].size.height.toFloat()
                }
                val reach = 48f * dens
                // Stores this frame's boxes for the next tap, with each mark's target from
                // Escapement.markTarget given a 48 dp reach.
                geometry.value = GearGeometry(wheel, placed, marks.map { Escapement.markTarget(it, reach) to it.group })
                val center = Offset(wheel.cx.toFloat(), wheel.cy.toFloat())
                val r = wheel.r.toFloat()
                val hair = 1.5.dp.toPx()
                // Mirrors shapes around the vertical centre line when the hand is on the left.
                // Text is not drawn through it, so labels stay readable and are placed with mx
                // instead.
                val mirror: DrawTransform.() -> Unit = {
                    if (left) scale(-1f, 1f, Offset(size.width / 2, 0f))
                }
                // Everything except the pointer is clipped to the room's vertical band.
                clipRect(0f, room.top, size.width, room.bottom) {
                    withTransform(mirror) {
                        drawCircle(palette.text, r, center, style = Stroke(hair))
                    }
                    // Group starts get the long teeth.
                    val stops = starts.toHashSet()
                    val near = Escapement.near(at, n)
                    // Draws teeth for the range from Escapement.near, widened by one on each side.
                    // i is a position and may fall outside 0 until n, so Gear.itemOf maps it to an
                    // item.
                    for (i in near.first - 1..near.last + 1) {
                        val itemAt = Gear.itemOf(i, n)
                        val stop = itemAt in stops
                        val angle = Escapement.angle(i, at, wheel.step)
                        val tooth = Escapement.tooth(wheel.r, stop, dens).toFloat()
                        val dir = Offset(cos(angle).toFloat(), sin(angle).toFloat())
                        val hue = hues?.getOrNull(itemAt)
                        withTransform(mirror) {
                            // Group-start teeth are 2 dp wide, colored teeth are 1.5 hairlines,
                            // and the others are one hairline.
                            drawLine(
                                hue ?: palette.text,
                                center + dir * r,
                                center + dir * (r - tooth),
                                if (stop) 2.dp.toPx() else if (hue != null) 1.5f * hair else hair,
                            )
                        }
                    }
                    for (mark in marks) {
                        val t = groupLayouts[mark.group]
                        // Over wallpaper, each group name gets a background box behind it.
                        if (c.wallpaper) {
                            drawRect(
                                palette.background,
                                Offset(min(mx(mark.left), mx(mark.right)), mark.top),
                                Size(mark.right - mark.left, mark.bottom - mark.top),
                            )
                        }
                        // On the left the text is shifted back by its width, so it ends at the
                        // mirrored x instead of starting there.
                        val x = if (left) mx(mark.x) - t.size.width else mark.x
                        drawText(t, palette.secondary, Offset(x, mark.top))
                    }
                    for (label in placed) {
                        val t = layout(label.item, label.maxWidth)
                        // Each label is centred vertically on its anchor. On the right it ends at
                        // the anchor; on the left it starts at the mirrored anchor.
                        val y = label.anchorY - t.size.height / 2f
                        val x = if (left) mx(label.anchorX) else label.anchorX - t.size.width
                        // The background box covers the widest drawn line rather than the full
                        // layout width, since right-aligned text leaves blank space to its left.
                        val inkX = if (left) mx(label.anchorX) else label.anchorX - inkWidth(t)
                        if (c.wallpaper) {
                            drawRect(palette.background, Offset(inkX, y), Size(inkWidth(t), t.size.height.toFloat()))
                        }
                        drawText(t, if (label.chosen) palette.text else palette.secondary, Offset(x, y))
                        // Only the chosen label gets the focus ring, and only while keys rather
                        // than touch are in use.
                        if (label.chosen && focused && !touched) {
                            val pad = 4.dp.toPx()
                            drawRect(
                                palette.text,
                                Offset(min(mx(label.left), mx(label.right)) - pad, label.top - pad),
                                Size(label.right - label.left + pad * 2, label.bottom - label.top + pad * 2),
                                style = Stroke(2.dp.toPx()),
                            )
                        }
                    }
                }
                // The accent pointer at the notch.
                val (tipX, tipY) = Escapement.notchTip(wheel, dens)
                // The pointer is a triangle with its tip at the notch, reaching 16 dp outward with
                // an 18 dp base, and it is mirrored with the wheel.
                val length = 16f * dens
                val spread = dens * 18f
                withTransform(mirror) {
                    val path = Path()
                    val x = tipX.toFloat()
                    val y = tipY.toFloat()
                    path.moveTo(x, y)
                    path.lineTo(x + length, y - spread / 2)
                    path.lineTo(x + length, y + spread / 2)
                    path.close()
                    drawPath(path, palette.accent)
                }
            }
        }
        // The foot: the current tile and its group; tap opens, long press shows more actions.
        Column(
            Modifier
                .fillMaxWidth()
                .pointerInput(Unit) {
                    // Here a touch only stops motion and does not end the gesture; tap and long
                    // press are handled by tappable.
                    awaitEachGesture {
                        val down = awaitFirstDown(requireUnconsumed = false)
                        if (stopNow()) {
                            down.consume()
                            settle()
                        }
                    }
                }
                .then(if (c.wallpaper) Modifier.background(palette.background) else Modifier)
                .drawBehind {
                    // A hairline across the top separates the foot from the wheel.
                    drawLine(palette.hairline, Offset(0f, 0f), Offset(size.width, 0f), 1.dp.toPx())
                }
                .heightIn(min = 48.dp)
                .tappable({ open() }, "open", { holdAt(item) }, "more actions")
                .onKeyEvent { onKeys(it) }
                .padding(horizontal = 24.dp, vertical = 6.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (footGlyph != null) {
                    Image(footGlyph, null, Modifier.size(FOOT_ICON))
                    Spacer(Modifier.width(10.dp))
                }
                BasicText(c.label(tile), style = Type.title.copy(color = palette.text))
            }
            BasicText(group, style = Type.readout.copy(color = palette.secondary))
        }
    }
}

// Halts any coast or step animation; true when something was moving.
internal fun stopNow(s: GearState, touch: TouchState, count: State<Int>): Boolean {
    // Returns false when there is no flight and no active step.
    val flight = s.coast
    val moving = s.moving
    if (flight == null && (moving == null || !moving.isActive)) return false
    // A stopped flight snaps held to the detent at the current position and leaves turn where it
    // is; callers then use settle to cover the rest of the way.
    if (flight != null) {
        s.coast = null
        s.held = Gear.detent(s.turn, s.held, count.value, snap = true)
    }
    // A stopped step jumps turn to its target, which turnBy has already stored in held.
    if (moving != null && moving.isActive) { moving.cancel(); s.turn = s.held.toFloat() }
    s.moving = null
    touch.quiet.moved(SystemClock.uptimeMillis())
    return true
}

/**
 * Jumps when reduced motion is on or the position is within 0.003 of the detent. Otherwise it
 * starts a flight from turn to held, which GearWheel's effect keyed on s.coast plays; for example,
 * turn 6.4 with held 6 flies from 6.4 to 6.
 */
internal fun settle(s: GearState, reduced: State<Boolean>) {
    if (reduced.value || abs(s.turn - s.held) < 0.003f) { s.turn = s.held.toFloat() }
    else { s.coast = GearCoast(s.turn, s.held) }
}

internal fun turnBy(
    n: Int, s: GearState, haptics: HapticFeedback, scope: CoroutineScope, reduced: State<Boolean>,
    touch: TouchState, d: Int,
) {
    // Does nothing with fewer than two items or zero steps.
    if (n < 2 || d == 0) return
    // Any flight or earlier step is dropped, and the new step starts from the current turn, even
    // mid-animation. held keeps adding up, so two quick presses from held 5 head to 7.
    s.coast = null; s.moving?.cancel()
    val a = s.turn
    val b = s.held + d
    s.held = b
    // One tick per call, whatever the step count.
    haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
    if (reduced.value) {
        s.turn = b.toFloat()
        return
    }
    // A 200 ms tween with a cubic ease-out, which has covered 87.5 % of the way at half time.
    s.moving = scope.launch {
        animate(a, b.toFloat(), animationSpec = tween(200, easing = EaseOut)) { v, _ ->
            s.turn = v; touch.quiet.moved(SystemClock.uptimeMillis())
        }
    }
}

/**
 * Acts only during a drag. cancel tells the gesture loop to swallow the rest of the touch, then
 * held snaps to the nearest detent and settle moves there.
 */
internal fun cancelDrag(s: GearState, count: State<Int>, reduced: State<Boolean>) {
    if (!s.dragging) return
    s.cancel = true
    s.dragging = false
    s.held = Gear.detent(s.turn, s.held, count.value, snap = true)
    settle(s, reduced)
}

/**
 * Lays out text wrapped to the given width with right or left alignment, keeping the width at
 * least 1 px.
 */
private fun wrapped(
    measurer: TextMeasurer, text: String, style: TextStyle, width: Float, right: Boolean = true,
): TextLayoutResult = measurer.measure(
    text,
    style.copy(textAlign = if (right) TextAlign.Right else TextAlign.Left),
    constraints = Constraints(maxWidth = width.toInt().coerceAtLeast(1)),
)

/** Widest drawn line, or the layout width when there are no lines. */
private fun inkWidth(t: TextLayoutResult): Float =
    (0 until t.lineCount).maxOfOrNull { t.getLineRight(it) - t.getLineLeft(it) } ?: t.size.width.toFloat()
