/*
 * Shows the installed apps as a looping list that scrolls past one fixed line, where one app rests
 * at a time. PaternosterHome reads app-open counts off the main thread, ranks the rows and picks a
 * note; Lift measures every cabin and decides whether the list is taller than the screen and so
 * loops. For each frame, Lift publishes the laid-out geometry into a shared ref, which the drag
 * handler, settleTo and the letter strip read. All of them move the same LiftState position, and
 * cabins read that position when they are placed rather than when they are composed. Each resume
 * returns the lift to position 0.
 */
package dev.localtype.launcher.ui

import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.runtime.State
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.localtype.launcher.core.Board
import dev.localtype.launcher.core.Gear
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.Paternoster
import dev.localtype.launcher.core.UseOrder
import dev.localtype.launcher.system.AppIcons
import dev.localtype.launcher.system.Apps
import dev.localtype.launcher.system.HabitBook
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.TodayReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.roundToInt

// Last reading of app opens, kept between visits so the home can start from it.
@Volatile
private var paternosterRead: Opens? = null

// The paternoster home: the apps ride a lift past an accented line, one app on the line at a time.
@Composable
fun PaternosterHome(controller: HomeController, host: HomeHost, reduceMotion: Boolean) {
    val context = LocalContext.current
    // Remembered once, so every resume reads through the same two instances.
    val readers = remember { Apps(context) to TodayReader(context) }
    // Starts from the last reading when it was taken under the current habit setting.
    val known = remember { mutableStateOf(paternosterRead?.takeIf { it.kept == HabitBook.of(context).on }) }
    // Read again on every resume; a new reading replaces the shown one only when its habit setting differs.
    LaunchedEffect(controller.resumes) {
        // On each resume this first takes the reading stored by the previous resume, provided the
        // habit setting has not changed since. Fresh counts with an unchanged setting therefore
        // appear one resume late.
        paternosterRead?.takeIf { it.kept == HabitBook.of(context).on }?.let { known.value = it }
        val (apps, reader) = readers
        // If readOpensSafely returns null, the effect ends and the reading already shown stays.
        val later = withContext(Dispatchers.IO) { readOpensSafely(context, apps, reader) } ?: return@LaunchedEffect
        // Stored even when it is not shown, so the next resume or a new composition starts from
        // it.
        paternosterRead = later
        if (known.value?.kept != later.kept) known.value = later
    }
    // Joins the apps of every arranged group into one list, keeping group order.
    val ordered = controller.arranged.flatMap { it.second }
    val read = known.value
    // Opens are asked for per package only when habits are kept and there is something to count.
    val counts = read != null && read.kept && (read.canCount || read.byPackage.isNotEmpty())
    // A null map tells Board.rows that there are no counts to attach.
    val asked = if (counts) read?.byPackage else null
    val rows = Board.rows(ordered, controller::label, controller::lineOf, controller::kind, asked)
    // Without kept habits, the use order still ranks the apps when it knows any of them.
    val held = read != null && !read.kept && controller.useOrder.ranksAny(ordered)
    // UseOrder.EMPTY is passed when the use order does not apply, so ranking then falls back to
    // the rows' own order.
    val ranked = Paternoster.ranked(rows, counts, if (held) controller.useOrder else UseOrder.EMPTY)
    // A null opens value counts as 0. If habits are kept but every app has 0 opens, byUse is false
    // and the A-to-Z note is shown.
    val byUse = held || (counts && ranked.any { (it.opens ?: 0) > 0 })
    // The second SeamNote value is read as usageAccess below, which adds room and an Allow usage
    // access action under the note. It is set when counts lack canCount, in both the opened-first
    // case and the A-to-Z case.
    val note = when {
        read == null -> null
        held -> SeamNote("From here, most time on screen first.", false)
        read.kept -> if (byUse && read.canCount) SeamNote("From here, most opened first.", false)
            else if (byUse) SeamNote("From here, most opened first. Only opens from LocalLauncher are counted.", true)
            else SeamNote("From here, A to Z until there are opens to count.", !read.canCount)
        else -> SeamNote("From here, A to Z. For order of use, turn on Remember my app habits in Settings, Privacy and data.", false)
    }
    HomeFrame(controller, host, HomeSwipes.Home.PATERNOSTER) {
        // Nothing is drawn until the controller has loaded its apps, so an unloaded list is not
        // shown as empty.
        if (!controller.loaded) return@HomeFrame
        if (ranked.isEmpty()) {
            Column(Modifier.align(Alignment.TopStart).padding(horizontal = 24.dp, vertical = 8.dp)) { EveryAppEmpty(controller) }
            return@HomeFrame
        }
        Lift(controller, host, ranked, note, byUse, reduceMotion)
    }
}

