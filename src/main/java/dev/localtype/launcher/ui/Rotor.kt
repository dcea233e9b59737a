/*
 * Draws a two-ring rotary home dial. The outer ring steps through groups and the inner ring steps
 * through the held group's apps, while the hub shows the app count and sometimes its icon. Each
 * ring keeps a fractional turn for drawing and an integer held reading for selection in
 * RotorState. Drags, taps and accessibility actions all change the rings through setTurn and
 * setHeld, with tweens or a frame-driven coast moving the turn afterwards. Geometry worked out
 * during composition goes through a SideEffect into a shared ref, because the gesture handlers are
 * installed once and read it there. Text is measured and cached with remember, drawn on one
 * Canvas, and overlaid with invisible tap targets for the neighbouring names.
 */
package dev.localtype.launcher.ui

import android.os.SystemClock
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Gear
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.Reels
import dev.localtype.launcher.core.Rotor
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.HomeSettings
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Length in milliseconds of every tweened step: the wind-in on landing and each step made by
 * turnBy.
 */
private const val TURN_MS = 180
/**
 * MARGIN and MOST are passed to Rotor.dial in pixels, together with the available width and
 * height.
 */
private val MARGIN = 20.dp
private val MOST = 240.dp
/**
 * Extra distance past the rim where a drag may still start; a press further out is ignored by the
 * turning handler.
 */
private val REACH = 24.dp
/**
 * Radial depth kept for ticks. It is taken off the rim and the split when sizing the bands and the
 * two name windows.
 */
private val TICK_BAND = 10.dp
private val TICK = 6.dp
/**
 * The tick under the reading position is longer than the rest so the held slot stands out.
 */
private val TICK_AT_MARK = 10.dp
private val NOTCH = 9.dp
/**
 * Padding on each side of a name inside its window; it widens the window and narrows the text
 * room.
 */
private val WINDOW_PAD = 10.dp
/**
 * Gap left between a window and a neighbouring name. It is also divided by the radius to give the
 * angular fade used for ring names.
 */
private val SIGHT_GAP = 6.dp
/**
 * Minimum size of each neighbour tap target. It is also passed to Rotor.marks when placing those
 * names.
 */
private val SIGHT_TARGET = 48.dp
private val HUB_ICON = 24.dp
private val HUB_ICON_GAP = 4.dp

/**
 * Shows nothing until the controller has loaded, the empty-state prompt when there are no groups,
 * and otherwise the dial.
 */
