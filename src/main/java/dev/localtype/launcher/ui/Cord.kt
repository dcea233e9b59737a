/*
 * Draws the cord home page, where every app tile hangs along a sagging cord between two posts,
 * group after group. The tile under a fixed needle is the held one, and its name shows in a
 * readout below. CordLine keeps a CordState whose fractional pos is driven by moveTo animations,
 * frame-by-frame coasting, jumps back to the tile remembered in CordMemory, and resumes. Each draw
 * places labels by their signed distance from pos and records label, knot and readout rectangles
 * in a CordHits that CordGestureHandler reads. The handler reaches current tiles and actions only
 * through rememberUpdatedState holders, and label styles and measurements are prepared once per
 * input change.
 */
package dev.localtype.launcher.ui

import android.os.SystemClock
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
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
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import dev.localtype.launcher.core.Cord
import dev.localtype.launcher.core.Gear
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.Rotor
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.HomeSettings
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Duration in milliseconds of the tween moveTo uses to slide the cord to a tile.
 */
private const val BRING_MS = 200
internal val CLAIM = 8.dp
// The icon drawn before the readout name, and the gap between them.
private val SAG_ICON = 22.dp
private val SAG_ICON_GAP = 8.dp

/** Home page that strings every app along a sagging cord under a fixed needle. */
@Composable
fun CordHome(controller: HomeController, host: HomeHost, reduceMotion: Boolean) =
    HomeFrame(controller, host, HomeSwipes.Home.CORD, null, null, false, 2) {
        // Each pair is a group id and its tiles in order; the id string is later measured as that
        // group's knot label.
        val lines = controller.lines
        if (controller.loaded) {
            // CordLine is entered only when at least one group has a tile, which is what lets it
            // index tiles[item] without an empty check; otherwise the empty-state column sits at
            // the bottom start.
            if (lines.any { it.second.isNotEmpty() }) CordLine(controller, lines, reduceMotion)
            else Column(
                Modifier.align(Alignment.BottomStart).padding(horizontal = 24.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) { EveryAppEmpty(controller) }
        }
    }

/**
 * Lays out and draws the cord for the flattened tile list and wires its gestures and accessibility
 * actions. Composition derives per-tile groups, group starts, styles and measurements. The canvas
 * pass reads cordState.pos to place each visible tile and publishes hit areas to hits, which the
 * pointer handler consults later, so taps act on what was last drawn.
 */
@Composable
private fun CordLine(
    controller: HomeController,
    lines: List<Pair<String, List<Tile>>>,
    reduceMotion: Boolean
) {
    val palette = LocalPalette.current
    val density = LocalDensity.current
    val feedback = LocalHapticFeedback.current
    val touch = LocalTouch.current
    // Caches up to 64 measured layouts, shared by label, knot and readout measurement.
    val measurer = rememberTextMeasurer(64)
    val scope = rememberCoroutineScope()
    // What the last draw left tappable, read live by the pointer handler.
    val hits = remember { CordHits() }
    // Kept as a State rather than the value, so moveTo sees the current setting even when called
    // from callbacks created in an earlier composition.
    val reduceMotionState = rememberUpdatedState(reduceMotion)

    // Every tile in order, group after group.
    val tiles = remember(lines) { lines.flatMap { it.second } }
    // The group of each tile, by index.
    val tileGroups = remember(lines) {
        // One entry per tile, so tileGroups[i] is the group of tiles[i]; groups a with two tiles
        // and b with one give [a, a, b].
        lines.flatMap { (id, groupTiles) -> List(groupTiles.size) { id } }
    }
    // Index of each group's first tile.
    val starts = remember(lines) {
        Cord.starts(lines.map { it.second.size })
    }
    val size = tiles.size
    val labels = tiles.map { controller.label(it) }
    val keys = tiles.map { it.key }
    // Created once: if the tile remembered in CordMemory is in the first list, the cord opens
    // already resting on it; otherwise CordState's own starting position stands. Later list
    // changes are handled by the effect below, not here.
    val cordState = remember {
        CordState().apply {
            val key = CordMemory.key
            val index = if (key != null) keys.indexOf(key) else -1
            if (index >= 0) {
                pos = index.toFloat()
                held = index
            }
        }
    }
    // Re-set on every successful composition so the tick callback uses the current haptic feedback
    // instance.
    SideEffect { cordState.tick = { feedback.performHapticFeedback(HapticFeedbackType.SegmentTick) } }
    // The list the remembered key was last taken from.
    val keyedIn = remember { arrayOf(keys) }
    // When the list changes, jump back to the remembered tile if it moved.
    LaunchedEffect(keys) {
        val key = CordMemory.key
        val index = if (key != null) keys.indexOf(key) else -1
        // held is compared through Gear.itemOf, the same reduction used for item below; a key no
        // longer in the list (index -1) leaves the cord where it was.
        if (index >= 0 && index != Gear.itemOf(cordState.held, size)) {
            cordState.stop()
            cordState.pos = index.toFloat()
            cordState.held = index
        }
        // Recorded only after any jump has been made, which is what the SideEffect below waits
        // for.
        keyedIn[0] = keys
    }
    // coerceAtLeast(0) keeps the index usable if itemOf returns a negative value; size is at least
    // 1 here because CordHome checked for a tile.
    val item = Gear.itemOf(cordState.held, size).coerceAtLeast(0)
    val tile = tiles[item]
    val group = tileGroups[item]
    // Until the effect above has run for a new list, keyedIn still holds the old one, so the tile
    // at the old held index is not written; a changed list cannot overwrite the remembered key
    // before the cord has jumped back to it.
    SideEffect { if (keyedIn[0] == keys) CordMemory.key = tile.key }

    // Settle on the held tile whenever home resumes.
    val resumes = controller.resumes
    // A new resumes value restarts this effect: any animation or coast stops and a half-moved cord
    // lands on held's whole position.
    LaunchedEffect(resumes) {
        cordState.stop()
        cordState.pos = cordState.held.toFloat()
    }
    // A fling coasts from its start frame toward the target until it lands.
    LaunchedEffect(cordState.coast) {
        // Keyed on the coast object, so a new coast cancels this loop and starts another; a null
        // coast ends the effect at once.
        val coast = cordState.coast ?: return@LaunchedEffect
        // Elapsed time is measured from this first frame, so the coast curve starts at t = 0
        // whenever the effect was scheduled.
        val start = withFrameNanos { it }
        while (true) {
            val now = withFrameNanos { it }
            // Each coasting frame counts as touch activity, just as an animated move does.
            touch.quiet.moved(SystemClock.uptimeMillis())
            var position = Gear.coast(coast.from, coast.target, (now - start) / 1_000_000_000f)
            // Within 0.003 of the target the position snaps exactly onto it and the loop ends, so
            // the cord never rests a hair off a whole index; 4.998 heading for 5 lands on 5.0.
            val arrived = abs(position - coast.target) < 0.003f
            if (arrived) position = coast.target.toFloat()
            cordState.set(position)
            if (arrived) {
                // Clearing coast restarts this effect with null, which returns immediately.
                cordState.coast = null
                return@LaunchedEffect
            }
        }
    }

    // The handler outlives recompositions, so everything it touches is read
    // through these live lookups instead of being captured per generation.
    val openState = rememberUpdatedState { controller.open(tile) }
    val listState = rememberUpdatedState(tiles)
    // Does nothing with fewer than two tiles; held + delta is passed to moveTo as is, without
    // wrapping here.
    val moveState = rememberUpdatedState { delta: Int ->
        if (size >= 2) moveTo(cordState, scope, reduceMotionState, touch, cordState.held + delta)
    }
    // Moves by the offset Cord.groupStep gives from the current item toward the group in direction
    // dir.
    val stepState = rememberUpdatedState { dir: Int ->
        if (size >= 2) moveTo(
            cordState,
            scope,
            reduceMotionState,
            touch,
            cordState.held + Cord.groupStep(item, dir, starts, size)
        )
    }
    // Cord.bring turns the tapped index and the current fractional pos into the target, so the
    // move starts from where the cord now is.
    val bringState = rememberUpdatedState { target: Int ->
        if (size >= 2) moveTo(cordState, scope, reduceMotionState, touch, Cord.bring(target, cordState.pos, size))
    }

    // Icons show only when looks apply and both the icons setting and the variant allow them.
    val iconsOn = controller.looksApply && controller.icons && controller.variant.icons
    val colorMode = if (controller.looksApply && controller.variant.colors) controller.colors else HomeSettings.Colors.OFF
    // Looks are remembered under each tile's key so a tile keeps its look when the list reorders.
    val looks = if (colorMode == HomeSettings.Colors.APPS) tiles.map { each ->
        key(each.key) { rememberLook(controller, each, 24.dp) }
    } else null
    // Tint of each tile's mark, by its app or by its group.
    val tints = if (colorMode == HomeSettings.Colors.OFF) null else List(tiles.size) { i ->
        val groupOf = tileGroups[i]
        (if (colorMode == HomeSettings.Colors.APPS) hueOf(controller, groupOf, looks?.getOrNull(i))
            else lineHue(controller, groupOf))?.let { readable(it, false) }
    }
    // Only the held tile's icon is loaded, at readout icon size, and converted to an ImageBitmap
    // once per bitmap.
    val look = if (iconsOn) key(tile.key) { rememberLook(controller, tile, SAG_ICON) } else null
    val bitmap = look?.icon
    val icon = remember(bitmap) { bitmap?.asImageBitmap() }

    // Snaps to the nearest whole tile from the fractional pos, so 3.6 goes to 4 and 3.4 to 3.
    val snapState = rememberUpdatedState { moveTo(cordState, scope, reduceMotionState, touch, cordState.pos.roundToInt()) }
    val row = Type.row
    val readout = Type.readout
    // Large when type scale times system font scale reaches 1.15, e.g. 1.0 × 1.15; it feeds both
    // the level size shares and the layout.
    val large = LocalTypeSet.current.scale * density.fontScale >= 1.15f
    // Every label style by level and side, prepared once.
    val styles = remember(row, readout, large, palette) {
        // Three levels by three alignments; the inner order Right, Center, Left matches styleOf's
        // side + 1 index, so a label left of its tick is right-aligned toward it.
        listOf(0, 1, 2).map { level ->
            listOf(TextAlign.Right, TextAlign.Center, TextAlign.Left).map { textAlign ->
                lineStyle(row, large, readout, palette, level, textAlign)
            }
        }
    }
    // Single-line size of every label at each level's style.
    val measured = remember(labels, styles, measurer) {
        // Measured unwrapped with the centred style, whose alignment does not change a single-line
        // size; the layout's height probe uses these to skip wrapping.
        listOf(0, 1, 2).map { level ->
            labels.map { label ->
                measurer.measure(label, styleOf(styles, level, 0), maxLines = 1, softWrap = false).size
            }
        }
    }
    // Per level, the word width computed from each label's widest word.
    val wordWidths = remember(labels, styles, measurer) {
        // Words split on spaces and no-break spaces; a label with no words contributes 0.
        listOf(0, 1, 2).map { level ->
            Cord.wordWidth(labels.map { label ->
                label.split(' ', '\u00A0').filter { it.isNotEmpty() }
                    .maxOfOrNull {
                        measurer.measure(it, styleOf(styles, level, 0), maxLines = 1, softWrap = false).size.width
                    }?.toFloat() ?: 0f
            })
        }
    }
    // The readout text and the accessibility state both use this one string.
    val spoken = Cord.spoken(controller.label(tile), group)
    BoxWithConstraints(Modifier.fillMaxSize().clipToBounds()) {
        val width = constraints.maxWidth.toFloat()
        val height = constraints.maxHeight.toFloat()
        val densityPx = density.density
        val iconPx = with(density) { SAG_ICON.toPx() }
        // Room reserved before the readout text for the icon and its gap, zero when there is no
        // icon.
        val iconRoom = if (icon != null) with(density) { SAG_ICON_GAP.toPx() } + iconPx else 0f
        val spokenText = remember(spoken, readout, palette, measurer, width, iconRoom) {
            // One line, in the width less 48dp of margin and the icon room; wrapped lifts a
            // negative width to 1px.
            wrapped(
                measurer,
                spoken,
                readout.copy(color = palette.secondary, textAlign = TextAlign.Center),
                width - densityPx * 48f - iconRoom,
                maxLines = 1
            )
        }
        val knotStyle = Type.readout
        // The knot labels: each group's name, or its initials.
        val groupNames = remember(starts, tileGroups) { starts.map { tileGroups[it] } }
        val nameTexts = remember(groupNames, knotStyle, palette, measurer) {
            groupNames.map {
                measurer.measure(
                    it,
                    knotStyle.copy(color = palette.secondary),
                    maxLines = 1,
                    softWrap = false
                )
            }
        }
        // Names and initials are both measured up front so Cord.knotLabels can choose between them
        // by width.
        val initialTexts = remember(groupNames, knotStyle, palette, measurer) {
            val secondary = knotStyle.copy(color = palette.secondary)
            groupNames.map {
                measurer.measure(
                    Rotor.initials(it),
                    secondary,
                    maxLines = 1,
                    softWrap = false
                )
            }
        }
        // A row is at least the touch target height and at least tall enough for the readout text
        // plus 16dp.
        val rowMax = max(densityPx * Cord.TARGET_DP, spokenText.size.height + 16 * densityPx)
        // Cord.layout receives three probes: each level's font size in px, the height of the
        // tallest label at a level laid out in a given room width, and each level's word width.
        val layout = remember(width, height, densityPx, rowMax, large, labels, styles, wordWidths, measurer) {
            Cord.layout(
                Cord.Room(width, height, densityPx, rowMax, large),
                { level -> with(density) { styleOf(styles, level, 0).fontSize.toPx() } },
                { level, room ->
                    // Tallest label at this level within the room; the
                    // single-line size stands in when it already fits.
                    val sizes = measured[min(level, 2)]
                    // Levels above 2 share level 2's measurements, the same cap styleOf applies.
                    var tallest = 0f
                    labels.forEachIndexed { slot, label ->
                        val single = sizes[slot]
                        tallest = max(
                            tallest,
                            (if (single.width <= room) single.height
                            else wrapped(measurer, label, styleOf(styles, level, 0), room, Cord.maxLines(level)).size.height).toFloat()
                        )
                    }
                    tallest
                },
                { level -> wordWidths[min(level, 2)] }
            )
        }
        // Remembered on layout, labels and styles, so any change to them starts an empty cache;
        // the lane width labelText wraps to is not in its key and stays fixed while a layout
        // lasts.
        val textCache = remember(layout, labels, styles) { HashMap<Long, TextLayoutResult>() }
        // Published after composition so the handler sees the layout and tile count matching this
        // frame.
        SideEffect {
            hits.layout = layout
            hits.n = size
        }
        // The spoken name is the state; cord moves and group steps are
        // custom actions.
        val modifier = Modifier.fillMaxSize().semantics {
            contentDescription = "Cord"
            stateDescription = spoken
            onClick("open") { openState.value(); true }
            // The four cord moves come first, followed by the controller's group edit actions for
            // the held tile's group.
            customActions = listOf(
                CustomAccessibilityAction("Next app") { moveState.value(1); true },
                CustomAccessibilityAction("Previous app") { moveState.value(-1); true },
                CustomAccessibilityAction("Next group") { stepState.value(1); true },
                CustomAccessibilityAction("Previous group") { stepState.value(-1); true },
            ) + controller.editGroupActions(group)
        }
        // Rebuilt only when one of these objects changes identity; the State holders stay the same
        // across recompositions, so their updated values reach the existing handler.
        val handler = remember(
            hits,
            cordState,
            touch,
            listState,
            feedback,
            controller,
            snapState,
            bringState,
            reduceMotionState
        ) {
            CordGestureHandler(
                hits,
                cordState,
                touch,
                feedback,
                controller,
                listState,
                snapState,
                bringState,
                reduceMotionState
            )
        }
        // The draw pass also collects the label and knot hit rectangles, handed to hits at its
        // end.
        Canvas(modifier.pointerInput(Unit, handler)) {
            val hairlinePx = 1.dp.toPx()
            val pos = cordState.pos
            val gutter = layout.gutter
            // Text gets a backing only over the wallpaper.
            val backing: Color? = palette.background.takeIf { controller.wallpaper }
            val right = width - gutter
            // The two posts the cord hangs between.
            drawLine(palette.hairline, Offset(gutter, layout.postTop), Offset(gutter, layout.postBottom), hairlinePx)
            drawLine(palette.hairline, Offset(right, layout.postTop), Offset(right, layout.postBottom), hairlinePx)
            // The cord itself, sampled at 61 points.
            val linePath = Path()
            // There are 61 points from gutter to gutter, so i = 30 falls at the middle of the
            // span.
            for (i in 0..60) {
                // With gutter 24 and width 400, i = 30 gives x = 352 × 30 / 60 + 24 = 200, the
                // middle.
                val x0 = (width - 2 * gutter) * i / 60 + gutter
                val cordY0 = layout.cordY(x0)
                if (i == 0) linePath.moveTo(x0, cordY0) else linePath.lineTo(x0, cordY0)
            }
            drawPath(linePath, palette.text, style = Stroke(1.25.dp.toPx()))
            val nameRects = ArrayList<Pair<Int, Rect>>()
            val rowPx = densityPx * Cord.TARGET_DP
            val stubPx = densityPx * Cord.DROP_TAG_DP
            val pad = 8.dp.toPx()
            for (i in 0 until size) {
                // u is the tile's signed offset from the fractional pos; layout turns it into x,
                // and Cord derives level, side and fade from it. Tiles whose x falls outside the
                // posts are skipped.
                val u = Cord.signedU(i, pos, size)
                val x = layout.x(u)
                if (!layout.between(x)) continue
                val level = Cord.level(u)
                val cordY = layout.cordY(x)
                val tint = tints?.getOrNull(i)
                val strokePx = if (tint != null) hairlinePx * 1.5f else hairlinePx
                // Past the named levels a tile is only a short tick.
                if (level > layout.named) {
                    drawLine(tint ?: palette.secondary, Offset(x, cordY), Offset(x, cordY + stubPx), strokePx)
                    continue
                }
                val side = Cord.side(u)
                // Compact layouts put every level's label in the first lane; otherwise each level
                // has its own lane.
                val lane = if (layout.compact) layout.lanes[0] else layout.lanes[level]
                val labelLayout = labelText(textCache, measurer, labels, styles, i, level, side, lane.width)
                val textWidth = labelLayout.size.width.toFloat()
                val top = lane.top
                // Centred labels follow their tick but are clamped inside the centre lane
                // (compact) or between the gutters; the max keeps each range non-empty when the
                // text is wider than the room. Side labels sit pad beyond the tick, or, in
                // compact, just outside the centre lane.
                val left = when {
                    side == 0 && layout.compact -> (x - textWidth / 2).coerceIn(
                        layout.c - lane.width / 2,
                        max(layout.c - lane.width / 2, layout.c + lane.width / 2 - textWidth)
                    )
                    side == 0 -> (x - textWidth / 2).coerceIn(gutter, max(gutter, right - textWidth))
                    layout.compact && side > 0 -> layout.c + lane.width / 2 + layout.pad
                    layout.compact -> layout.c - lane.width / 2 - layout.pad - textWidth
                    side > 0 -> x + pad
                    else -> x - pad - textWidth
                }
                val fade = Cord.fade(u)
                // In compact mode a side label is drawn away from its tick, so the tick stays a
                // short stub; otherwise the stub runs down to the label and fades with it.
                if (layout.compact && side != 0) drawLine(tint ?: palette.secondary, Offset(x, cordY), Offset(x, cordY + stubPx), strokePx) else {
                    // The stub reaches the label's top, or its first line's middle when beside it.
                    val end = if (side == 0) 2.dp.toPx() + top else (labelLayout.getLineTop(0) + labelLayout.getLineBottom(0)) * 0.55f + top
                    drawLine(tint ?: palette.secondary, Offset(x, cordY), end = Offset(x, end), strokeWidth = strokePx, alpha = fade)
                }
                // The backing covers only the label's box, drawn before the text.
                if (backing != null) drawRect(backing, Offset(left, top), Size(textWidth, labelLayout.size.height.toFloat()))
                drawText(labelLayout, topLeft = Offset(left, top), alpha = fade)
                // The hit area is at least a row wide.
                val spare = max(0f, rowPx - textWidth) / 2
                // Hit height is the lane's or the label's, whichever is taller. With a 48px row, a
                // 30px label gains 9px each side to reach 48px.
                nameRects.add(i to Rect(left - spare, top, left + textWidth + spare, top + max(lane.height, labelLayout.size.height.toFloat())))
            }
            // A dot on the cord where each group begins.
            val dots = ArrayList<Pair<Float, Int>>()
            for ((groupIndex, start) in starts.withIndex()) {
                // start - 0.5 puts the dot halfway between the previous group's last tile and this
                // group's first; wrap brings that offset into the cord's signed range.
                val x = layout.x(Cord.wrap(start - 0.5f - pos, size))
                if (!layout.between(x)) continue
                val cordY = layout.cordY(x)
                drawCircle(palette.text, radius = Cord.KNOT_DP * densityPx, center = Offset(x, cordY))
                dots.add(x to groupIndex)
            }
            val lift = 6.dp.toPx()
            val inset = 4.dp.toPx()
            val knots = ArrayList<Pair<Rect, Int>>()
            // Knot labels appear only with two or more groups; for each dot, knotLabels chooses
            // the full name or the initials.
            if (starts.size > 1) Cord.knotLabels(
                dots, right, rowPx, lift, inset,
                { g -> nameTexts[g].size.width.toFloat() },
                { g -> initialTexts[g].size.width.toFloat() }
            ).forEach { knot ->
                val knotText = if (knot.kind == Rotor.Kind.NAME) nameTexts[knot.group] else initialTexts[knot.group]
                val left = knot.x + inset
                // Uses the higher of the cord's two points under the label span (smaller y), so
                // the text clears the cord along its width; labels that would start above the
                // canvas are skipped.
                val top = min(layout.cordY(left), layout.cordY(left + knotText.size.width)) - lift - knotText.size.height
                if (top < 0f) return@forEach
                if (backing != null) drawRect(backing, Offset(left, top), Size(knotText.size.width.toFloat(), knotText.size.height.toFloat()))
                drawText(knotText, topLeft = Offset(left, top))
                val textWidth = knotText.size.width.toFloat()
                val textHeight = knotText.size.height.toFloat()
                // The knot's hit box is centred on the text, at least a row in each direction, and
                // maps a tap to the group's first tile index.
                val boxWidth = max(textWidth + 2 * inset, rowPx)
                val boxHeight = max(textHeight, rowPx)
                val centerX = left + textWidth / 2f
                val centerY = top + textHeight / 2f
                knots.add(
                    Rect(centerX - boxWidth / 2, centerY - boxHeight / 2, centerX + boxWidth / 2, centerY + boxHeight / 2) to
                        starts[knot.group]
                )
            }
            // The needle at the sag.
            drawLine(palette.accent,
                Offset(layout.c, layout.sagY - 5.dp.toPx()),
                Offset(layout.c, layout.sagY + 7.dp.toPx()),
                2.5.dp.toPx(), cap = StrokeCap.Round)
            drawLine(palette.hairline, Offset(gutter, layout.readoutTop), Offset(right, layout.readoutTop), hairlinePx)
            // The readout: the spoken name centred, the icon before it.
            val y = layout.readoutTop + (layout.readoutH - spokenText.size.height) / 2
            // Centres icon, gap and text as one block: width 400, text 200 and icon room 30 put
            // the text at 115 and the icon at 85, so the block spans 85 to 315.
            val x = (width - spokenText.size.width + iconRoom) / 2
            drawText(spokenText, topLeft = Offset(x, y))
            if (icon != null) drawImage(icon,
                dstOffset = IntOffset((x - iconRoom).roundToInt(), (y + spokenText.size.height / 2f - iconPx / 2f).roundToInt()),
                dstSize = IntSize(iconPx.roundToInt(), iconPx.roundToInt()))
            // Hit data is replaced at the end of each draw, so the handler uses the rectangles of
            // the latest frame.
            hits.names = nameRects
            hits.knots = knots
            hits.readout = Rect(gutter, layout.readoutTop, right, layout.readoutTop + layout.readoutH)
        }
    }
}

/** Moves the cord to [item]: at once under reduced motion or when already
 *  there, animated otherwise. Any motion in flight is stopped first. */
private fun moveTo(
    state: CordState,
    scope: CoroutineScope,
    reduceMotion: State<Boolean>,
    touch: TouchState,
    item: Int
) {
    // Stopping first means a new move replaces, rather than races, any animation or coast in
    // flight.
    state.stop()
    if (reduceMotion.value) { state.set(item.toFloat()); return }
    val from = state.pos
    val target = item.toFloat()
    // Targets this close are set directly rather than animating a near-zero distance.
    if (abs(from - target) < 0.003f) { state.set(target); return }
    // The launched tween runs for BRING_MS, setting pos on every frame, and its job is kept on the
    // state.
    state.moving = scope.launch {
        animate(from, target, animationSpec = tween(durationMillis = BRING_MS, easing = FastOutSlowInEasing)) { v, _ ->
            state.set(v)
            // The moving cord counts as touch activity.
            touch.quiet.moved(SystemClock.uptimeMillis())
        }
    }
}

/** A label style for [level], scaled from [base] but never smaller than
 *  [floor]; only level 0 uses the main text color. */
private fun lineStyle(
    base: TextStyle,
    large: Boolean,
    floor: TextStyle,
    palette: Palette,
    level: Int,
    textAlign: TextAlign
): TextStyle {
    // Base 20sp with share 0.7 gives 14, raised to a 16sp floor; scale is then 0.8, so a 24sp line
    // height becomes 19.2sp.
    val fontSize = max(base.fontSize.value * Cord.share(level, large), floor.fontSize.value)
    val scale = fontSize / base.fontSize.value
    // An unspecified base line height stays unspecified rather than being scaled.
    val lineHeight = if (base.lineHeight.isSpecified) base.lineHeight * scale else TextUnit.Unspecified
    return base.copy(
        color = if (level == 0) palette.text else palette.secondary,
        fontSize = fontSize.sp,
        lineHeight = lineHeight,
        textAlign = textAlign,
        hyphens = Hyphens.Auto
    )
}

// The style for a level (capped at 2) and a side (-1, 0 or 1).
private fun styleOf(
    styles: List<List<TextStyle>>,
    level: Int,
    side: Int
): TextStyle = styles[min(level, 2)][side + 1]

/** A label's wrapped layout, cached per tile, level and side. */
private fun labelText(
    cache: HashMap<Long, TextLayoutResult>,
    textMeasurer: TextMeasurer,
    labels: List<String>,
    styles: List<List<TextStyle>>,
    i: Int,
    level: Int,
    side: Int,
    width: Float
): TextLayoutResult {
    // Keyed by tile, level and side only; the cache itself is replaced when the layout changes,
    // which is what keeps the width consistent.
    val textKey = Cord.textKey(i, level, side)
    val cached = cache[textKey]
    if (cached != null) return cached
    val laidOut = wrapped(
        textMeasurer,
        labels[i],
        styleOf(styles, level, side),
        width,
        Cord.maxLines(level)
    )
    cache[textKey] = laidOut
    return laidOut
}

/** Lays out [text] within [width], ellipsized after [maxLines] lines. */
private fun wrapped(
    measurer: TextMeasurer,
    text: String,
    style: TextStyle,
    width: Float,
    maxLines: Int
): TextLayoutResult = measurer.measure(
    text = text,
    style = style,
    overflow = TextOverflow.Ellipsis,
    softWrap = true,
    maxLines = maxLines,
    constraints = Constraints(
        maxWidth = max(kotlin.math.ceil(width).toInt(), 1)
    )
)