/**
 * All sizes in dp. LANDING_PAD and CABIN_PAD set where the line sits, CABIN_INSET pushes cabins in
 * from the lane, STRIP is the letter strip width, and CABIN_MIN is the least cabin height.
 */
private val LANDING_PAD = 6.dp
private val CABIN_PAD = 6.dp
private val CABIN_INSET = 22.dp
private val TICK_LENGTH = 11.dp
private val TICK_WEIGHT = 2.dp
private val STRIP = 48.dp
private val CABIN_MIN = 48.dp

/**
 * Lays out and draws the lift: cabins at their slots, the seam with its hairline and note, the
 * tick on the line, and the letter strip with its enlarged letter.
 */
@Composable
private fun Lift(
    controller: HomeController,
    host: HomeHost,
    rows: List<Board.Row>,
    note: SeamNote?,
    byUse: Boolean,
    reduceMotion: Boolean,
) {
    val palette = LocalPalette.current
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current
    val touch = LocalTouch.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val leftHand = handOnLeft(controller)
    // True when the hand side and the layout direction disagree.
    val gutter = leftHand != rtl
    val splitHome = LocalSplitHome.current
    val measurer = rememberTextMeasurer(cacheSize = 256)
    val scope = rememberCoroutineScope()
    val geometry = remember { LiftGeometryRef() }
    // Read as state, so the drag handler sees a changed reduceMotion without being rebuilt.
    val reduce = rememberUpdatedState(reduceMotion)
    // Holds the lift position s, counted in stops, and the running settle job.
    val lift = remember { LiftState() }
    val count = rows.size
    val names = remember(rows) { rows.map { it.name } }
    val keys = remember(rows) { rows.map { it.tile.key } }
    // The distinct first letters of the names, in the order Paternoster.letters returns them.
    val letters = remember(names) { Paternoster.letters(names) }
    // Key of the app on the line, so a changed set of apps can keep it there.
    val editing = remember { mutableStateOf<String?>(null) }
    // Index of the letter under the finger on the strip, -1 when none.
    val letterHeld = remember { mutableIntStateOf(-1) }
    val active by letterHeld
    // Each resume cancels any movement and puts the app at index 0 back on the line.
    LaunchedEffect(controller.resumes) {
        lift.stop()
        lift.s = 0.0
    }
    // When the set of apps changes, the app that was on the line is brought back to it.
    val lastKeys = remember { arrayOfNulls<Set<String>>(1) }
    // The apps the key on the line was last taken from.
    val keyedIn = remember { arrayOf(keys) }
    LaunchedEffect(keys) {
        keyedIn[0] = keys
        val before = keys.toSet()
        val previous = lastKeys[0]
        lastKeys[0] = before
        // Does nothing on the first set of keys, or when only the order changed, since set
        // comparison ignores order.
        if (previous == null || previous == before) return@LaunchedEffect
        // Example: the app on the line had index 2, and a newly installed app sorts before it;
        // indexOf gives 3, so the lift jumps to 3.0. It does not move if the key is gone or the
        // resting stop already maps to that index.
        val bound = editing.value?.let { keys.indexOf(it) } ?: -1
        if (bound >= 0 && bound != Gear.itemOf(Paternoster.rest(lift.s), count)) {
            lift.stop()
            lift.s = bound.toDouble()
        }
    }

    fun bring(item: Int) = liftBring(lift, count, item)

    // The handler is rebuilt only when these change; it reads the geometry through the ref, so
    // a new layout does not restart the gesture.
    val dragging = remember(geometry, lift, touch, reduce, scope, haptics) {
        LiftDragging(geometry, lift, touch, haptics, scope, reduce)
    }
    // Clipping keeps cabins that are placed partly outside the padded box from drawing over the
    // frame.
    BoxWithConstraints(Modifier.fillMaxSize().padding(top = 8.dp, bottom = 8.dp).clipToBounds().pointerInput(Unit, dragging)) {
        fun px(value: Dp): Float = with(density) { value.toPx() }
        val wide = splitHome
        val gutterEnd = if (wide) SPLIT_GUTTER else 24.dp
        val viewport = constraints.maxWidth.toFloat()
        val body = constraints.maxHeight.toDouble()
        val landing = px(LANDING_PAD).toDouble()
        val corridor = px(CABIN_PAD)
        // Example: at density 3 and font scale 1, 14.4sp is 43.2px, inside the 36 to 72px bounds,
        // so 43px. At font scale 2 it clamps to 72. The value is also the gap between cabins.
        val nameSize = with(density) { 14.4f.sp.toPx() }.coerceIn(px(12.dp), px(24.dp)).roundToInt().toDouble()
        val rowStyle = Type.row.copy(color = palette.text, lineBreak = LineBreak.Heading, hyphens = Hyphens.None)
        val remarkStyle = Type.readout.copy(color = palette.secondary)
        val noteStyle = Type.note.copy(color = palette.secondary, fontStyle = Type.readout.fontStyle)
        val laneStyle = Type.label.copy(color = palette.secondary)
        val markHeight = nameMarkHeight(rowStyle)
        val markWidth = controller.listMarksWidth(markHeight)
        val marksLead = px(markWidth).roundToInt()
        // Per-app looks are only needed when the list shows icons or app colours.
        val looks = if (controller.listIcons || (controller.listColors && controller.colors == HomeSettings.Colors.APPS)) {
            // Keyed by app rather than position, so a reordered list keeps each app's own
            // remembered look.
            rows.map { row -> key(row.tile.key) { rememberLook(controller, row.tile, markHeight) } }
        } else null

        // Width of a cabin, less the gutters and, when asked, the room for the letter strip.
        fun widthFor(withStrip: Boolean): Int =
            (viewport - px(gutterEnd) - px(CABIN_INSET) - if (withStrip) maxOf(px(STRIP), px(gutterEnd)) else px(gutterEnd))
                .roundToInt().coerceAtLeast(1)

        // Laid out with room for the letter strip first; when that does not loop, the layout without the strip is used
        // if it does not loop either.
        val lay = remember(rows, viewport, body, rowStyle, remarkStyle, noteStyle, nameSize, letters.size, note, wide, marksLead) {
            fun layRows(withStrip: Boolean): Laid {
                val cabin = widthFor(withStrip)
                // Text column left after the marks; it is at least 1px so measuring never gets a
                // zero width.
                val column = (cabin - marksLead).coerceAtLeast(1)
                val named = rows.map { text(measurer, it.name, rowStyle, column, 3) }
                val remarks = rows.map { row -> row.remark?.let { text(measurer, it, remarkStyle, column, 2) } }
                // Example at density 3: a name 60px high and a remark 45px high give 36 + 105 =
                // 141, raised to the 144px minimum.
                val heights = DoubleArray(count) { i ->
                    maxOf(px(CABIN_MIN).toDouble(), corridor * 2.0 + named[i].size.height + (remarks[i]?.size?.height ?: 0))
                }
                val marked = note?.let { text(measurer, it.text, noteStyle, cabin, 6) }
                // The extra 48dp leaves room for the usage-access action drawn under the note.
                val noteHeight = (marked?.size?.height ?: 0) + (if (note != null && note.usageAccess) px(48.dp) else 0f)
                // Each pitch is a cabin plus one name-size gap. The last app's pitch also carries
                // the note, another gap and two corridors, so the note travels with the seam.
                val pitch = DoubleArray(count) { i ->
                    heights[i] + nameSize + if (i == count - 1 && note != null) noteHeight + nameSize + 2 * corridor else 0.0
                }
                // Subtracting one nameSize drops the trailing gap, and the extra 1px absorbs
                // rounding; only a taller stack is treated as overflowing.
                val stacked = landing + pitch.sum() - nameSize > body + 1
                return Laid(cabin, heights, pitch, stacked, noteHeight.toDouble())
            }
            // A strip needs at least two letters to be worth its room.
            var result = layRows(letters.size >= 2)
            // Without a loop no strip is drawn, so the wider layout is taken, but only if it also
            // fits; a list that fits never turns into a loop this way.
            if (!result.loops) {
                val full = layRows(false)
                if (!full.loops) result = full
            }
            result
        }
        val loops = lay.loops
        val lettered = loops && letters.size >= 2
        val pitch = lay.pitch

        val letterHeight = remember(rowStyle) {
            val glyph = measurer.measure("A", rowStyle)
            glyph.getLineBottom(0) - glyph.getLineTop(0)
        }
        // Height of the line the apps stop on.
        val lineY = (corridor + landing + letterHeight / 2).toFloat()
        val cellHeight: Float = remember(laneStyle) { measurer.measure("M", laneStyle).size.height.toFloat() }
        val letterGap = (1.2f * cellHeight).toDouble()
        // The strip starts half a letter gap above the line, but never above the top of the box.
        val columnTop = (lineY - letterGap / 2).toFloat().coerceAtLeast(0f)
        val extent = Paternoster.columnExtent(letters.size, letterGap, body - columnTop)
        // Indices of the letters that get drawn within the strip's extent; the rest are shown only
        // as dots.
        val glyph: List<Int> = remember(letters.size, extent, cellHeight) { Paternoster.labeled(letters.size, extent, cellHeight * 1.05) }
        val strip = px(STRIP)
        val stripX = if (leftHand) 0f else viewport - strip

        // Restarts whenever the list switches between looping and fitting.
        LaunchedEffect(loops, block = LiftStop(loops, lift))
        // Published for the drag handling, which reads the geometry laid out for this frame.
        SideEffect {
            // When no strip is shown, its top and bottom are the same, so it has no height for the
            // drag handler.
            geometry.value = LiftGeometry(pitch, loops, stripX, stripX + strip, columnTop, if (lettered) extent.toFloat() + columnTop else columnTop)
        }
        // A list that fits is always placed as if at position 0, so drags and settles cannot move
        // it.
        val now = { if (loops) lift.s else 0.0 }
        fun topOf(slot: Int) = Paternoster.topOf(now(), slot, pitch, landing)
        // Recomputes whenever lift.s changes, because now() reads it inside the derived state.
        val place = remember(lay, body, landing, nameSize, corridor, note) {
            derivedStateOf {
                val s = now()
                val placed = Paternoster.place(s, lay.heights, pitch, body, landing, loops)
                // Between stops the note stays shown even where it does not fit whole.
                val between = loops && abs(s - Paternoster.rest(s)) > 0.001
                // The hairline sits in the middle of the gap under the last app.
                val hairY = placed.seam?.let { it + nameSize / 2 }
                val noteY = placed.seam?.let { it + nameSize + corridor }
                // The hairline is shown only when looping and when it lies within the body. The
                // note is shown while the lift is between stops, or when it fits whole.
                InRoom(
                    placed.cabins.map { it.slot to it.index },
                    placed.seamSlot,
                    loops && hairY != null && hairY >= 0.0 && hairY <= body,
                    note != null && noteY != null && (between || (noteY >= 0.0 && noteY + lay.noteHeight <= body)),
                    Gear.itemOf(Paternoster.rest(s), count),
                )
            }
        }
        val line = place.value.line
        // Only after the keys effect has run for this key list. Otherwise the line index from the
        // new list would overwrite the key that the effect is about to restore.
        SideEffect { if (keyedIn[0] == keys) editing.value = keys.getOrNull(line) }
        // Room for the strip is kept on the cabins' start side only when the strip is shown and
        // the hand side and layout direction disagree.
        val laneEnd = if (gutter && lettered) maxOf(strip, px(gutterEnd)) else px(gutterEnd)
        val horizontal = laneEnd + px(CABIN_INSET)
        Box(
            Modifier.fillMaxSize().semantics(mergeDescendants = false) {
                contentDescription = "Paternoster"
                stateDescription = Paternoster.spoken(names.getOrNull(line), line, count, byUse)
                // Next and previous wrap through Gear.itemOf, and they exist only when the list
                // loops.
                if (loops) {
                    customActions = listOf(
                        CustomAccessibilityAction("Next app") { bring(Gear.itemOf(line + 1, count)); true },
                        CustomAccessibilityAction("Previous app") { bring(Gear.itemOf(line - 1, count)); true },
                    )
                }
            },
        ) {
            // Keyed by slot, so a cabin's composition stays with its slot while apps pass through
            // it.
            for ((slot, item) in place.value.cabins) key(slot) {
                // The top is passed as a lambda and read in the offset, so movement only re-places
                // cabins and does not recompose them.
                Cabin(
                    controller, rows[item], horizontal, { topOf(slot).toFloat() },
                    lay.width, lay.heights[item].toFloat(), nameSize.toFloat(), rowStyle, remarkStyle, markHeight, markWidth,
                    looks?.getOrNull(item),
                )
            }
            // The seam, where the loop closes under the last app: a hairline and, when there is room, the note.
            place.value.seamSlot?.let { seam ->
                val sill = { topOf(seam) + lay.heights[count - 1] }
                if (place.value.hair) {
                    val near = if (lettered) maxOf(strip, px(gutterEnd)) else px(gutterEnd)
                    Box(
                        Modifier.offset { IntOffset(laneEnd.roundToInt(), (sill() + nameSize / 2).toFloat().roundToInt()) }
                            .size(width = with(density) { (viewport - px(gutterEnd) - near).toDp() }, height = 1.dp)
                            .background(palette.hairline),
                    )
                }
                if (note != null) {
                    if (place.value.note) {
                        Column(Modifier.offset { IntOffset(horizontal.roundToInt(), (sill() + nameSize + corridor).roundToInt()) }.width(with(density) { lay.width.toDp() })) {
                            Note(note.text)
                            if (note.usageAccess) QuietAction("Allow usage access", onClick = { host.openUsageAccess() })
                        }
                    }
                }
            }

            // The accented tick marking the line.
            if (loops) {
                Box(
                    Modifier.offset { IntOffset(laneEnd.roundToInt(), (lineY - px(TICK_WEIGHT) / 2).roundToInt()) }
                        .size(TICK_LENGTH, TICK_WEIGHT).background(palette.accent),
                )
            }

            if (lettered) {
                val stripHeight = extent.toFloat()
                val column = Modifier
                    .offset { IntOffset((if (gutter) 0f else viewport - strip).roundToInt(), columnTop.roundToInt()) }
                    .size(STRIP, with(density) { stripHeight.toDp() })
                    .semantics(mergeDescendants = false) {
                        contentDescription = "First letters. Each brings the most used app starting with it to the line."
                        customActions = letters.map { letter ->
                            CustomAccessibilityAction("Jump to $letter") { bring(Paternoster.firstWith(letter, names)); true }
                        }
                    }
                    // The letter under the finger brings its first app to the line; lifting the finger clears it.
                    .pointerInput(letters, names, extent, block = LiftLetterDrag(letterHeld, extent, letters, names, haptics, lift, count))
                LetterStrip(letters, glyph, stripHeight, active, laneStyle, palette.text, measurer, column)

                // The active letter shown large beside the strip.
                if (active in letters.indices) {
                    val side = 48.dp
                    // Centred on the active letter, then clamped so the 48dp box stays inside the
                    // body.
                    val reserving = (columnTop + Paternoster.letterY(active, extent, letters.size).toFloat() - px(side) / 2)
                        .coerceIn(0f, (body - px(side)).toFloat().coerceAtLeast(0f))
                    Box(
                        Modifier
                            .offset {
                                IntOffset(
                                    (if (gutter) strip + px(8.dp) else viewport - strip - px(side) - px(8.dp)).roundToInt(),
                                    reserving.roundToInt(),
                                )
                            }
                            .size(side)
                            .background(palette.background)
                            .border(1.dp, palette.hairline)
                            .clearAndSetSemantics { },
                        Alignment.Center,
                    ) {
                        BasicText(letters[active], Modifier.wrapContentSize(), style = Type.row.copy(color = palette.text))
                    }
                }
            }
        }
    }
}

