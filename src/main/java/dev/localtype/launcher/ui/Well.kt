/*
 * Draws a home screen where every tile is a dot placed by Well.Field for a fractional turn. The
 * picked tile's label, optional icon and group name sit in the well box, and group, neighbour and
 * finger names are placed around the dots. WellHome decides between a blank frame, the field and
 * the empty state. In WellField, one remembered WellState holds the turn, held item, coast, finger
 * and name shade; keys, accessibility actions and WellPointerHandler change it through dock, the
 * coast effect and lingerNames. Each composition measures text, asks Well.room for the layout and
 * publishes it through WellGeometryRef, and each draw writes the placed name boxes back for the
 * gesture handler.
 */
package dev.localtype.launcher.ui

import android.os.SystemClock
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Gear
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.Hues
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.Well
import dev.localtype.launcher.system.HomeSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * This size is used both to draw the picked icon and to request its look; iconSlot below adds
 * WELL_ICON_GAP to it.
 */
private val WELL_ICON = 28.dp           /* when icons are on */
private val WELL_ICON_GAP = 10.dp /* between the icon and the label */

@Composable
fun WellHome(
    c: HomeController,
    host: HomeHost,
    reduceMotion: Boolean
) {
    HomeFrame(c, host, HomeSwipes.Home.WELL, scrim = false) {
        val lines = c.lines

        // While c.loaded is false the frame stays blank, so the empty state appears only once
        // loading has finished and no group has any tile.
        if (!c.loaded) {
            /* draw nothing until the first scan is in */
        } else if (lines.any { it.second.isNotEmpty() }) {

            // WellField reads tiles at the held index without a size check, so it is entered only
            // when at least one group has a tile.
            WellField(c, lines, reduceMotion)
        } else {
            /* no tiles */
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(horizontal = 24.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                EveryAppEmpty(c)
            }
        }
    }
}

/**
 * Precondition: lines holds at least one tile. The derived lists are remembered per lines and stay
 * index-aligned: for lines [(A,[x,y]),(B,[z])], tiles is [x,y,z] and groups is [A,A,B], which
 * Well.starts reads.
 */
