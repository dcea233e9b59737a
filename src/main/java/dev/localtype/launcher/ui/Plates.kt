package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.Plates
import dev.localtype.launcher.core.Tile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

/**
 * Easing for the plate turn. The first control point sits at full progress, so the turn moves fast
 * at first and settles slowly.
 */
internal val PLATES_EASE = CubicBezierEasing(0.25f, 1f, 0.5f, 1f)

// A separate fast-in, settling curve used for drawing, distinct from PLATES_EASE; it also eases
// the fly-off of a drawn plate.
internal val DRAW_EASE = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)

// Spacing around the header and the rows, and the minimum touch target size.
private val HEAD_X = 12.dp
private val HEAD_Y = 6.dp
private val ROW_X = 12.dp
private val ROW_Y = 6.dp
private val TARGET = 48.dp

// Insets at the top and bottom of the list, and the widest the table may grow.
private val LIST_TOP = 2.dp
private val LIST_BOTTOM = 6.dp
private val WIDEST_PILE = 560.dp

@Composable
fun PlatesHome(controller: HomeController, host: HomeHost, reduceMotion: Boolean) {
    // Saved across recreation and handed on to PlatesTable; starts out null.
    val savedOrder = rememberSaveable { mutableStateOf<ArrayList<String>?>(null) }
    HomeFrame(controller, host, HomeSwipes.Home.PLATES, fullBleed = true) {
        // The list is read once, so the emptiness test and the table below see the same list.
        val list = controller.lines
        when {
            // Nothing is drawn until loading finishes; this check must stay ahead of the emptiness
            // test, or the empty message would show briefly before the lines arrive.
            !controller.loaded -> {}
            // The empty-state message sits at the bottom-left corner rather than the top.
            list.isEmpty() -> Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(horizontal = 24.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) { EveryAppEmpty(controller) }
            else -> PlatesTable(controller, list, reduceMotion, savedOrder)
        }
    }
}

internal typealias Plate = Pair<String, List<Tile>>

/**
 * Lays out the plates for the named tile groups in [orderedGroups], keeping their order in a
 * [PlatesState] seeded from and written back to [savedOrder].
 */
@Composable
private fun PlatesTable(
    controller: HomeController,
    orderedGroups: List<Plate>,
    reduceMotion: Boolean,
    savedOrder: MutableState<ArrayList<String>?>,
) {
    val p = LocalPalette.current
    val density = LocalDensity.current
    val touch = LocalTouch.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Read through this state so long-lived lambdas see the current reduceMotion without
    // restarting.
    val reduceMotionNow = rememberUpdatedState(reduceMotion)
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val textMeasurer = rememberTextMeasurer(cacheSize = 256)

    val allTitles = orderedGroups.map { it.first }
    // If two groups share a title, the later group wins here and in turns.
    val sources = orderedGroups.toMap()
    val turns = allTitles.withIndex().associate { (i, t) -> t to Plates.turn(i) }
    // Seeded once from [savedOrder]; the order is written back after composition.
    val model = remember { PlatesState(Plates.restored(savedOrder.value, allTitles)) }
    // Recomputed every composition, so groups added or removed after seeding are reconciled
    // without reseeding the model.
    val kept = Plates.keep(model.order, allTitles)
    // Write-back to the model and the caller's saved slot, after composition succeeds.
    SideEffect {
        if (kept != model.order) model.order = kept
        // Writes happen only when a value differs, avoiding extra state changes; the caller gets
        // its own copy of the order.
        if (savedOrder.value != model.order) savedOrder.value = ArrayList(model.order)
    }

    // Each resume clears any drag or flight in progress.
    LaunchedEffect(controller.resumes) {
        model.dragging = false; model.dx = 0f; model.flying = null; model.tucking = null
        model.laid = null
    }

    // first() throws on an empty list, so kept must hold at least one title.
    val front = kept.first()
    // Horizontal scroll of the plates, saved across process death and keyed by the first plate in order.
    val rowScroll = rememberSaveable(front, saver = ScrollState.Saver) {
        ScrollState(0)
    }

    BoxWithConstraints(Modifier.fillMaxSize().clipToBounds()) {
        PlatesTableContent(
            density, textMeasurer, controller, allTitles, model, haptics, reduceMotionNow, scope,
            p, front, touch, kept, orderedGroups, rtl, turns, rowScroll, sources, this
        )
    }
}