// Carries the lift to the target stop, ticking at each stop it passes; jumps there when motion is reduced or the way is short.
internal fun settleTo(
    lift: LiftState, scope: CoroutineScope, geometry: LiftGeometryRef, reduce: State<Boolean>, touch: TouchState,
    haptics: HapticFeedback, target: Int,
) {
    // Cancels any settle already running before measuring from the current position.
    lift.stop()
    // Before the first layout is published there are no pitches, and an empty array is passed.
    val pitch = geometry.value?.pitch ?: DoubleArray(0)
    val along = Paternoster.distance(lift.s, target, pitch)
    // Distances under half a stop, like reduced motion, jump straight to the target without ticks.
    if (reduce.value || abs(along) < 0.5) {
        lift.s = target.toDouble()
        return
    }
    val start = lift.s
    lift.moving = scope.launch {
        // The first frame time is the zero point; elapsed time is then (last − began) / 1E9
        // seconds, so 250,000,000ns gives 0.25.
        val began = withFrameNanos { it }
        var at = Paternoster.rest(start)
        while (true) {
            val last = withFrameNanos { it }
            // Reports movement on every frame, to the quiet tracker in the touch state.
            touch.quiet.moved(SystemClock.uptimeMillis())
            val passed = Paternoster.coasted(along, (last - began) / 1E9)
            // Within half a stop of the full distance, the position snaps to the exact target and
            // the loop ends.
            val end = abs(along - passed) < 0.5
            lift.s = if (end) target.toDouble() else Paternoster.advance(start, passed, pitch)
            val now = Paternoster.rest(lift.s)
            // A tick fires each time the nearest resting stop changes, so it fires once per app
            // passed.
            if (now != at) {
                haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
                at = now
            }
            if (end) break
        }
        // Cleared only when the loop ends normally.
        lift.moving = null
    }
}