@Composable
private fun WellField(
    controller: HomeController,
    lines: List<Pair<String, List<Tile>>>,
    reduceMotion: Boolean
) {
    val c = LocalPalette.current
    val density = androidx.compose.ui.platform.LocalDensity.current
    val haptic = androidx.compose.ui.platform.LocalHapticFeedback.current
    val touchOwner = LocalTouch.current
    val isRtl = androidx.compose.ui.platform.LocalLayoutDirection.current == LayoutDirection.Rtl
    val textMeasurer = rememberTextMeasurer(96)
    val scope = rememberCoroutineScope()

    /* geometry of the last composed room, shared with the gesture handler */
    val field = remember { WellGeometryRef() }
    // Held as State so that dock and the pointer handler, which is installed once, read the
    // current reduce-motion setting and not the value from the first composition.
    val wellReduce = androidx.compose.runtime.rememberUpdatedState(reduceMotion)

    val tiles = remember(lines) { lines.flatMap { it.second } }
    /* one group name per tile, in wheel order */
    val groups = remember(lines) { lines.flatMap { (g, tiles) -> List(tiles.size) { g } } }
    /* identity, not names — apps can share a label */
    val keys = remember(tiles) { tiles.map { it.key } }
    /* the first index of every group, in wheel order */
    val starts = remember(groups) { Well.starts(groups) }
    val n = tiles.size

    // Remembered without keys, so WellMemory is read only on first composition; later list changes
    // are followed by the effect below. Example: remembered index 12 with no matching key and 5
    // tiles clamps to 4; with n = 0 the range is 0..0.
    val spot = remember {
        WellState().apply {
            /* the remembered key wins; otherwise the remembered index, clamped */
            val rested = WellMemory.key?.let { keys.indexOf(it) }
                ?.takeIf { it >= 0 }
                ?: WellMemory.index.coerceIn(0, (n - 1).coerceAtLeast(0))
            turn = rested.toFloat(); held = rested
        }
    }

    /* the tile list the selected key was last taken from */
    val keyedIn = remember { arrayOf(keys) }

    /* when the tile list changes, follow the selected key to its new index */
    LaunchedEffect(keys) {
        // Also runs on first composition. If the selected key is still present, its new index
        // wins; if it vanished, the held position turned into an item is kept. Example: an app
        // installed ahead of the selection moves it from 4 to 5. Motion is stopped and turn
        // snapped only when the index changes.
        val k = spot.key
        val d = k?.let { keys.indexOf(it) }?.takeIf { it >= 0 }
            ?: Gear.itemOf(spot.held, n).coerceAtLeast(0)
        if (d != Gear.itemOf(spot.held, n)) {
            spot.stop(); spot.turn = d.toFloat(); spot.held = d
        }
        // Marks this list as reconciled; until then the SideEffect below must not record anything.
        keyedIn[0] = keys
    }

    // Gear.itemOf turns the held position into an item index; coerceAtLeast keeps a negative
    // result out of the list reads below.
    val itemAt = Gear.itemOf(spot.held, n).coerceAtLeast(0)
    val picked = tiles[itemAt]
    val landed = groups[itemAt]
    SideEffect {
        // Skipped in the composition right after the tile list changes, before the effect has
        // remapped held. Otherwise the stale index would save whichever app moved into that slot
        // as the remembered key.
        if (keyedIn[0] == keys) { spot.key = picked.key; WellMemory.key = picked.key; WellMemory.index = itemAt }
    }

    /* a resume drops any motion and settles on the held item */
    LaunchedEffect(controller.resumes) {
        // Stops motion, puts the wheel exactly on the held item and clears any finger names.
        spot.stop()
        spot.turn = spot.held.toFloat()
        spot.dropNames()
    }

    /* coast — glide toward the target frame by frame, ticking at each detent */
    val coast = spot.coast
    // Restarts whenever spot.coast is replaced, and ends at once if it is null. Time is counted
    // from the first frame, and Gear.coast gives the turn for the elapsed seconds. Within 0.003 of
    // the target the turn snaps onto it and the coast clears itself; that restarts the effect,
    // which then returns at the null check.
    LaunchedEffect(coast) {
        val co = spot.coast ?: return@LaunchedEffect
        val t0 = withFrameNanos { it }
        while (true) {
            val t = withFrameNanos { it }
            // Each frame refreshes the touch quiet fence, as dock's tween does.
            touchOwner.quiet.moved(android.os.SystemClock.uptimeMillis())
            val v = Gear.coast(co.from, co.target, (t - t0) / 1e9f)
            val done = abs(v - co.target) < 0.003f
            val r = if (done) co.target.toFloat() else v
            spot.turn = r
            // While gliding, Gear.detent picks the held item from the fractional turn. Each change
            // of held item gives one haptic tick.
            val d = if (done) co.target else Gear.detent(r, spot.held, n, snap = true)
            if (d != spot.held) {
                haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                spot.held = d
            }
            if (done) { spot.coast = null; return@LaunchedEffect }
        }
    }

    // These lambdas are wrapped in State because keyNav, semantics and the pointer handler call
    // them later. Through the State they see the picked tile and itemAt of the latest composition.
    // The pointer handler is keyed on Unit and never rebuilt, so it is given the State objects
    // themselves.
    val openNow = rememberUpdatedState { controller.open(picked) }
    val openCurrent by openNow
    val holdNow = rememberUpdatedState {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        controller.sheet = Sheet.ForTile(picked)
    }
    val hold by holdNow
    // Moves by delta items from held: Gear.itemOf turns the sum into an item index, and dock picks
    // the position to turn to.
    val spin by rememberUpdatedState { delta: Int ->
        dock(n, spot, haptic, scope, wellReduce, touchOwner, Gear.itemOf(spot.held + delta, n))
    }
    // Moves by whole groups: Well.groupStep finds the target from itemAt and the group starts.
    val step by rememberUpdatedState { delta: Int ->
        dock(n, spot, haptic, scope, wellReduce, touchOwner, Well.groupStep(itemAt, starts, delta))
    }
    /* dock straight to an item index */
    val dockNow = rememberUpdatedState { i: Int ->
        dock(n, spot, haptic, scope, wellReduce, touchOwner, i)
    }

    /* arrow keys step apps (left/right) and groups (up/down); Enter opens */
    val focusSource = remember { MutableInteractionSource() }
    val focused by focusSource.collectIsFocusedAsState()
    // Only KeyDown is handled, so each press acts once; key-ups and other keys return false and
    // pass on. Left and right map to -1 and +1 whatever the layout direction.
    val keyNav = Modifier.onPreviewKeyEvent { event ->
        if (event.type != androidx.compose.ui.input.key.KeyEventType.KeyDown) return@onPreviewKeyEvent false
        when (event.key) {
            androidx.compose.ui.input.key.Key.DirectionLeft -> { spin(-1); true }
            androidx.compose.ui.input.key.Key.DirectionRight -> { spin(1); true }
            /* groups — Up is back */
            androidx.compose.ui.input.key.Key.DirectionUp -> { step(-1); true }
            androidx.compose.ui.input.key.Key.DirectionDown -> { step(1); true }
            androidx.compose.ui.input.key.Key.Enter,
            androidx.compose.ui.input.key.Key.NumPadEnter,
            androidx.compose.ui.input.key.Key.DirectionCenter -> {
                openCurrent(); true
            }
            else -> false
        }
    }

    /* a press off the well shows the names near the finger; a tap docks to a dot or opens the
       picked app; a hold opens its menu; a drag turns the well and coasts on */
    val moves = Modifier.pointerInput(Unit, WellPointerHandler(field, spot, touchOwner, scope, density, holdNow, wellReduce, openNow, dockNow, haptic))

    /* per-app hues map onto a band readable against the background */
    val colors = controller.colors
    // Each look is remembered inside key(tile.key), so it follows its app when the list reorders.
    // In the other color modes no looks are requested.
    val appLooks = if (colors == HomeSettings.Colors.APPS) {
        tiles.map { tile -> key(tile.key) { rememberLook(controller, tile, 24.dp) } }
    } else null
    val plane = c.background.toArgb()
    // One color per tile, index-aligned with tiles. OFF, or a group with no hue, gives the text
    // color. A found hue goes through Hues.readable against the background ARGB, with 3.0 as its
    // target.
    val fills = remember(colors, groups, appLooks, c) {
        groups.mapIndexed { i, group ->
            val hue = when (colors) {
                HomeSettings.Colors.OFF -> null
                HomeSettings.Colors.KINDS -> groupHue(controller, group)
                /* an app without its own color falls back to its group's hue */
                HomeSettings.Colors.APPS ->
                    appLooks?.getOrNull(i)?.color ?: groupHue(controller, group)
            }
            if (hue == null) c.text
            else Color(Hues.readable(hue, plane, 3.0))
        }
    }

    /* the picked app's own icon beside its label, when icons are on */
    val looksHere = controller.looksApply
    // Icons need all three switches on. The look is remembered under the picked key, so picking
    // another app requests that app's look.
    val icons = looksHere && controller.icons && controller.variant.icons
    val pickedLook = if (icons) key(picked.key) { rememberLook(controller, picked, WELL_ICON) } else null
    // The bitmap conversion reruns only when the icon object changes.
    val pickedImg = remember(pickedLook?.icon) { pickedLook?.icon?.asImageBitmap() }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .clipToBounds()
    ) {
        val wpx = constraints.maxWidth.toFloat()
        val hpx = constraints.maxHeight.toFloat()
        val dpp = density.density.toDouble()
        val iconW = with(density) { (if (icons) WELL_ICON else 0.dp).toPx() }
        // Example at density 2: the icon is 56 px and the slot is 56 + 20 = 76 px. With icons off
        // both are 0 and labels get the full width.
        val iconSlot = if (icons) iconW + with(density) { WELL_ICON_GAP.toPx() } else 0f

        val heroLabelPx = Type.tile.copy(textAlign = controller.align.textAlign)
        val multiLabelPx = Type.row.copy(textAlign = controller.align.textAlign)
        val namePxAligned = Type.readout.copy(textAlign = controller.align.textAlign)
        val namePx = Type.readout
        val tilePx = Type.label

        val labels = remember(tiles) { tiles.map { controller.label(it) } }
        /* the group name at each group start */
        val startNames = remember(starts, groups) { starts.map { groups[it] } }
        val startRuns = remember(startNames, namePx, textMeasurer) {
            startNames.map { textMeasurer.measure(it, namePx, softWrap = false, maxLines = 1) }
        }
        // The tallest group-name run is passed to the room layout; 18 dp is used when there are no
        // group starts.
        val tallest = startRuns.maxOfOrNull { it.size.height }?.toDouble() ?: (18 * dpp)
        /* height of one line of the group readout */
        val readoutH = remember(namePxAligned, textMeasurer) {
            // Measures a two-letter sample to get the height of one readout line, whatever group
            // is shown.
            textMeasurer.measure("Ag", namePxAligned).size.height
        }
        /* wrap cache: (small, width) -> tallest wrapped label plus the readout */
        val measured = remember(labels, heroLabelPx, multiLabelPx, iconSlot, textMeasurer) {
            // Keyed on the small flag and the width truncated to whole pixels. The cache starts
            // empty again whenever labels, styles, icon slot or measurer change. plan keys on this
            // map, so a new cache also forces a new room.
            HashMap<Pair<Boolean, Int>, Double>()
        }
        // Height the well box needs at a width: the tallest of all labels wrapped to width minus
        // the icon slot, plus one readout line and 6 dp. Example: two 40 px lines, readoutH 24 and
        // density 2 give 80 + 24 + 12 = 116. Using every label keeps the box height fixed while
        // the selection changes.
        val labelHeight = remember(measured, multiLabelPx, heroLabelPx, labels, textMeasurer, iconSlot, readoutH, dpp) {
            { small: Boolean, width: Double ->
                measured.getOrPut(small to width.toInt()) {
                    val style = if (small) multiLabelPx else heroLabelPx
                    (labels.maxOfOrNull { textMeasurer.wrapped(it, style, (width - iconSlot).toInt()).size.height }
                        ?: 0) + readoutH + 6 * dpp
                }
            }
        }

        val plan = remember(wpx, hpx, dpp, tallest, isRtl, measured) {
            // Well.room gets the screen size, density, tallest group name, direction and
            // labelHeight to query. plan.well is the text box, and plan.small picks the smaller
            // label style.
            Well.room(wpx.toDouble(), hpx.toDouble(), dpp, tallest, isRtl, labelHeight)
        }

        // At least 1 px, so the fixed-width constraints below never get zero.
        val tileHot = plan.well.width.toInt().coerceAtLeast(1)
        // Wrapped to the same width as in labelHeight, so the drawn title fits the height the room
        // was planned with.
        val title = textMeasurer.wrapped(
            labels[itemAt], if (plan.small) multiLabelPx else heroLabelPx, (tileHot - iconSlot).toInt()
        )
        // A single line in the secondary color, ellipsized to the well width.
        val groupLine = textMeasurer.measure(
            landed, namePxAligned.copy(color = c.secondary), overflow = TextOverflow.Ellipsis,
            maxLines = 1, constraints = Constraints.fixedWidth(tileHot)
        )
        val screen = Well.Box(0.0, 0.0, wpx.toDouble(), hpx.toDouble())
        // Spans the title plus one readout line; its height sizes the backing plate and the focus
        // ring.
        val nameBox = Well.Box(
            plan.well.l, plan.well.t, plan.well.r,
            plan.well.t + title.size.height + readoutH
        )

        // Rebuilt only when the count, the room or the density changes; at(turn) later gives every
        // dot's position and size.
        val world = remember(n, plan, dpp) { Well.Field(n, plan, dpp) }
        val padX = 3 * dpp
        val padY = 1 * dpp
        /* name chips are capped at 0.6 of the width */
        val chipW = (0.6f * wpx).toInt().coerceAtLeast(1)
        // Neighbours of the held item. Their chips are measured only when that set or the labels
        // change, each capped at chipW.
        val around = Well.neighbors(spot.held, n)
        val aroundRuns = remember(around, labels, tilePx, chipW, textMeasurer) {
            around.map {
                textMeasurer.measure(
                    labels[it], tilePx, overflow = TextOverflow.Ellipsis, maxLines = 1,
                    constraints = Constraints(maxWidth = chipW)
                )
            }
        }

        SideEffect {
            // Reused while room and count are unchanged, so labels stored by the last draw survive
            // recomposition. A new room or count replaces it, and its labels stay unset until the
            // next draw.
            field.value = field.value?.takeIf { it.room == plan && it.n == n } ?: WellGeometry(plan, n)
        }

        // Screen readers get the picked label with its group as state, open and long-press
        // actions, four stepping actions, and the edit actions for the landed group.
        Canvas(
            Modifier
                .fillMaxSize()
                .then(keyNav)
                .focusable(interactionSource = focusSource)
                .semantics {
                    contentDescription = "Well"
                    stateDescription = Well.spoken(labels[itemAt], landed)
                    onClick(label = "open") { openCurrent(); true }
                    onLongClick(label = "more actions") { hold(); true }
                    customActions = listOf(
                        CustomAccessibilityAction("Next app") { spin(1); true },
                        CustomAccessibilityAction("Previous app") { spin(-1); true },
                        CustomAccessibilityAction("Next group") { step(1); true },
                        CustomAccessibilityAction("Previous group") { step(-1); true }
                    ) + controller.editGroupActions(landed)
                }
                .then(moves)
        ) {
            // With reduce motion the wheel is drawn at held, so running tweens or coasts do not
            // move anything on screen.
            val turn = (if (reduceMotion) spot.held.toFloat() else spot.turn).toDouble()
            val placed = world.at(turn)
            val xs = placed.xs
            val ys = placed.ys
            val gap = 7 * dpp
            val finger = spot.finger
            /* names shown around a held finger: box, text, whether it is the dot under the finger */
            val near = ArrayList<Triple<Well.Box, TextLayoutResult, Boolean>>(0)
            // Maps each chip layout back to its item, because near keeps only box, layout and hit
            // flag.
            val nearIndex = HashMap<TextLayoutResult, Int>()
            val dotAt: Int
            if (finger != null) {
                val fx = finger.x.toDouble()
                val fy = finger.y.toDouble()
                // dotAt is the dot within 24 dp of the finger, or -1. The close names are taken
                // within 64 dp.
                dotAt = placed.dotAt(fx, fy, 24.0 * dpp)
                val close = placed.near(fx, fy, 64.0 * dpp)
                val closeRuns = close.map {
                    textMeasurer.measure(
                        labels[it], tilePx, overflow = TextOverflow.Ellipsis, maxLines = 1,
                        constraints = Constraints(maxWidth = chipW)
                    )
                }
                close.forEachIndexed { k, i -> nearIndex[closeRuns[k]] = i }
                // Anchor sizes include padX and padY, so placed boxes keep a margin; the margin is
                // removed again when a box is stored in near.
                val anchors = close.mapIndexed { k, i ->
                    Well.Anchor(
                        xs[i], ys[i], Well.angle(i, turn, n),
                        closeRuns[k].size.width + 2 * padX,
                        closeRuns[k].size.height + 2 * padY
                    )
                }
                // Names are kept out of the well box and a hand-sized area at the finger, trying
                // offsets of 11, 18 and 30 dp. A null spot means no place was found, and that name
                // is left out.
                val spots = Well.placeNames(
                    anchors, listOf(plan.well, Well.hand(fx, fy, dpp)), screen, dpp,
                    doubleArrayOf(11 * dpp, 18 * dpp, 30 * dpp), xs, ys, gap
                )
                close.forEachIndexed { k, i ->
                    val b = spots[k]
                    if (b != null) {
                        near.add(
                            Triple(
                                Well.Box(b.l + padX, b.t + padY, b.r - padX, b.b - padY),
                                closeRuns[k], i == dotAt
                            )
                        )
                    }
                }
                /* the dot under the finger always gets its name, above the finger */
                if (dotAt >= 0 && near.none { it.third }) {
                    // Forced name, centred on the finger 56 dp above it and clamped 4 dp inside
                    // the screen. Example: fx 300, 100 px chip, density 2 gives left 250 and top
                    // fy − 112 − height. Any placed name whose padded box meets it is dropped.
                    val r = closeRuns[close.indexOf(dotAt)]
                    val edge = 4 * dpp
                    val left = (fx - r.size.width / 2).coerceIn(edge, wpx - edge - r.size.width)
                    val top = (fy - 56 * dpp - r.size.height).coerceAtLeast(edge)
                    val b = Well.Box(left, top, left + r.size.width, top + r.size.height)
                    val padded = Well.Box(b.l - padX, b.t - padY, b.r + padX, b.b + padY)
                    near.removeAll { (box) ->
                        Well.Box(box.l - padX, box.t - padY, box.r + padX, box.b + padY).overlaps(padded)
                    }
                    near.add(Triple(b, r, true))
                }
            } else {
                dotAt = -1
            }

            // Group names anchor at each group's first dot. They are placed after finger names and
            // blocked by them, so finger names win any contest for space.
            val startAnchors = starts.mapIndexed { k, i ->
                Well.Anchor(
                    xs[i], ys[i], Well.angle(i, turn, n),
                    startRuns[k].size.width.toDouble(), startRuns[k].size.height.toDouble()
                )
            }
            val startSpots = Well.placeNames(
                startAnchors, listOf(plan.well) + near.map { it.first }, screen, dpp,
                xs = xs, ys = ys, pad = gap
            )

            /* neighbour names only while the wheel rests and no finger is down */
            val settled = spot.coast == null && abs(turn - spot.held) < 0.001
            // Indices into around. There are none while turning, coasting or while a finger is
            // down; the picked item is left out because its name is in the well box.
            val waiting = around.indices.filter { settled && finger == null && around[it] != itemAt }
            val aroundSpots: List<Triple<Well.Box, Int, Int>> = if (waiting.isEmpty()) {
                emptyList()
            } else {
                // Starts with the well, the finger names and the group names, and grows with each
                // placed neighbour.
                val taken = (listOf(plan.well) + near.map { it.first } + startSpots.filterNotNull()).toMutableList()
                waiting.mapNotNull { k ->
                    val i = around[k]
                    val anchor = Well.Anchor(
                        xs[i], ys[i], Well.angle(i, turn, n),
                        aroundRuns[k].size.width + 2 * padX,
                        aroundRuns[k].size.height + 2 * padY
                    )
                    // Adds a box from Well.wrongSide, built from this dot and the picked dot, to
                    // the blocked list for this neighbour only; null adds nothing.
                    val blocked = taken + listOfNotNull(Well.wrongSide(xs[i], ys[i], xs[itemAt], ys[itemAt], dpp))
                    // Each neighbour is placed alone, with a fourth offset of 44 dp; [0] is its
                    // spot.
                    val b = Well.placeNames(
                        listOf(anchor), blocked, screen, dpp,
                        doubleArrayOf(11 * dpp, 18 * dpp, 30 * dpp, 44 * dpp), xs, ys, gap
                    )[0]
                    // Adding the box to taken keeps later neighbours off it. The triple holds the
                    // box, the index into aroundRuns and the item index.
                    if (b != null) {
                        taken.add(b)
                        Triple(Well.Box(b.l + padX, b.t + padY, b.r - padX, b.b - padY), k, i)
                    } else null
                }
            }

            /* publish where every drawn name stands, with the item it names */
            field.value?.let { g ->
                g.labels = startSpots.mapIndexedNotNull { k, b -> b?.let { it to starts[k] } } +
                    near.mapNotNull { (b, r) -> nearIndex[r]?.let { b to it } } +
                    aroundSpots.map { (b, _, i) -> b to i }
            }

            /* a backing plate under text only when a wallpaper shows through */
            val paper = c.background.takeIf { controller.wallpaper }
            val left = plan.well.l.toFloat()
            val top = plan.well.t.toFloat()
            // The plate reaches 6 dp beyond the well on each side and covers title plus readout.
            if (paper != null) {
                drawRoundRect(
                    color = paper,
                    topLeft = Offset(left - 6.dp.toPx(), top),
                    size = Size(tileHot + 12.dp.toPx(), nameBox.height.toFloat()),
                    cornerRadius = CornerRadius(4.dp.toPx())
                )
            }
            // In RTL the text starts at the box edge and the icon goes after it on the right;
            // otherwise the text is shifted right by the icon slot.
            val textX = if (isRtl) left else left + iconSlot
            drawText(textLayoutResult = title, color = c.text, topLeft = Offset(textX, top))
            if (pickedImg != null && title.lineCount > 0) {
                // The icon is centred on the first line and hugs that line's own start, even when
                // the text is centred. Example, LTR at density 2: lineLeft 50 and slot 76 put the
                // icon at left + 50, ending at left + 106, 20 px before the text at left + 126.
                val mid = (title.getLineTop(0) + title.getLineBottom(0)) / 2f + top
                val x = if (isRtl) textX + title.getLineRight(0) + (iconSlot - iconW)
                else textX + title.getLineLeft(0) - iconSlot
                drawImage(
                    image = pickedImg,
                    dstOffset = IntOffset(x.roundToInt(), (mid - iconW / 2f).roundToInt()),
                    dstSize = IntSize(iconW.roundToInt(), iconW.roundToInt())
                )
            }
            // The group line sits directly under the wrapped title.
            val groupTop = title.size.height + top
            drawText(textLayoutResult = groupLine, topLeft = Offset(left, groupTop))

            // The focus ring reaches 4 dp past the well width on each side and 4 dp below the name
            // box.
            if (focused) {
                val pad = 4.dp.toPx()
                drawRect(
                    color = c.text,
                    topLeft = Offset(left - pad, top),
                    size = Size(tileHot + 2 * pad, nameBox.height.toFloat() + pad),
                    style = Stroke(2.dp.toPx())
                )
            }

            // The picked dot is skipped here and drawn last, on top.
            for (i in 0 until n) {
                if (i != itemAt) {
                    drawCircle(
                        fills[i], placed.size[i].toFloat() / 2,
                        Offset(xs[i].toFloat(), ys[i].toFloat())
                    )
                }
            }
            /* the picked dot: cut-out, accent ring, then its own fill */
            val center = Offset(xs[itemAt].toFloat(), ys[itemAt].toFloat())
            // The background disc, 3 dp wider than the dot, clears anything beneath. The accent
            // ring sits 4 dp out with a 2 dp stroke, and the 6.5 dp fill goes on top.
            val dotR = 6.5.dp.toPx()
            drawCircle(c.background, 3.dp.toPx() + dotR, center)
            drawCircle(c.accent, 4.dp.toPx() + dotR, center, style = Stroke(2.dp.toPx()))
            drawCircle(fills[itemAt], dotR, center)
            // Rings the dot under the finger unless it is already the picked one.
            if (dotAt >= 0 && dotAt != itemAt) {
                drawCircle(
                    c.secondary, 12.dp.toPx(),
                    Offset(xs[dotAt].toFloat(), ys[dotAt].toFloat()),
                    style = Stroke(1.dp.toPx())
                )
            }

            startSpots.forEachIndexed { k, b ->
                if (b != null) {
                    // Group names get a square plate only when a wallpaper shows through.
                    if (paper != null) {
                        drawRect(
                            color = paper,
                            topLeft = Offset(b.l.toFloat(), b.t.toFloat()),
                            size = Size(b.width.toFloat(), b.height.toFloat())
                        )
                    }
                    drawText(
                        textLayoutResult = startRuns[k], color = c.secondary,
                        topLeft = Offset(b.l.toFloat(), b.t.toFloat())
                    )
                }
            }
            // Neighbour names are drawn at full opacity on the background color.
            for ((b, k) in aroundSpots) {
                nearName(b, aroundRuns[k], c.secondary, c.background)
            }
            // lingerNames lowers this shade to fade finger names; the name under the finger uses
            // the text color, the others the secondary color.
            val shade = spot.nearShade
            for ((b, r, hit) in near) {
                nearName(
                    b, r,
                    (if (hit) c.text else c.secondary).copy(alpha = shade),
                    c.background.copy(alpha = shade)
                )
            }
        }
    }
}