@Composable
fun RotorHome(c: HomeController, host: HomeHost, reduceMotion: Boolean) {
    HomeFrame(c, host, HomeSwipes.Home.ROTOR, scroll = false, columns = 2) {
        val lines = c.lines
        when {
            !c.loaded -> Unit
            lines.isEmpty() ->
                Column(
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(horizontal = 24.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    EveryAppEmpty(c)
                }
            else -> RotorDial(c, lines, reduceMotion)
        }
    }
}

/**
 * Composes the dial for a non-empty list of groups, each paired with its tiles. Selection state,
 * animation and gestures all meet here.
 */
@Composable
private fun RotorDial(controller: HomeController, lines: List<Pair<String, List<Tile>>>, reduceMotion: Boolean) {
    val palette = LocalPalette.current
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val touch = LocalTouch.current
    val measurer = rememberTextMeasurer(64)
    val scope = rememberCoroutineScope()
    // The pointer handlers below are keyed on Unit and never restart, so they read the latest dial
    // size from this ref rather than from captured values.
    val geometry = remember { RotorGeometryRef() }
    // Held as updated state so that long-lived effects and the gesture loop see a change to
    // reduceMotion without restarting.
    val reduce by rememberUpdatedState(reduceMotion)

    val names = lines.map { it.first }
    val groupCount = names.size
    // Created once per composition of the dial, so the saved position is only consulted on first
    // entry.
    val state = remember {
        RotorState().also {
            // Come back to the group and app the rotor was last left on.
            val restored = RotorMemory.group?.let(names::indexOf) ?: -1
            if (restored >= 0) {
                // Setting wound to the restored name makes the group-landing effect below return
                // early, so the restored app reading is not reset to zero.
                it.groups = restored.toFloat(); it.groupsHeld = restored; it.wound = names[restored]
                it.apps = RotorMemory.app.toFloat(); it.appsHeld = RotorMemory.app
            }
        }
    }

    // When the groups change, keep the dial on the group it was showing.
    LaunchedEffect(names) {
        // Reels.keep is given the new names, the last shown group and its held index. A different
        // result moves the ring there at once, with no animation.
        val next = Reels.keep(names, state.group, Gear.itemOf(state.groupsHeld, groupCount))
        if (next != null && next != Gear.itemOf(state.groupsHeld, groupCount)) {
            state.stop(Rotor.Ring.GROUPS); state.groups = next.toFloat(); state.groupsHeld = next
        }
    }

    // Clamped so that a negative result from Gear.itemOf cannot index names.
    val groupIndex = Gear.itemOf(state.groupsHeld, groupCount).coerceAtLeast(0)
    val group = names[groupIndex]
    val tiles = lines[groupIndex].second
    val appCount = tiles.size
    // With an empty group the index is -1, so selected is null and open and peek do nothing.
    val appIndex = if (appCount > 0) Gear.itemOf(state.appsHeld, appCount) else -1
    val selected = tiles.getOrNull(appIndex)

    // Runs after each committed composition, so the state and the saved position always match what
    // was drawn. An empty group is saved as app 0.
    SideEffect {
        state.group = group
        RotorMemory.group = group
        RotorMemory.app = max(appIndex, 0)
    }

    // Landing on a new group resets the app ring; it winds in from one step
    // back unless this is the first group, motion is reduced or the ring is
    // too short to turn.
    LaunchedEffect(group) {
        // wound records the group whose app ring was last set up; recomposing on the same group
        // must not reset it.
        if (state.wound == group) return@LaunchedEffect
        val landing = state.wound != null && !reduce && appCount >= 2
        state.wound = group
        state.stop(Rotor.Ring.APPS); state.appsHeld = 0
        // Without a landing, the app ring simply jumps to the first app.
        if (!landing) { state.apps = 0f; return@LaunchedEffect }
        // Starting at -1 and tweening to 0 draws the ring turning into place, while appsHeld is
        // already 0.
        state.apps = -1f
        state.appsMoving = scope.launch {
            animate(-1f, 0f, animationSpec = tween(TURN_MS, easing = FastOutSlowInEasing)) { value, _ -> state.apps = value }
        }
    }

    // On each resume, park both rings on their held readings.
    LaunchedEffect(controller.resumes) {
        for (ring in listOf(Rotor.Ring.GROUPS, Rotor.Ring.APPS)) {
            state.stop(ring); state.setTurn(ring, state.held(ring).toFloat())
        }
    }

    // A new coast value restarts the effect. Clearing it at the end restarts it once more, and
    // that run returns at once.
    val coast = state.coast
    LaunchedEffect(coast) {
        val run = state.coast ?: return@LaunchedEffect
        // The first frame time is the origin; Gear.coast receives the elapsed time in seconds.
        val from = withFrameNanos { it }
        while (true) {
            val time = withFrameNanos { it }
            touch.quiet.moved(SystemClock.uptimeMillis())
            var turn = Gear.coast(run.from, run.target, (time - from) / 1e9f)
            // Within 0.003 of the target the turn is snapped exactly onto it, so the loop ends on
            // a whole reading.
            val settled = abs(turn - run.target) < .003f
            if (settled) turn = run.target.toFloat()
            state.setTurn(run.ring, turn)
            // Detents click as the coast passes them.
            val slot = Gear.detent(turn, state.held(run.ring), run.count, snap = true)
            if (slot != state.held(run.ring)) {
                haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                state.setHeld(run.ring, slot)
            }
            if (settled) {
                state.coast = null
                return@LaunchedEffect
            }
        }
    }

    // Installed once on the whole box. It reads geometry and state on every event instead of
    // capturing them.
    val turning = Modifier.pointerInput(Unit) {
        val slop = viewConfiguration.touchSlop
        // A drag past the slop turns the ring it started on; on lift the
        // ring coasts onto its held detent.
        awaitEachGesture {
            // requireUnconsumed is false, so a down is seen even if another handler has already
            // consumed it.
            val down = awaitFirstDown(requireUnconsumed = false)
            val data = geometry.value ?: return@awaitEachGesture
            val dial = data.dial
            val centre = Offset(dial.cx.toFloat(), dial.cy.toFloat())
            val reach = (down.position - centre).getDistance()
            // Presses inside the hub, or beyond the rim plus REACH, start no drag.
            if (reach < dial.hub || reach > dial.rim + data.reach) return@awaitEachGesture
            // The split radius divides the rings: at or past it is the group ring, inside it the
            // app ring.
            val ring = if (reach >= dial.split) Rotor.Ring.GROUPS else Rotor.Ring.APPS
            val count = if (ring == Rotor.Ring.GROUPS) data.groups else data.apps
            // A ring that Rotor.turns rejects for its count cannot be dragged.
            if (!Rotor.turns(count)) return@awaitEachGesture
            var started = false
            var from = 0f
            var last = 0.0
            var swept = 0.0
            while (true) {
                // Only the first pointer is followed; the gesture ends when it lifts or drops out
                // of the event.
                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) break
                val arm = change.position - centre
                // Angle 0 points straight up and grows clockwise, matching pointAt. A finger
                // directly right of centre gives π/2 and one directly below gives π.
                val angle = atan2(arm.x.toDouble(), -arm.y.toDouble())
                if (!started) {
                    // Until the finger moves past touch slop nothing turns, so short presses stay
                    // taps for the Canvas detector.
                    if ((change.position - down.position).getDistance() <= slop) continue
                    state.stop(ring)
                    from = state.turn(ring)
                    last = angle
                    started = true
                }
                // Keep each step on the near side of the wrap at the bottom.
                var delta = angle - last
                // For example, moving from 3.1 to -3.1 radians is a raw -6.2 but becomes about
                // +0.083 once the near side of the wrap is taken.
                if (delta > PI) delta -= 2 * PI else if (delta < -PI) delta += 2 * PI
                swept += delta
                last = angle
                touch.quiet.moved(SystemClock.uptimeMillis())
                // Sweeping one ring step clockwise lowers the turn by 1. Because the band is drawn
                // at minus the turn, the ring follows the finger.
                val turn = from - (swept / Rotor.step(count)).toFloat()
                state.setTurn(ring, turn)
                // The held reading is the nearest whole step, and each change gives one tick.
                val slot = turn.roundToInt()
                if (slot != state.held(ring)) {
                    haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                    state.setHeld(ring, slot)
                }
                // Consuming each change makes the tap detector give up, so a drag never also opens
                // an app or a sheet.
                change.consume()
            }
            // A press that never passed slop leaves the ring untouched.
            if (!started) return@awaitEachGesture
            val held = state.held(ring).toFloat()
            // With reduced motion the ring snaps to its held reading; otherwise a coast runs from
            // where the finger left it.
            if (reduce) state.setTurn(ring, held)
            else state.coast = RotorCoast(ring = ring, from = state.turn(ring), target = state.held(ring), count = count)
        }
    }

    // Steps a ring by [step] detents. The held reading changes at once and the drawn turn follows.
    // For example, with held 3 and turn 3.4, a step of +1 holds 4 and tweens from 3.4 to 4.
    fun turnBy(ring: Rotor.Ring, count: Int, step: Int) {
        if (!Rotor.turns(count) || step == 0) return
        state.stop(ring)
        val from = state.turn(ring)
        val landing = state.held(ring) + step
        state.setHeld(ring, landing)
        haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
        if (reduce) { state.setTurn(ring, landing.toFloat()); return }
        val job = scope.launch {
            animate(from, landing.toFloat(), animationSpec = tween(TURN_MS, easing = FastOutSlowInEasing)) { value, _ -> state.setTurn(ring, value) }
        }
        // The job is kept per ring, in the same fields the landing wind-in uses.
        if (ring == Rotor.Ring.GROUPS) state.groupsMoving = job else state.appsMoving = job
    }

    // Kept as updated state so that semantics and pointer handlers, which are not rebuilt, call
    // versions that see the current selection and group.
    val open by rememberUpdatedState<() -> Unit> {
        if (selected != null) controller.open(selected)
    }
    val peek by rememberUpdatedState<() -> Unit> {
        if (selected != null) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            controller.sheet = Sheet.ForTile(selected)
        }
    }
    val edit by rememberUpdatedState<() -> Unit> {
        // The long-press tick is played only when the controller accepts the edit.
        if (controller.editGroup(group)) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }
    val turn by rememberUpdatedState { ring: Rotor.Ring, step: Int ->
        turnBy(ring, if (ring == Rotor.Ring.GROUPS) groupCount else appCount, step)
    }

    // The hub icon needs the global looks switch, the icon setting and the variant's support all
    // at once.
    val icons = controller.looksApply && controller.icons && controller.variant.icons
    val colors = if (controller.looksApply && controller.variant.colors) controller.colors else HomeSettings.Colors.OFF
    // Looks are only loaded when the hub shows an icon or apps take their own hue.
    val looks = if (icons || colors == HomeSettings.Colors.APPS) {
        tiles.map { tile ->
            key(tile.key) {
                val look = rememberLook(controller, tile, HUB_ICON)
                // The bitmap is converted only when the look's icon changes.
                look to remember(look?.icon) { look?.icon?.asImageBitmap() }
            }
        }
    } else null
    val lookList = looks?.map { it.first }
    val iconPixels = if (icons && looks != null) looks.map { it.second } else null
    // One entry per group: null when colours are off or the group has no hue.
    val groupInk = names.map { name ->
        if (colors == HomeSettings.Colors.OFF) null
        else lineHue(controller, name)?.let { readable(it, false) }
    }
    // KINDS paints every app in the group's hue; APPS uses each app's own look, so it needs
    // lookList.
    val appInk = tiles.indices.map { index ->
        when (colors) {
            HomeSettings.Colors.OFF -> null
            HomeSettings.Colors.KINDS -> lineHue(controller, group)
            HomeSettings.Colors.APPS -> hueOf(controller, group, lookList?.getOrNull(index))
        }?.let { readable(it, false) }
    }

    BoxWithConstraints(Modifier.fillMaxSize().clipToBounds().then(turning)) {
        fun px(dp: Dp) = with(density) { dp.toPx() }
        // Dial geometry comes from the largest size the box may take.
        val dial = Rotor.dial(constraints.maxWidth.toDouble(), constraints.maxHeight.toDouble(), px(MARGIN).toDouble(), px(MOST).toDouble())
        val pad = px(WINDOW_PAD)
        val band = px(TICK_BAND)
        // The group window runs from the split out to just inside the group tick band. The app
        // window runs from the hub out to just inside the app tick band.
        val nameOuter = (dial.rim - band - px(2.dp)).toFloat()
        val nameInner = dial.split.toFloat()
        val labelOuter = (dial.split - band - px(2.dp)).toFloat()
        val hub = dial.hub.toFloat()
        val row = Type.row
        val readout = Type.readout
        val label = Type.label
        val nameR = (nameOuter + nameInner) / 2
        val labelR = (labelOuter + hub) / 2

        val appTexts = tiles.map { controller.label(it) }
        // Width of the widest group name on one line, or 0 with no names. It sets how wide the
        // window opens.
        val nameWidth = remember(names, row, measurer) { names.maxOfOrNull { measurer.measure(it, row, softWrap = false, maxLines = 1).size.width } ?: 0 }
        val labelWidth = remember(appTexts, row, measurer) { appTexts.maxOfOrNull { measurer.measure(it, row, softWrap = false, maxLines = 1).size.width } ?: 0 }
        // Each window opens just wide enough for its longest name.
        val nameHalf = Rotor.windowHalf(nameWidth + pad * 2.0, nameR.toDouble())
        val labelHalf = Rotor.windowHalf(labelWidth + pad * 2.0, labelR.toDouble())
        // Straight-line width of the window at its mid radius; for instance, a radius of 200 px
        // and a half-angle of 0.3 rad give about 118 px.
        val nameChord = (2 * nameR * sin(nameHalf)).toFloat()
        val labelChord = (2 * labelR * sin(labelHalf)).toFloat()
        // Group names are ellipsized to the chord less padding on both sides.
        val windows = remember(names, row, nameChord, measurer) {
            fitted(measurer, names, row, nameChord - 2 * pad).map { WindowName(listOf(it)) }
        }
        // The app window's inner edge is the hub, and its outer edge sits 1dp inside the label
        // bound. Its widest text room is the chord less padding.
        val appWindows = remember(appTexts, row, label, labelChord, labelHalf, hub, labelOuter, measurer) {
            val window = AppWindow(
                labelR.toDouble(),
                hub.toDouble(),
                labelOuter.toDouble() - px(1.dp),
                labelHalf,
                pad.toDouble(),
                (labelChord - 2 * pad).toDouble(),
            )
            appTexts.map { windowName(measurer, it, row, label, window) }
        }
        val grace = px(SIGHT_GAP).toDouble()
        val sightTarget = px(SIGHT_TARGET).toDouble()
        // Room beside each window for neighbouring names, keeping the grace gap from the window
        // edge.
        val side = Rotor.neighborRoom(nameHalf, nameR.toDouble(), grace)
        val flank = Rotor.neighborRoom(labelHalf, labelR.toDouble(), grace)
        val nameLayouts = remember(names, readout, measurer) { names.map { measurer.measure(it, readout, softWrap = false, maxLines = 1) } }
        val initialLayouts = remember(names, readout, measurer) { names.map { measurer.measure(Rotor.initials(it), readout, softWrap = false, maxLines = 1) } }
        // Neighbour names fitted to the side room, ellipsized if needed.
        val lanes = remember(names, readout, side, measurer) { fitted(measurer, names, readout, side.toFloat()) }
        val appLanes = remember(appTexts, label, flank, measurer) { fitted(measurer, appTexts, label, flank.toFloat()) }
        val groupsHeld = state.groupsHeld
        val appsHeld = state.appsHeld
        // Recomputed whenever the held group changes. The callback gives each candidate's drawn
        // width, or 0 where no text would show.
        val centreMarks = remember(groupsHeld, groupCount, nameHalf, nameR, nameLayouts, lanes, grace, sightTarget) {
            Rotor.marks(
                groupCount,
                Rotor.step(groupCount).toDouble(),
                nameHalf,
                nameR.toDouble(),
                grace,
                sightTarget,
            ) { offset, kind -> groupText(groupsHeld, groupCount, initialLayouts, lanes, nameLayouts, side, offset, kind)?.size?.width?.toDouble() ?: 0.0 }
        }
        // The app ring asks Rotor.marks for no neighbour names, and appText only returns full
        // names.
        val appMarks = remember(appsHeld, appCount, labelHalf, labelR, appLanes, grace, sightTarget) {
            Rotor.marks(
                appCount,
                Rotor.step(appCount).toDouble(),
                labelHalf,
                labelR.toDouble(),
                grace,
                sightTarget,
                neighbors = false,
            ) { offset, kind -> appText(appsHeld, appCount, flank, appLanes, offset, kind)?.size?.width?.toDouble() ?: 0.0 }
        }
        // A group without apps shows "No apps" in place of a count.
        val countText = remember(appIndex, appCount, readout, palette.secondary, measurer) {
            measurer.measure(
                if (appCount > 0) Rotor.count(appIndex, appCount) else "No apps",
                readout.copy(color = palette.secondary),
                maxLines = 1,
            )
        }

        // Published after composition so the gesture handlers hit-test against the geometry that
        // is actually on screen.
        SideEffect { geometry.value = RotorGeometry(dial, px(REACH), groupCount, appCount, nameHalf, labelHalf) }
        Canvas(
            Modifier.fillMaxSize().semantics {
                contentDescription = "Rotor"
                stateDescription = Rotor.spoken(group, selected?.let(controller::label), appIndex, appCount)
                onClick("open") { open(); true }
                customActions = listOf(
                    CustomAccessibilityAction("Next group") { turn(Rotor.Ring.GROUPS, 1); true },
                    CustomAccessibilityAction("Previous group") { turn(Rotor.Ring.GROUPS, -1); true },
                    CustomAccessibilityAction("Next app") { turn(Rotor.Ring.APPS, 1); true },
                    CustomAccessibilityAction("Previous app") { turn(Rotor.Ring.APPS, -1); true },
                ) + controller.editGroupActions(group)
            }.pointerInput(Unit) {
                // Any press counts as touch activity, the same as drags and coasts do.
                detectTapGestures(
                    onPress = { touch.quiet.moved(SystemClock.uptimeMillis()) },
                    // On the group ring a long press edits the group; elsewhere
                    // it opens the focused app's sheet.
                    onLongPress = { at ->
                        val d = geometry.value?.dial
                        if (d != null && (at - Offset(d.cx.toFloat(), d.cy.toFloat())).getDistance() >= d.split) edit() else peek()
                    },
                    // A tap on the group ring steps it towards the tapped side;
                    // anywhere else opens the focused app.
                    onTap = { at ->
                        val d = geometry.value?.dial
                        if (d != null && (at - Offset(d.cx.toFloat(), d.cy.toFloat())).getDistance() >= d.split) {
                            // A tap left of centre steps back one group; anything else on the
                            // group ring steps forward.
                            turn(Rotor.Ring.GROUPS, if (at.x < d.cx) -1 else 1)
                        } else open()
                    },
                )
            }
        ) {
            val hair = 1.dp.toPx()
            val centre = Offset(dial.cx.toFloat(), dial.cy.toFloat())
            val rim = dial.rim.toFloat()
            val split = dial.split.toFloat()
            // With reduced motion the dial draws held readings, so any fractional turn never
            // shows.
            val groupAngle = if (reduceMotion) state.groupsHeld.toFloat() else state.groups
            val appAngle = if (reduceMotion) state.appsHeld.toFloat() else state.apps
            val bezel = controller.rotorRing
            // Each band rotates by minus the turn times the step angle, so a whole reading puts
            // its slot under the notch.
            with(TurningBand) { band(palette, bezel, centre, rim - TICK_BAND.toPx() - 3.dp.toPx(), rim, (-groupAngle * Rotor.step(groupCount)).toDouble()) }
            if (appCount > 0) with(TurningBand) { band(palette, bezel, centre, split - TICK_BAND.toPx() - 4.dp.toPx(), split - hair, (-appAngle * Rotor.step(appCount)).toDouble()) }
            // Metal bezels draw both plain and marked ticks in the bezel's own ink; otherwise the
            // palette colours are used.
            val lit = if (TurningBand.metal(bezel)) TurningBand.ink(bezel) else palette.secondary
            val accent = if (TurningBand.metal(bezel)) lit else palette.accent
            drawCircle(palette.secondary, rim, centre, style = Stroke(hair))
            drawCircle(palette.hairline, split, centre, style = Stroke(hair))
            drawCircle(palette.hairline, hub, centre, style = Stroke(hair))
            // The notch above the rim marks the reading position.
            drawLine(palette.accent, pointAt(centre, 0.0, 3.dp.toPx() + rim), pointAt(centre, 0.0, NOTCH.toPx() + rim + 3.dp.toPx()), strokeWidth = 2.dp.toPx())
            // The coloured arcs are only drawn when at least one group has a colour.
            if (groupInk.any { it != null }) {
                drawGroupArcs(centre, rim - 1.5.dp.toPx(), groupAngle, groupCount, groupInk)
            }
            drawTicks(centre, rim, groupAngle, groupCount, state.groupsHeld, lit, accent) { groupInk.getOrNull(it) }
            if (appCount > 0) drawTicks(centre, split - 1.dp.toPx(), appAngle, appCount, state.appsHeld, lit, accent) { appInk.getOrNull(it) }

            // With the wallpaper showing, names and windows get a background fill; otherwise none
            // is drawn.
            val paper = if (controller.wallpaper) palette.background else null
            for (mark in centreMarks) {
                val text = groupText(groupsHeld, groupCount, initialLayouts, lanes, nameLayouts, side, mark.offset, mark.kind) ?: continue
                // Marks are placed for the held reading, so each is shifted by how far the turn is
                // from it. Held 3, turn 3.25 and a step of 0.5 rad shift it by -0.125 rad.
                drawRingName(centre, mark.bearing + (groupsHeld - groupAngle) * Rotor.step(groupCount), nameR, text, nameHalf, grace / nameR, palette.secondary, paper)
            }
            for (mark in appMarks) {
                val text = appText(appsHeld, appCount, flank, appLanes, mark.offset, mark.kind) ?: continue
                drawRingName(centre, mark.bearing + (appsHeld - appAngle) * Rotor.step(appCount), labelR, text, labelHalf, grace / labelR, palette.secondary, paper)
            }

            // Window contents are clipped to the ring segment, so names sliding out are cut at its
            // edges.
            drawWindow(centre, split, nameOuter, nameHalf, palette.hairline, hair, paper) {
                drawNames(centre, nameR, nameChord, groupAngle, windows, palette.text)
            }
            drawWindow(centre, hub, labelOuter, labelHalf, palette.hairline, hair, paper) {
                if (appCount > 0) drawNames(centre, labelR, labelChord, appAngle, appWindows, palette.text)
            }

            // The hub shows the count, with the app's icon above it when both fit.
            val icon = iconPixels?.getOrNull(appIndex)
            val hubIcon = HUB_ICON.toPx()
            val gap = HUB_ICON_GAP.toPx()
            // The icon is shown only when Rotor.hubHolds says the icon, the gap and the count fit
            // in the hub.
            if (icon != null && Rotor.hubHolds(hub.toDouble(), hubIcon.toDouble(), gap.toDouble(), countText.size.width.toDouble(), countText.size.height.toDouble())) {
                // Icon, gap and count are centred together as one column on the hub's centre.
                val glyphTop = centre.y - (hubIcon + gap + countText.size.height) / 2f
                drawImage(icon, dstOffset = IntOffset((centre.x - hubIcon / 2f).roundToInt(), glyphTop.roundToInt()), dstSize = IntSize(hubIcon.roundToInt(), hubIcon.roundToInt()))
                drawText(countText, topLeft = Offset(centre.x - countText.size.width / 2f, glyphTop + hubIcon + gap))
            } else drawText(countText, topLeft = centre - Offset(countText.size.width / 2f, countText.size.height / 2f))
        }

        // Tap targets over the neighbouring names turn their ring to them.
        val centre = Offset(dial.cx.toFloat(), dial.cy.toFloat())
        // Each overlay target is at least SIGHT_TARGET wide and tall.
        val least = px(SIGHT_TARGET)
        for (mark in centreMarks) {
            val text = groupText(groupsHeld, groupCount, initialLayouts, lanes, nameLayouts, side, mark.offset, mark.kind) ?: continue
            // The spoken label is the full group name, even when initials or a fitted name are
            // drawn.
            val said = names[Gear.itemOf(groupsHeld + mark.offset, groupCount)]
            // Keyed by ring and offset so each target keeps its identity as the marks change.
            key("g", mark.offset) { RingTarget(centre, mark.bearing, nameR, text, least, said) { turn(Rotor.Ring.GROUPS, mark.offset) } }
        }
        for (mark in appMarks) {
            val text = appText(appsHeld, appCount, flank, appLanes, mark.offset, mark.kind) ?: continue
            // A mark without a matching app text gets no target.
            val said = appTexts.getOrNull(Gear.itemOf(appsHeld + mark.offset, appCount)) ?: continue
            key("a", mark.offset) { RingTarget(centre, mark.bearing, labelR, text, least, said) { turn(Rotor.Ring.APPS, mark.offset) } }
        }
    }
}