/**
 * The table in its room: wide and tall enough, the groups spread in a mosaic; else they pile, the
 * front plate over the heads of the ones behind it (the groups past the seventh as tabs above), and
 * where the pile would not fit, the front plate stands alone under a row of tabs, one a group. A
 * sideways drag on the pile draws the front plate off to the back; a tap on a head or tab brings
 * its group forward; a tap on an app in the front plate opens it.
 */
@Composable
private fun PlatesTableContent(
    density: Density,
    textMeasurer: TextMeasurer,
    controller: HomeController,
    allTitles: List<String>,
    model: PlatesState,
    haptics: HapticFeedback,
    reduced: State<Boolean>,
    scope: CoroutineScope,
    p: Palette,
    front: String,
    touch: TouchState,
    kept: List<String>,
    orderedGroups: List<Plate>,
    rtl: Boolean,
    turns: Map<String, Float>,
    rowScroll: ScrollState,
    sources: Map<String, List<Tile>>,
    room: BoxWithConstraintsScope,
) {
    val headStyle = Type.title
    val rowStyle = Type.row
    // Sizes are in dp, the unit of the poses and the drag.
    val rem = with(density) { Type.body.fontSize.toDp().value }
    val fan = Plates.fanX(rem)
    val width = min(Plates.plateWidth(room.maxWidth.value, fan), WIDEST_PILE.value)
    // The tallest head, at the plate's text width, sets how much of each rear plate shows.
    val textWidth = with(density) { (width.dp - HEAD_X * 2).roundToPx() }.coerceAtLeast(0)
    val head = allTitles.maxOfOrNull { title ->
        val measured = textMeasurer.measure(title, headStyle, maxLines = 2, constraints = Constraints(maxWidth = textWidth))
        with(density) { measured.size.height.toDp() } + HEAD_Y * 2
    }?.coerceAtLeast(TARGET) ?: TARGET
    val step = Plates.step(head.value)
    val mode = Plates.mode(room.maxWidth.value, room.maxHeight.value, rem, orderedGroups.size, head.value, TARGET.value)
    val onEdit: (String) -> Unit = { controller.editGroup(it) }
    val drawNow = rememberUpdatedState(plateDrawer(model, haptics, scope, reduced, density))
    val springNow = rememberUpdatedState(PlatesSpringNow(model, scope, reduced))
    // The width a turn from a head's action draws across.
    val turnWidth = remember { mutableFloatStateOf(width) }
    SideEffect { setFloat(width, turnWidth) }

    Box(Modifier.fillMaxSize().onPlaced { model.table = it }) {
        if (mode == Plates.Mode.SPREAD) {
            val cells = Plates.spread(kept, front)
            SpreadGrid(kept.map { cells.getValue(it) }, HEAD_X, HEAD_Y, room.maxHeight, Modifier.fillMaxWidth()) {
                rowsContent(
                    kept, front, turns, rtl, Modifier.background(p.background), model, onEdit, reduced, headStyle,
                    p, rowScroll, sources, drawNow, controller, scope, turnWidth, density, rowStyle, glyphSize
                )
            }
        } else {
            val compact = mode == Plates.Mode.COMPACT
            // Only the front plate stands in the compact table; the pile keeps seven.
            val shown = if (compact) listOf(front) else Plates.piled(kept)
            val depths = Plates.depths(kept)
            val sign = if (rtl) -1f else 1f
            for (name in shown) model.motions.getOrPut(name) { PlateMotion(platePose(depths, fan, step, turns, sign, name)) }
            LaunchedEffect(kept, compact, fan, step, sign) {
                layOutPlates(model, kept, shown, depths, fan, step, turns, sign, reduced)
                awaitPlatesSettled(model, touch, reduced)
            }
            Column(Modifier.fillMaxSize()) {
                // The compact table's tabs name every group, the front first; the pile's, those folded
                // behind it.
                edgeRow(
                    density, p, Modifier, controller, headStyle, model, onEdit, scope, reduced,
                    if (compact) kept else Plates.folded(kept), if (compact) front else null,
                )
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .pointerInput(width) {
                            val slop = viewConfiguration.touchSlop / density.density
                            awaitEachGesture { platesDrag(model, density, slop, touch, width, scope, drawNow, springNow) }
                        },
                ) {
                    // Drawn from the back, so the front plate lies on top.
                    for (name in shown.asReversed()) key(name) {
                        val isFront = name == front
                        val motion = model.motions[name]
                        Column(
                            Modifier
                                .padding(top = Plates.top(shown.size, step, HEAD_Y.value).dp)
                                .width(width.dp)
                                .fillMaxHeight()
                                .graphicsLayer {
                                    // The front plate follows the drag while it lasts; else each plate
                                    // stands at its motion's pose.
                                    val pose = if (isFront && model.dragging) Plates.dragPose(model.dx)
                                        else motion?.pose ?: Plates.Pose.FLAT
                                    translationX = pose.x.dp.toPx()
                                    translationY = pose.y.dp.toPx()
                                    rotationZ = pose.turn
                                    transformOrigin = TransformOrigin(if (rtl) 1f - Plates.PIVOT_X else Plates.PIVOT_X, 0f)
                                }
                                .background(p.background)
                                .then(if (isFront) Modifier else Modifier.tappable({ bring(model, name) }, "bring forward", { onEdit(name) }, "edit group")),
                        ) {
                            PlatesTableHead(
                                sources, kept, drawNow, model, controller, scope, onEdit, turnWidth, density, name,
                                headStyle, if (isFront) p.text else p.secondary, null, isFront, rowScroll,
                            )
                            Hairline()
                            if (isFront) FrontList(
                                sources, p, controller, rowStyle, glyphSize, name, rowScroll,
                                Modifier.weight(1f, fill = false).fillMaxWidth(),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PlatesTableHead(
    groups: Map<String, List<Tile>>,
    order: List<String>,
    turn: State<(Int, Float) -> Unit>,
    state: PlatesState,
    controller: HomeController,
    scope: CoroutineScope,
    onEdit: (String) -> Unit,
    turnWidth: MutableFloatState,
    density: Density,
    group: String,
    style: TextStyle,
    ink: Color,
    height: Dp?,
    inFront: Boolean,
    scroll: ScrollState,
) {
    // An unknown group is treated as empty, so it is announced with a count of 0.
    val tiles = groups[group] ?: emptyList()
    // Turning between groups is offered to screen readers as custom actions.
    val actions = if (order.size > 1) listOf(
        CustomAccessibilityAction("Next group") { turn.value(1, turnWidth.floatValue); true },
        CustomAccessibilityAction("Previous group") {
            // Rotates the order directly and bumps restacks; returning true reports the action as
            // handled.
            state.order = Plates.previous(state.order); state.restacks += 1; true
        },
    ) else emptyList()
    val target = Modifier
        .fillMaxWidth()
        // The exact height when one is given, otherwise at least a touch target tall.
        .then(height?.let { Modifier.height(it) } ?: Modifier.heightIn(min = TARGET))
    val head = target.tabMark(density, lineHue(controller, group)
        ?.let { readable(it, false) }, style, 4.dp)
        .then(if (inFront) Modifier
            .semantics(mergeDescendants = false) {
                // Only the front head is announced as a heading and reacts to taps; other heads
                // get none of this.
                heading()
                contentDescription = Plates.spoken(group, tiles.size, true)
                // Empty when there is a single group, so no turning actions are offered.
                customActions = actions
            }
            .tappable(
                { scope.launch { scroll.animateScrollTo(0) } },
                "back to the top", { onEdit(group) }, "edit group"
            )
        else Modifier)
    // The head modifier comes before the padding, so the mark and the tap area also cover the
    // padded space.
    Box(
        modifier = Modifier
            .then(head)
            .padding(HEAD_X, HEAD_Y),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Long names wrap onto at most two lines without hyphenation.
        BasicText(
            text = group,
            style = style.copy(color = ink, lineBreak = LineBreak.Heading,
                hyphens = Hyphens.None),
            maxLines = 2,
        )
    }
}

// A single app row. When live, a tap opens the app and a long press opens the tile's sheet.
@Composable
private fun AppRow(
    controller: HomeController,
    style: TextStyle,
    markSize: Dp,
    tile: Tile,
    live: Boolean,
    ink: Color,
    group: String? = null,
) {
    val labelText = controller.label(tile)
    // Rows that aren't live get no tap handlers or custom actions.
    val liveModifier = if (live) {
        Modifier
            .semantics { customActions = tileActions(controller, tile, false) }
            .tappable({ controller.open(tile) }, "open", { controller.sheet = Sheet.ForTile(tile) }, "more actions")
    } else {
        Modifier
    }
    val rowModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = TARGET)
        .then(liveModifier)
    // Padding comes after the tap handlers, so the padded edges are tappable too.
    Box(
        modifier = rowModifier.padding(horizontal = ROW_X, vertical = ROW_Y),
        contentAlignment = Alignment.CenterStart,
    ) {
        if (group == null) {
            Lines(labelText, style.copy(color = ink), Modifier.fillMaxWidth())
        } else {
            // Top alignment keeps the marks level with the label's first line when it wraps.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                NameMarks(controller, tile, group, markSize)
                Lines(labelText, style.copy(color = ink), Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
private fun FrontList(
    groups: Map<String, List<Tile>>,
    palette: Palette,
    controller: HomeController,
    style: TextStyle,
    markSize: Dp,
    group: String,
    scroll: ScrollState,
    modifier: Modifier = Modifier,
) {
    // An unknown group gives an empty list, which shows the note below.
    val apps = groups[group].orEmpty()
    Column(
        modifier = modifier
            .verticalScroll(scroll, enabled = scroll.maxValue > 0)
            .padding(top = LIST_TOP, bottom = LIST_BOTTOM),
    ) {
        if (apps.isEmpty()) {
            Note(
                "No apps in this group.",
                Modifier.padding(horizontal = ROW_X, vertical = 12.dp),
            )
        }
        for (tile in apps) {
            // Keying by tile.key ties each row's state to its tile rather than its position, so
            // reordering or removing apps doesn't move state between rows.
            key(tile.key) { AppRow(controller, style, markSize, tile, true, palette.text, group) }
        }
    }
}

private fun glides(
    modifier: Modifier,
    state: PlatesState,
    scope: CoroutineScope,
    reduceMotion: State<Boolean>,
    group: String
): Modifier {
    val animatable = state.glide(group)
    // Translation is applied in the graphics layer, not in layout, so onPlaced keeps reporting the
    // plate's true slot.
    return modifier.onPlaced({ coords: LayoutCoordinates ->
        glideOnPlaced(state, group, scope, reduceMotion, animatable, coords)
    }).graphicsLayer({ translationX = animatable.value.x; translationY = animatable.value.y })
}

// Records where the plate landed and, after a restack, glides it over from its previous spot.
private fun glideOnPlaced(
    state: PlatesState,
    group: String,
    scope: CoroutineScope,
    reduceMotion: State<Boolean>,
    animatable: Animatable<Offset, AnimationVector2D>,
    coords: LayoutCoordinates
) {
    // Positions are measured against the table, so nothing is recorded until it is attached.
    val table = state.table?.takeIf { it.isAttached } ?: return
    val position = table.localPositionOf(coords, Offset.Zero)
    val previous = state.placed[group]
    // The new position is stored before the early returns, so the next glide always starts from
    // the latest landing spot.
    state.placed[group] = position
    val seen = state.seen[group]
    // A plate glides only when the restack count differs from the one seen at its last placement,
    // so an ordinary relayout never animates.
    val changed = seen == null || seen != state.restacks
    state.seen[group] = state.restacks
    // A first placement has no previous spot and only records one; moves under half a pixel are
    // skipped as well.
    // Nor does it glide with reduced motion.
    if (previous == null || !changed || reduceMotion.value || (previous - position).getDistance() < 0.5f
    ) return
    val drawn = state.tucking == group
    scope.launch {
        platesGlide(
            animatable,
            previous,
            position,
            drawn,
            state,
            group
        )
    }
}

@Composable
private fun edge(
    modifier: Modifier,
    controller: HomeController,
    style: TextStyle,
    state: PlatesState,
    onEdit: (String) -> Unit,
    scope: CoroutineScope,
    reduceMotion: State<Boolean>,
    density: Density,
    group: String,
    ink: Color
) {
    var tabModifier = glides(Modifier, state, scope, reduceMotion, group)
    tabModifier = tabModifier.then(modifier)
    val hue = lineHue(controller, group)
    val color: Color? = if (hue == null) null else readable(hue, false)
    tabModifier = tabModifier.tabMark(density, color, style, 2.5.dp)
    tabModifier = tabModifier.heightIn(min = TARGET).widthIn(min = TARGET).tappable(
        {
            bring(state, group)
        },
        "bring forward",
        {
            onEdit(group)
        },
        "edit group"
    )
    BasicText(
        group,
        tabModifier.wrapContentHeight(Alignment.CenterVertically)
            .padding(horizontal = 9.dp, vertical = 2.dp),
        style.copy(
            color = ink,
            lineBreak = LineBreak.Heading,
            hyphens = Hyphens.None
        )
    )
}

@Composable
private fun edgeRow(
    density: Density,
    palette: Palette,
    modifier: Modifier,
    controller: HomeController,
    style: TextStyle,
    state: PlatesState,
    onEdit: (String) -> Unit,
    scope: CoroutineScope,
    reduceMotion: State<Boolean>,
    groups: List<String>,
    selected: String?,
    flowModifier: Modifier = Modifier
) {
    if (groups.isEmpty()) return
    // The 1dp gap is rounded to whole pixels; at density 2.75 it becomes 3px.
    EdgeFlow(flowModifier.fillMaxWidth(), with(density) { 1.dp.roundToPx() }) {
        for (group in groups) {
            // Keying by name keeps each plate's glide state with that plate when the list is
            // reordered.
            key(group) {
                // The selected group is drawn in the text colour, the rest in secondary.
                val ink = if (group == selected) palette.text else palette.secondary
                edge(modifier, controller, style, state, onEdit, scope, reduceMotion, density, group, ink)
            }
        }
    }
}

private fun setFloat(value: Float, state: MutableFloatState) {
    state.floatValue = value
}

private fun readFloat(state: MutableFloatState): Float = state.floatValue

internal fun platePose(
    depths: Map<String, Int>,
    fan: Float,
    step: Float,
    turns: Map<String, Float>,
    sign: Float,
    name: String
): Plates.Pose {
    // A missing depth falls back to 6 and a missing turn to 0.
    val depth = depths[name] ?: Plates.MOST_DEPTH
    val pose = Plates.pilePose(depth, fan, step, turns[name] ?: 0.0f)
    // Only x is scaled; with sign = 0.5, an x of 40 becomes 20.
    return pose.copy(pose.x * sign)
}

private fun bringGroup(group: String, state: PlatesState) {
    bring(state, group)
}

// One plate per group: the front group shows its full list, the others a short preview.
@Composable
private fun rowsContent(
    order: List<String>,
    front: String?,
    turns: Map<String, Float>,
    rtl: Boolean,
    modifier: Modifier,
    state: PlatesState,
    onDetail: (String) -> Unit,
    reduceMotion: State<Boolean>,
    headStyle: TextStyle,
    palette: Palette,
    listState: ScrollState,
    groups: Map<String, List<Tile>>,
    drawNow: State<(Int, Float) -> Unit>,
    controller: HomeController,
    scope: CoroutineScope,
    turnWidth: MutableFloatState,
    density: Density,
    rowStyle: TextStyle,
    rowSize: Dp
) {
    for (group in order) {
        // Keying by group keeps each plate's animated turn with its group when the order changes,
        // not with its slot.
        key(group) {
            val isFront = group == front

            // Reduced motion snaps to the new turn instead of animating.
            val turn by animateFloatAsState(
                Plates.spreadTurn(if (isFront) 0 else 1, turns[group] ?: 0f),
                if (reduceMotion.value) snap() else tween(340, easing = PLATES_EASE),
                label = "turn"
            )
            // Only what comes after this layer is drawn rotated. The pivot sits on the top edge at
            // 88% of the width right to left and 12% otherwise. On a 400px plate right to left it
            // turns about x=352.
            val plateModifier = glides(Modifier, state, scope, reduceMotion, group)
                .graphicsLayer {
                    rotationZ = turn
                    transformOrigin =
                        TransformOrigin(
                            if (rtl) 1f - Plates.PIVOT_X else Plates.PIVOT_X,
                            0f
                        )
                }
                .then(modifier)
                .then(
                    if (isFront) {
                        // The front plate takes no tap of its own, so taps reach its head and
                        // list.
                        Modifier
                    } else {
                        Modifier
                            .tappable({ bring(state, group) }, "bring forward", { onDetail(group) }, "edit group")
                    }
                )
            Column(
                modifier = plateModifier
            ) {
                val accent =
                    if (isFront) {
                        palette.text
                    } else {
                        palette.secondary
                    }
                PlatesTableHead(groups, order, drawNow, state, controller, scope, onDetail, turnWidth, density, group, headStyle, accent, null, isFront, listState)
                Hairline()
                if (isFront) {
                    FrontList(
                        groups,
                        palette,
                        controller,
                        rowStyle,
                        rowSize,
                        group,
                        listState,
                        Modifier
                            .weight(1f, fill = false)
                            .fillMaxWidth()
                    )
                } else {
                    Column(
                        Modifier.padding(top = LIST_TOP, bottom = LIST_BOTTOM)
                    ) {
                        // A group missing from groups is treated as empty and shows the note.
                        val apps = groups[group] ?: emptyList()
                        if (apps.isEmpty()) {
                            Note("No apps in this group.", Modifier.padding(horizontal = ROW_X, vertical = 12.dp))
                        }
                        // Groups behind the front one preview at most two apps.
                        for (tile in apps.take(2)) {
                            key(tile.key) {
                                AppRow(controller, rowStyle, rowSize, tile, false, palette.text)
                            }
                        }
                    }
                }
            }
        }
    }
}

// Lays its content out in wrapping rows; neighbouring items and rows overlap by [overlap] pixels.
@Composable
private fun EdgeFlow(modifier: Modifier, overlap: Int, content: @Composable () -> Unit) {
    val policy = remember(overlap) {
        MeasurePolicy { measurables, constraints ->
            val maxW = constraints.maxWidth
            // Only maxWidth is bounded, so children choose their own height and may be narrower
            // than the minimum width passed in.
            val placeables = measurables.map { it.measure(Constraints(maxWidth = maxW)) }
            val positions = ArrayList<Pair<Int, Int>>(placeables.size)
            var x = 0
            var y = 0
            var rowH = 0
            for (p in placeables) {
                // The x > 0 check means the first item of a row never wraps, so an item wider than
                // maxW sits alone on its own row instead of leaving an empty row above it.
                if (x > 0 && x + p.width > maxW) {
                    // Rows overlap too: with a tallest item of 100 and an overlap of 26, the next
                    // row starts 74 lower.
                    y += rowH - overlap
                    x = 0
                    rowH = 0
                }
                positions.add(x to y)
                // Items overlap horizontally: widths of 120 and 120 with an overlap of 20 put the
                // second item at x = 100.
                x += p.width - overlap
                rowH = maxOf(rowH, p.height)
            }
            // The bottom is not reduced by the overlap, so the last row is measured at full
            // height.
            val h = if (placeables.isEmpty()) 0 else y + rowH
            layout(maxW, h) {
                placeables.forEachIndexed { i, p ->
                    p.place(positions[i].first, positions[i].second)
                }
            }
        }
    }
    Layout(content = content, modifier = modifier, measurePolicy = policy)
}

@Composable
private fun SpreadGrid(
    cells: List<Plates.Cell>,
    gapX: Dp,
    gapY: Dp,
    most: Dp,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    val policy = remember(cells, gapX, gapY, most) {
        MeasurePolicy { measurables, c ->
            fun W(unit: Int, span: Int) = unit * span + gapX.roundToPx() * (span - 1)
            // Three columns share the width left after two gaps: 1000px wide with 20px gaps gives
            // unit 320.
            val unit = ((c.maxWidth - gapX.roundToPx() * 2) / 3).coerceAtLeast(1)
            // Children pair with cells by index, so content must emit one child per cell in order.
            // Single-row cells are measured once here at exact width; a child can't be measured
            // twice in a pass.
            val singles = measurables.mapIndexed { i, m ->
                if (cells[i].rows != 1) null else
                    m.measure(Constraints(W(unit, cells[i].columns), W(unit, cells[i].columns)))
            }
            val rows = cells.maxOfOrNull { it.row + it.rows } ?: 0
            val heights = IntArray(rows)
            cells.forEachIndexed { i, cell -> singles[i]?.let { heights[cell.row] = max(heights[cell.row], it.height) } }
            // Spans run after single-row heights are known, so they only grow rows.
            cells.forEachIndexed { i, cell ->
                if (cell.rows <= 1) return@forEachIndexed
                val current = (cell.row until cell.row + cell.rows).sumOf { heights[it] } +
                    (cell.rows - 1) * gapY.roundToPx()
                // Cap a span's natural height at `most`; the shortfall goes to its last row.
                val desired = min(measurables[i].maxIntrinsicHeight(W(unit, cell.columns)), most.roundToPx()) - current
                if (desired > 0) heights[cell.row + cell.rows - 1] += desired
            }
            val tops = IntArray(rows).also { for (i in 1 until it.size) it[i] = it[i - 1] + heights[i - 1] + gapY.roundToPx() }
            val placed = measurables.mapIndexed { i, m ->
                val cell = cells[i]
                if (cell.rows <= 1) singles[i]!!
                else {
                    val h = (cell.row until cell.row + cell.rows).sumOf { heights[it] } +
                        (cell.rows - 1) * gapY.roundToPx()
                    m.measure(Constraints.fixed(W(unit, cell.columns), h))
                }
            }
            layout(c.maxWidth, if (rows == 0) 0 else heights[rows - 1] + tops[rows - 1]) {
                placed.forEachIndexed { i, p -> p.placeRelative(cells[i].column * (unit + gapX.roundToPx()), tops[cells[i].row]) }
            }
        }
    }
    Layout(content, modifier, policy)
}

// Scrolls `scrollState` back to the top.
internal suspend fun backToTop(scrollState: ScrollState) {
    scrollState.animateScrollBy(-scrollState.value.toFloat())
}