/**
 * Precondition for motion: with fewer than two items it does nothing. Well.nearestPosition turns
 * target into a position relative to the held one. held is set at once, so keys and taps act on
 * the new item while the turn catches up. With reduce motion, or a move under 0.003, the turn
 * jumps. Otherwise a 200 ms ease-out tween runs in scope and its job is kept in spot.moving.
 */
private fun dock(
    n: Int, spot: WellState, haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    scope: CoroutineScope,
    reduceMotion: androidx.compose.runtime.State<Boolean>,
    touchOwner: TouchState,
    target: Int
) {
    if (n < 2) return
    spot.stop()
    // from is read after stop, so the tween starts from where the wheel is then.
    val from = spot.turn
    val to = Well.nearestPosition(spot.held, target, n)
    // Ticks only when the held position really changes, so docking to the current item is silent.
    if (to != spot.held) haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
    spot.held = to
    if (reduceMotion.value || abs(from - to) < 0.003f) {
        spot.turn = to.toFloat()
        return
    }
    spot.moving = scope.launch {
        animate(from, to.toFloat(), animationSpec = tween(200, easing = EaseOutCubic)) { value, _ ->
            spot.turn = value
            /* keep the touch quiet fence fresh while the turn moves */
            touchOwner.quiet.moved(android.os.SystemClock.uptimeMillis())
        }
    }
}