/** A group's text at [offset] from the held one: its initials, the name fitted
 * to the room beside the window for the direct neighbours, or the full name. */
private fun groupText(held: Int, count: Int, initials: List<TextLayoutResult>, lanes: List<TextLayoutResult>, full: List<TextLayoutResult>, side: Double, offset: Int, kind: Rotor.Kind): TextLayoutResult? {
    // Gear.itemOf wraps held plus offset onto the ring. A negative result gives no text.
    val item = Gear.itemOf(held + offset, count)
    if (item < 0) return null
    return when {
        kind == Rotor.Kind.INITIALS -> initials[item]
        // Direct neighbours use the lane layout fitted beside the window, and are dropped when
        // less than a pixel of room is left.
        abs(offset) == 1 -> if (side >= 1.0) lanes[item] else null
        else -> full[item]
    }
}

/**
 * App neighbours are shown only as fitted names. Initials marks, a missing item or under a pixel
 * of flank room give null.
 */
private fun appText(held: Int, count: Int, flank: Double, lanes: List<TextLayoutResult>, offset: Int, kind: Rotor.Kind): TextLayoutResult? {
    val at = Gear.itemOf(held + offset, count)
    return if (at < 0 || kind != Rotor.Kind.NAME || flank < 1.0) null else lanes[at]
}