// Brings the given app to the line by the nearest way round.
internal fun liftBring(lift: LiftState, count: Int, item: Int) {
    // A negative index, such as a -1 used for no item, is ignored.
    if (item < 0) return
    lift.stop()
    // Jumps without animation to the stop that shows the item, chosen by Paternoster.nearest
    // around the loop.
    lift.s = Paternoster.nearest(lift.s, item, count).toDouble()
}

/**
 * Measures text wrapped to the width, ellipsized after the given number of lines.
 */
private fun text(measurer: TextMeasurer, text: String, style: TextStyle, width: Int, lines: Int) =
    measurer.measure(text, style, overflow = TextOverflow.Ellipsis, softWrap = true, maxLines = lines, constraints = Constraints(maxWidth = width))

// One app in its cabin: marks and name, with the remark under them. A tap opens the app; a long press opens its actions.
@Composable
private fun Cabin(
    controller: HomeController,
    row: Board.Row,
    left: Float,
    top: () -> Float,
    view: Int,
    wall: Float,
    gap: Float,
    rowStyle: TextStyle,
    remarkStyle: TextStyle,
    markHeight: Dp,
    markWidth: Dp,
    look: AppIcons.Look?,
) {
    val density = LocalDensity.current
    // The box reaches half a gap above and below the cabin, so the gaps between cabins also take
    // taps. Example: a wall of 144px and a gap of 43px give a 187px box.
    val cabin = Modifier.offset { IntOffset(left.roundToInt(), (top() - gap / 2).roundToInt()) }
        .size(width = with(density) { view.toDp() }, height = with(density) { (wall + gap).toDp() })
        .semantics(mergeDescendants = false) { customActions = tileActions(controller, row.tile, false) }
        .tappable({ controller.open(row.tile) }, "open", { controller.sheet = Sheet.ForTile(row.tile) }, "more actions")
    // Padding by half the gap undoes the enlarged box, so the content starts at the cabin's own
    // top plus CABIN_PAD.
    Column(cabin.padding(vertical = CABIN_PAD + with(density) { (gap / 2).toDp() })) {
        Row(verticalAlignment = Alignment.Top) {
            ListMarks(controller, row.tile, row.line, markHeight, look, true)
            BasicText(row.name, style = rowStyle, overflow = TextOverflow.Ellipsis, maxLines = 3)
        }
        // The remark is indented by the marks' width, so it lines up under the name.
        row.remark?.let { BasicText(it, Modifier.padding(start = markWidth), style = remarkStyle, overflow = TextOverflow.Ellipsis, maxLines = 2) }
    }
}