/**
 * Keeps finger names for a while after the press. Any earlier linger is cancelled first, so each
 * call restarts the timer; with no finger there is nothing to keep. The shade is held full for
 * 2000 ms with reduce motion, after which the names vanish at once; otherwise 1700 ms, then a
 * fade.
 */
internal fun lingerNames(spot: WellState, scope: CoroutineScope, reduce: androidx.compose.runtime.State<Boolean>) {
    spot.linger?.cancel()
    if (spot.finger == null) return
    spot.nearShade = 1f
    spot.linger = scope.launch {
        delay(2000L - if (reduce.value) 0L else 300L)
        if (reduce.value) { spot.finger = null; spot.nearShade = 1f; return@launch }
        /* fade the names out, then drop the finger */
        val t0 = withFrameMillis { it }
        while (true) {
            val t = withFrameMillis { it }
            // Elapsed time is offset by 1700 so lingerShade continues from the end of the wait:
            // 300 ms into the fade it is asked for 2000 ms. The shade goes back to 1 when the
            // finger is dropped, so the next names start opaque.
            val a = Well.lingerShade(1700L + t - t0, false)
            spot.nearShade = a
            if (a <= 0f) { spot.finger = null; spot.nearShade = 1f; return@launch }
        }
    }
}

/* measures text wrapped to a fixed width of at least one pixel */
private fun TextMeasurer.wrapped(text: String, style: TextStyle, width: Int): TextLayoutResult =
    measure(text = text, style = style, constraints = Constraints.fixedWidth(width.coerceAtLeast(1)))

/* a name on its own rounded backing plate */
private fun DrawScope.nearName(b: Well.Box, runs: TextLayoutResult, ink: Color, fill: Color) {
    // The plate reaches 3 dp past the text on the left and right and 1 dp above and below, with 3
    // dp corners.
    val corner = androidx.compose.ui.geometry.CornerRadius(3.dp.toPx())
    drawRoundRect(fill, androidx.compose.ui.geometry.Offset(b.l.toFloat() - 3.dp.toPx(), b.t.toFloat() - 1.dp.toPx()),
        androidx.compose.ui.geometry.Size(b.width.toFloat() + 3.dp.toPx() * 2, b.height.toFloat() + 2.dp.toPx()), corner)
    drawText(textLayoutResult = runs, color = ink, topLeft = androidx.compose.ui.geometry.Offset(b.l.toFloat(), b.t.toFloat()))
}