/** An invisible, tappable target over a name on the ring, turned with it. */
@Composable
private fun RingTarget(center: Offset, bearing: Double, r: Float, text: TextLayoutResult, least: Float, name: String, onTurn: () -> Unit) {
    val density = LocalDensity.current
    // The target is the text width plus a sixth of the minimum, but never below the minimum. With
    // a 96 px minimum and 120 px of text it is 136 px.
    val width = max(text.size.width + least / 6, least)
    val height = max(text.size.height.toFloat(), least)
    val at = pointAt(center, bearing, r)
    // The box is turned like the drawn name, so its hit area lies over the text.
    val tilt = Rotor.tilt(bearing)
    Box(
        Modifier
            .offset { IntOffset((at.x - width / 2).roundToInt(), (at.y - height / 2).roundToInt()) }
            .size(with(density) { width.toDp() }, with(density) { height.toDp() })
            .graphicsLayer { rotationZ = tilt }
            .semantics { contentDescription = name }
            .tappable(onTurn, "turn to")
    )
}

/** A name on the ring, rotated to its bearing and faded by its distance from the window. */
private fun DrawScope.drawRingName(center: Offset, bearing: Double, r: Float, text: TextLayoutResult, half: Double, fade: Double, color: Color, paper: Color?) {
    // The text's angular spread and bearing decide its shade relative to the window. A shade of
    // zero draws nothing.
    val spread = Rotor.spread(text.size.width.toDouble(), r.toDouble())
    val shade = Rotor.markShade(bearing, spread, half, fade)
    if (shade <= 0f) return
    val at = pointAt(center, bearing, r)
    // The text is centred on its ring point and rotated about that point.
    val topLeft = at - Offset(text.size.width / 2f, text.size.height / 2f)
    rotate(Rotor.tilt(bearing), at) {
        if (paper != null) {
            // The fill extends 3dp past each side of the text and fades with the same shade.
            val inset = 3.dp.toPx()
            drawRoundRect(
                paper.copy(alpha = paper.alpha * shade),
                topLeft - Offset(inset, 0f),
                Size(text.size.width + 2 * inset, text.size.height.toFloat()),
                CornerRadius(inset, inset),
            )
        }
        drawText(text, color, topLeft, alpha = shade)
    }
}