// The strip of first letters: the labeled ones drawn, a dot where letters are left out between two of them, and the
// active letter in the ink colour.
@Composable
private fun LetterStrip(
    letters: List<String>, drawn: List<Int>, extent: Float, item: Int,
    strand: TextStyle, interior: Color, measurer: TextMeasurer, modifier: Modifier,
) {
    // Two measured sets, one in the strip colour and one in the ink colour, are remembered so
    // drawing measures nothing.
    val faces = remember(letters, strand) {
        letters.map { measurer.measure(it, strand, softWrap = false, maxLines = 1) }
    }
    val inked = remember(letters, strand, interior) {
        letters.map { measurer.measure(it, strand.copy(color = interior), softWrap = false, maxLines = 1) }
    }
    Canvas(modifier) {
        val count = letters.size
        val middle = size.width / 2
        // Example: drawn indices 0, 2 and 5 give dots between 0 and 2 and between 2 and 5;
        // adjacent indices get no dot.
        drawn.forEachIndexed { at, id ->
            val present = if (id == item) inked[id] else faces[id]
            val y = Paternoster.letterY(id, extent.toDouble(), count).toFloat()
            drawText(present, topLeft = Offset(middle - present.size.width / 2f, y - present.size.height / 2f))
            val next = drawn.getOrNull(at + 1)
            if (next != null && next - id > 1) {
                val between = (y + Paternoster.letterY(next, extent.toDouble(), count).toFloat()) / 2
                drawCircle(strand.color, 1.5.dp.toPx(), Offset(middle, between))
            }
        }
        // An active letter that was left out is still drawn in ink at its own position.
        if (item >= 0 && item < letters.size && !drawn.contains(item)) {
            val present = inked[item]
            val y = Paternoster.letterY(item, extent.toDouble(), count).toFloat()
            drawText(present, topLeft = Offset(middle - present.size.width / 2f, y - present.size.height / 2f))
        }
    }
}