/**
 * Draws one tick per slot given by Rotor.ticks, reaching inward from just inside [edge].
 */
private fun DrawScope.drawTicks(centre: Offset, edge: Float, angle: Float, count: Int, held: Int, lit: Color, ghost: Color, inkOf: (Int) -> Color? = { null }) {
    val hair = 1.dp.toPx()
    for ((at, item) in Rotor.ticks(angle, count)) {
        // The marked tick is the one within half a step of the top, and only while the held
        // reading maps to an item.
        val mark = abs(at) < Rotor.step(count) / 2 && Gear.itemOf(held, count) >= 0
        val tip = (if (mark) TICK_AT_MARK else TICK).toPx()
        // The marked tick ignores slot colours; other ticks use their slot's colour when there is
        // one, and [lit] otherwise.
        val paint = if (mark) null else inkOf(item)
        val wear = if (mark) ghost else paint ?: lit
        val at0 = pointAt(centre, at, edge - tip)
        val at1 = pointAt(centre, at, edge - 1.dp.toPx())
        // Line widths are two hairlines for the mark, one and a half for a coloured tick, and one
        // for a plain tick.
        drawLine(wear, at0, at1, strokeWidth = if (mark) 2 * hair else if (paint != null) hair * 1.5f else hair)
    }
}

/** An arc in each group's own colour along its slot on the ring. */
private fun DrawScope.drawGroupArcs(centre: Offset, radius: Float, angle: Float, count: Int, ink: List<Color?>) {
    // Each slot's arc is centred on its tick angle and is one step wide, less a gap at each end.
    val step = Rotor.step(count).toDouble()
    // The 2dp gap is turned into an angle at this radius; for example, 5.5 px at a radius of 300
    // px is about 0.018 rad.
    val gap = (2.dp.toPx() / radius).toDouble()
    val width = 3.dp.toPx()
    for ((at, item) in Rotor.ticks(angle, count)) {
        val arcColor = ink.getOrNull(item) ?: continue
        drawArc(
            arcColor,
            startAngle = Math.toDegrees(at - step / 2 + gap - PI / 2).toFloat(),
            sweepAngle = Math.toDegrees(step - 2 * gap).toFloat().coerceAtLeast(0f),
            useCenter = false,
            topLeft = centre - Offset(radius, radius),
            size = Size(2 * radius, 2 * radius),
            style = Stroke(width),
        )
    }
}

/** A ring segment of [half] radians either side of straight up, filled with
 * [paper] if given, with [content] clipped to it and a hairline round it. */
private fun DrawScope.drawWindow(center: Offset, inner: Float, outer: Float, half: Double, color: Color, line: Float, paper: Color?, content: DrawScope.() -> Unit) {
    // -90 degrees is straight up in arc terms. A half-angle of 0.3 rad gives a start of about
    // -107.2° and a sweep of about 34.4°.
    val start = (-90 - half * 180 / PI).toFloat()
    val sweep = (2 * half * 180 / PI).toFloat()
    val window = Path().apply {
        // The outer arc starts a fresh contour, the inner arc runs back the other way, and close
        // joins the ends into a band segment.
        arcTo(Rect(center, outer), start, sweep, true)
        arcTo(Rect(center, inner), start + sweep, -sweep, false)
        close()
    }
    clipPath(window, ClipOp.Intersect) {
        paper?.let { drawPath(window, it) }
        content()
    }
    // The outline is stroked outside the clip so its full width shows.
    drawPath(window, color, style = Stroke(line))
}

/** The names passing through a window, slid across its chord and faded with the turn. */
private fun DrawScope.drawNames(center: Offset, mid: Float, chord: Float, turn: Float, texts: List<WindowName>, color: Color) {
    // Each name's index is the offset wrapped by the list size, so an empty list must return
    // early.
    if (texts.isEmpty()) return
    for (offset in Rotor.inWindow(turn)) {
        val name = texts[Gear.itemOf(offset, texts.size)]
        // Rotor.across gives the name's position as a fraction of the chord, which moves it
        // sideways. Its shade comes from the same value.
        val across = Rotor.across(offset, turn)
        val shade = Rotor.shade(across)
        if (shade <= 0f) continue
        // The block of lines is centred vertically on the window's mid radius above the centre.
        // Each next line sits below the previous one.
        var lineAt = center.y - mid - name.height / 2f
        for (line in name.lines) {
            drawText(
                line,
                color,
                topLeft = Offset(center.x + across * chord - line.size.width / 2f, lineAt),
                alpha = shade,
            )
            lineAt += line.size.height
        }
    }
}

/** Position on a radius: angle 0 is straight up the page, measured clockwise. */
private fun pointAt(centre: Offset, angle: Double, radius: Float) =
    centre + Offset((radius * sin(angle)).toFloat(), (-radius * cos(angle)).toFloat())

/**
 * Measures one ellipsized line. The width is clamped to at least 1 px so a zero or negative room
 * still gives a valid constraint.
 */
private fun windowNameLine(measurer: TextMeasurer, line: String, style: TextStyle, maxWidth: Double): TextLayoutResult =
    measurer.measure(line, style, TextOverflow.Ellipsis, softWrap = false, maxLines = 1, constraints = Constraints(maxWidth = maxWidth.toInt().coerceAtLeast(1)))

/** Lays out an app name for the app window: whole in [style] if it fits, else
 * in [second] on one line, or split over two lines at a space or hyphen, and
 * otherwise ellipsized in [style]. */
private fun windowName(measurer: TextMeasurer, name: String, style: TextStyle, second: TextStyle, window: AppWindow): WindowName {
    val whole = measurer.measure(name, style, softWrap = false, maxLines = 1)
    // A name that fits the widest room in the main style is used as it is.
    if (whole.size.width <= window.most) return WindowName(listOf(whole))
    val small = measurer.measure(name, second, softWrap = false, maxLines = 1)
    val height = small.size.height.toDouble()
    // Passed to Rotor.lineRooms as how far the baseline sits below 0.8 of the font size, and never
    // negative.
    val lift = max(0.0, small.firstBaseline - with(small.layoutInput.density) { second.fontSize.toPx() } * 0.8)
    // The room a single smaller line gets at its place in the curved window.
    val one = Rotor.lineRooms(1, height, lift, window.mid, window.inner, window.outer, window.half, window.pad, window.most).firstOrNull()
    if (one != null && small.size.width <= one) {
        return WindowName(listOf(windowNameLine(measurer, name, second, one)))
    }
    // Two lines are tried only when lineRooms finds room for both.
    val two = Rotor.lineRooms(2, height, lift, window.mid, window.inner, window.outer, window.half, window.pad, window.most)
    if (two.size == 2) {
        // Wrapping at the first line's room finds the break the text measurer would choose.
        val wrapped = measurer.measure(name, second, constraints = Constraints(maxWidth = two[0].toInt().coerceAtLeast(1)))
        val end = if (wrapped.lineCount > 1) wrapped.getLineEnd(0) else 0
        if (end in 1 until name.length) {
            // The break is kept only after whitespace or a hyphen, or before whitespace. A break
            // inside a word falls through to the ellipsized single line.
            if (name[end - 1].isWhitespace() || name[end - 1] == '-' || name[end].isWhitespace()) {
                return WindowName(
                    listOf(
                        windowNameLine(measurer, name.substring(0, end).trimEnd(), second, two[0]),
                        windowNameLine(measurer, name.substring(end).trimStart(), second, two[1]),
                    )
                )
            }
        }
    }
    // Nothing else fits, so the name is ellipsized in the main style to the widest room.
    return WindowName(listOf(windowNameLine(measurer, name, style, window.most)))
}

/**
 * Each text is laid out on one line and ellipsized to [width], which is clamped to at least 1 px.
 */
private fun fitted(measurer: TextMeasurer, texts: List<String>, style: TextStyle, width: Float) = texts.map {
    measurer.measure(it, style, TextOverflow.Ellipsis, softWrap = false, maxLines = 1, constraints = Constraints(maxWidth = width.toInt().coerceAtLeast(1)))
}
