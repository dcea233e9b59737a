/*
 * Draws the home page as a mandala with one petal per group, or falls back to an empty prompt or a
 * plain list. MandazaHome chooses what to show. MandalaField first builds the art from a stored
 * seed (seedOf), then the drawable form (Drawn, built by cutInto), and then paints it on a Canvas
 * driven by three Animatables: reveal, grow and fade. While no group is open, labels are placed
 * around the petals with MandazaLabels, and invisible targets carry the taps and semantics.
 * Opening a group keeps its name in `open` and shows GroupRows in place of the labels.
 */
package dev.localtype.launcher.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity

import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.Hues
import dev.localtype.launcher.core.Mandaza
import dev.localtype.launcher.core.MandazaLabels
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.mandala.GeneratedMandaza
import dev.localtype.launcher.core.mandala.MandazaCubic
import dev.localtype.launcher.core.mandala.MandazaPalette
import dev.localtype.launcher.core.mandala.visibleCubics
import dev.localtype.launcher.system.HomePersistence
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.SafePreferences

import java.security.SecureRandom

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Alpha of the backdrop behind each row of an opened group. */
private const val VEIL = 0.94f

/** Number of colour bands each petal's palette is split into. */
private const val BANDS = 16

/** Alpha of the petals other than the opened one. */
private const val DIM = 0.20f

/** Longest a single petal takes to grow when its group is opened. */
private const val GROW_CAP_MS = 1400.0

/** Longest the whole mandala takes to draw itself. */
private const val REVEAL_CAP_MS = 3000.0

/** Duration of the dimming and undimming of the other petals. */
internal const val FADE_MS = 300

/** Preference key of the seed the mandala is generated from. */
private const val SEED_KEY = "mandaza_seed"

/** Minimum height of a row in an opened group. */
private val ROW = 56.dp

/** Radius of the hub at the centre of the petals. */
private val HUB = 22.dp

/**
 * Home page that draws every group as a petal of a mandala; tapping a petal
 * or its label opens that group's apps as rows.
 */
@Composable
fun MandazaHome(controller: HomeController, host: HomeHost, reduceMotion: Boolean) {
    // Each pair is a group name and its tiles, and the list's order is the petal order: group i is
    // painted by petal i and uses palette i.
    val lines = controller.lines
    HomeFrame(controller, host, HomeSwipes.Home.MANDAZA, fullBleed = true) {
        // Checking `loaded` first keeps the empty prompt from flashing while the list is still
        // empty because it has not been read yet.
        when {
            // Nothing is shown until the groups have been read.
            !controller.loaded -> Unit
            lines.isEmpty() -> Column(
                Modifier.align(Alignment.BottomStart).padding(horizontal = 24.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) { EveryAppEmpty(controller) }
            else -> MandalaField(controller, lines, reduceMotion)
        }
    }
}

/**
 * The mandala itself: the drawing, the group labels placed around it, and the
 * rows of the opened group.
 */
@Composable
private fun MandalaField(
    controller: HomeController,
    lines: List<Pair<String, List<Tile>>>,
    reduceMotion: Boolean,
) {
    // The constraints here are in pixels and become the art's size, so a change of field size
    // starts the art again.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val colors = LocalPalette.current
        val hostDensity = LocalDensity.current
        val context = LocalContext.current
        val touch = LocalTouch.current
        val scope = rememberCoroutineScope()
        // The seed is read or created once each time this enters composition, so the same seed
        // gives the same art from launch to launch.
        val seed = remember { seedOf(context) }

        // w and h are in pixels; dp is pixels per dp and is used below to convert between the two.
        val w = constraints.maxWidth.toDouble()
        val h = constraints.maxHeight.toDouble()
        val dp = hostDensity.density.toDouble()
        val hub = with(hostDensity) { HUB.toPx() }.toDouble()
        val count = lines.size

        // Compose's produceState keeps its previous value when its keys change, so the old art
        // stays on screen until makeMandala assigns the new one.
        val madeState = produceState<Made?>(null, seed, w, h) { makeMandala(w, h, seed) }
        // drawMandala is given the State object, not its value; it is keyed on that value, the
        // group count and the hub radius.
        val drawnState = produceState<Drawn?>(null, madeState.value, count, hub) { drawMandala(madeState, count, hub) }
        // Until the first art exists, nothing is drawn.
        val made = madeState.value ?: return@BoxWithConstraints

        // These are pixel bounds covering the whole field; they are used by fits and by
        // Mandaza.anchor.
        val bounds = MandazaLabels.Bounds(0.0, 0.0, w, h)
        // When the petals cannot hold every group, the groups are listed instead.
        if (made.art == null ||
            !Mandaza.fits(Mandaza.petals(w, h, count, hub), bounds, with(hostDensity) { 48.dp.toPx() }.toDouble())
        ) {
            // Mandaza.fits gets the petals, the whole field as bounds, and 48dp in pixels.
            LinesList(
                controller,
                lines,
                "More groups than the mandala can show here, so here is every group as a list.",
            )
            // Returning here skips every remember below, so when the mandala shows again its
            // animations and open group start fresh.
            return@BoxWithConstraints
        }

        // The size check above runs before this one, so the list fallback does not wait for the
        // drawable form.
        val drawn = drawnState.value ?: return@BoxWithConstraints

        val petals = drawn.petals
        // How far the whole mandala has drawn itself.
        val reveal = remember { Animatable(if (reduceMotion) 1f else 0f) }
        // How far the opened petal has grown.
        val grow = remember { Animatable(1f) }
        // Alpha of the petals that are not open.
        val fade = remember { Animatable(1f) }
        // The group is kept by name rather than by index, so the same group stays open if the
        // lines are reordered.
        val open = remember { mutableStateOf<String?>(null) }
        // point is -1 when nothing is open or when the open name is no longer among the lines.
        val point = lines.indexOfFirst { it.first == open.value }

        // This delegates to closeMandalaField with the shared open, grow and fade state; `now` is
        // passed through.
        fun close(now: Boolean = false) = closeMandalaField(scope, open, grow, reduceMotion, fade, now)

        // An out-of-range index is ignored.
        fun openGroup(tapped: Int) {
            val group = lines.getOrNull(tapped)?.first ?: return
            // Setting the name first swaps the labels for the group's rows at once, while the
            // petal is still animating.
            open.value = group
            // Running in the remembered scope lets the animation outlive the recomposition that
            // this call triggers.
            scope.launch {
                // With reduced motion, both values jump straight to their end states.
                if (reduceMotion) {
                    grow.snapTo(1f)
                    fade.snapTo(DIM)
                } else {
                    // The fade runs in a child coroutine, so it plays at the same time as the
                    // growth.
                    launch { fade.animateTo(DIM, tween(FADE_MS)) }
                    // Start from nothing, or a second petal would open already drawn.
                    grow.snapTo(0f)
                    // The petal's longest piece is divided by dp to turn pixels into dp; for
                    // example, 300px at density 3 gives 100. That length is capped through
                    // GROW_CAP_MS.
                    val drawTime = Mandaza.drawMs(
                        drawn.longestIn.getOrElse(tapped) { 0.0 } / dp,
                        GROW_CAP_MS,
                    )
                    // Never zero: a zero-length animation finishes in no frame.
                    grow.animateTo(
                        1f,
                        tween(drawTime.roundToInt().coerceAtLeast(1), easing = LinearEasing),
                    )
                }
            }
        }

        // The mandala draws itself again for new art, on every resume, and when
        // the motion setting changes.
        LaunchedEffect(drawn.art, controller.resumes, reduceMotion) { animateMandalaReveal(reduceMotion, reveal, drawn, dp) }
        // Coming back to the home page closes any open group.
        LaunchedEffect(controller.resumes) { close(now = true) }

        // A group that is no longer among the lines cannot stay open.
        LaunchedEffect(point, open.value) { closeMandalaFieldIfOutside(point, open, scope, grow, reduceMotion, fade) }
        // Back closes the open group.
        if (open.value != null) BackHandler { close() }

        // The gesture handler restarts only when petals or count change, so it calls through this
        // holder to reach the latest openGroup and the lines it captures.
        val pick = rememberUpdatedState<(Int) -> Unit> { openGroup(it) }

        // When colours are OFF, every hue is null and every petal uses the ink palette.
        val colored = controller.colors != HomeSettings.Colors.OFF
        val groups = lines.map { it.first }
        val hues = groups.map { if (colored) groupHue(controller, it) else null }
        // List equality is structural, so a new but equal hues list does not rebuild the palettes.
        val palettes = remember(colors, hues) {
            // toLong sign-extends the ARGB int and the mask keeps the low 32 bits. For example,
            // 0xFF000000 becomes 0xFF000000L rather than a negative number.
            val voice = MandazaPalette(
                "ink",
                "Ink",
                listOf(colors.text, colors.secondary).map { it.toArgb().toLong() and 0xffffffffL },
            )
            // Each palette is sampled at BANDS evenly spaced positions from 0 to 1: band 0 at 0.0,
            // band 5 at about 0.333, band 15 at 1.0.
            hues.map { hue ->
                val picked = hue?.let { Mandaza.paletteFor(it) } ?: voice
                // Each band is made readable against the background.
                List(BANDS) { band ->
                    Color(Hues.readable(picked.colorAt(band / (BANDS - 1.0)).toInt(), colors.background.toArgb(), 3.0))
                }
            }
        }

        // The stroke width comes from the art, so it is rebuilt only when the drawable form
        // changes.
        val stroke = remember(drawn) {
            Stroke(Mandaza.line(drawn.art).toFloat(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        }
        val hair = remember(hostDensity) { Stroke(with(hostDensity) { 1.dp.toPx() }, cap = StrokeCap.Round) }
        val heavy = remember(hostDensity) { Stroke(with(hostDensity) { 4.dp.toPx() }, cap = StrokeCap.Round) }
        // Outline drawn around label text.
        val halo = remember(hostDensity) { Stroke(with(hostDensity) { 3.dp.toPx() }, join = StrokeJoin.Round) }
        // Reused for pieces that are only partly drawn.
        val partial = remember { Path() }
        // This is the centre of the petals, where the hub circle is drawn.
        val middle = Offset(petals.center.x.toFloat(), petals.center.y.toFloat())

        // reveal, grow and fade are read inside the draw block, so each animation frame only
        // redraws. Semantics are cleared here because the label targets carry them instead.
        Canvas(
            Modifier
                .fillMaxSize()
                .graphicsLayer()
                .clearAndSetSemantics {}
                .pointerInput(petals, count, block = MandalaGestureHandler(touch, petals, lines, open, pick)),
        ) {
            // reach is how much path length has been revealed. For example, reveal 0.5 with
            // longest 1000 gives 500, so a piece starting at 400 with length 300 shows 100 of it.
            val reach = reveal.value * drawn.longest
            val growth = grow.value
            val dimmed = fade.value
            for (petal in 0 until petals.count) {
                val shades = palettes.getOrNull(petal) ?: continue
                // Dimming applies only while some petal is open, and only to the other petals.
                val alpha = if (point >= 0 && petal != point) dimmed else 1f
                val growing = petal == point && growth < 1f
                // Once fully revealed and not growing, a petal is drawn as at most BANDS merged
                // paths instead of one path per piece.
                if (reveal.value >= 1f && !growing) {
                    // Fully drawn: one path per colour band.
                    drawn.bands[petal].forEachIndexed { band, path ->
                        if (!path.isEmpty) drawPath(path, shades[band], alpha, stroke)
                    }
                } else {
                    // Every piece of a growing petal is given the same length from its own start,
                    // so shorter pieces finish first. For example, growth 0.5 and longestIn 200
                    // give 100: a piece of 80 is whole and a piece of 200 is half drawn.
                    val own = growth * drawn.longestIn[petal]
                    for (k in drawn.byPetal[petal]) {
                        val piece = drawn.pieces[k]
                        // Growth takes precedence over reveal for the open petal, even if the
                        // reveal is still running.
                        val length = if (growing) own else reach - piece.start
                        // Pieces the reveal has not reached yet are skipped.
                        if (length <= 0.0) continue
                        // A finished piece reuses its prebuilt path; only an unfinished one is
                        // traced into the shared path.
                        val path = if (length >= piece.length) {
                            drawn.paths[k]
                        } else {
                            partial.trace(visibleCubics(piece.path, length))
                            partial
                        }
                        // The colour is the piece's band from step, picked from the petal's
                        // shades.
                        drawPath(path, shades[drawn.step[k]], alpha, stroke)
                    }
                }
            }

            // The spokes on both sides of the open petal stay undimmed.
            drawn.spokes.forEachIndexed { i, spoke ->
                val alpha = if (point >= 0 && i != point && i != (point + 1) % petals.count) dimmed else 1f
                // Spokes point and point+1 (wrapping to 0) stay undimmed; with six petals and
                // petal 5 open, those are spokes 5 and 0. The 4dp background stroke under the 1dp
                // line separates each spoke from the petal strokes it crosses.
                drawPath(spoke, colors.background, alpha, heavy)
                drawPath(spoke, colors.secondary, alpha, hair)
            }
            // The background fill covers any strokes that reach the centre before the outline is
            // drawn.
            if (petals.hub > 0.0) {
                drawCircle(colors.background, petals.hub.toFloat(), middle)
                drawCircle(colors.secondary, petals.hub.toFloat(), middle, style = hair)
            }
        }

        // Labels and their targets exist only while no group is open.
        if (point < 0) {
            val row = Type.row
            val textMeasurer = rememberTextMeasurer()
            // Widest a label may be: the field less a 10dp margin on each side.
            val room = (constraints.maxWidth - with(hostDensity) { 10.dp.roundToPx() } * 2).coerceAtLeast(0)
            // The text colour is part of the measured result, so the colour is in the keys.
            val words = remember(textMeasurer, groups, row, room, hostDensity, colors.text) {
                groups.map {
                    textMeasurer.measure(
                        it,
                        row.copy(color = colors.text),
                        maxLines = 1,
                        constraints = Constraints(maxWidth = room),
                    )
                }
            }
            // This is the same text, stroked with halo in the background colour; it is drawn under
            // the filled text so only an outline shows.
            val outlines = remember(groups, textMeasurer, row, room, hostDensity, colors.background) {
                groups.map {
                    textMeasurer.measure(
                        it,
                        row.copy(color = colors.background, drawStyle = halo),
                        maxLines = 1,
                        constraints = Constraints(maxWidth = room),
                    )
                }
            }
            // gap is used both as the label spacing given to anchor and as the horizontal inset of
            // each label's backdrop.
            val gap = with(hostDensity) { 4.dp.toPx() }.toDouble()
            // The anchors are in pixels and depend on each label's measured size.
            val anchors = remember(words, petals, w, h, gap) {
                words.indices.map {
                    Mandaza.anchor(petals, it, words[it].size.width.toDouble(), words[it].size.height.toDouble(), bounds, gap)
                }
            }
            // Labels are placed in dp so the layout does not depend on screen density.
            val placements = remember(anchors, lines, dp, w, h) {
                // The result for each label is a centre, which may be null, and a scale, both in
                // dp units.
                MandazaLabels.place(
                    lines.mapIndexed { i, (group, apps) ->
                        val at = anchors[i]
                        MandazaLabels.Label(
                            group,
                            at.copy(at.x / dp, at.y / dp),
                            words[i].size.width / dp,
                            words[i].size.height / dp,
                            apps.size,
                        )
                    },
                    MandazaLabels.Bounds(0.0, 0.0, w / dp, h / dp),
                )
            }
            val corner = with(hostDensity) { 6.dp.toPx() }
            Canvas(Modifier.fillMaxSize().clearAndSetSemantics {}) {
                // A label whose placement has no centre is not drawn.
                placements.forEachIndexed { i, placement ->
                    val at = placement.center ?: return@forEachIndexed
                    val word = words[i]
                    // The scale pivots at the label's top-left, so half the scaled size is taken
                    // off. For example, a width of 100px, zoom 0.8 and centre x 300 give left 260.
                    val zoom = placement.scale.toFloat()
                    val left = (at.x * dp - word.size.width * zoom / 2).toFloat()
                    val top = (at.y * dp - word.size.height * zoom / 2).toFloat()
                    withTransform({
                        translate(left, top)
                        scale(zoom, zoom, Offset.Zero)
                    }) {
                        val inset = gap.toFloat()
                        // The backdrop is drawn inside the scaled transform, so it shrinks with
                        // the label. It extends by the inset on both sides.
                        drawRoundRect(
                            color = colors.background,
                            topLeft = Offset(-inset, 0f),
                            size = Size(word.size.width + 2 * inset, word.size.height.toFloat()),
                            cornerRadius = CornerRadius(corner, corner),
                        )
                        // The outline is drawn first and the filled text over it.
                        drawText(outlines[i])
                        drawText(word)
                    }
                }
            }

            // Invisible tap targets over the labels; these carry the semantics.
            Layout(
                content = {
                    lines.forEachIndexed { i, (group, apps) ->
                        val members = if (apps.size == 1) "1 app" else "${apps.size} apps"
                        // Each target is at least 48dp in both directions, and is wider than the
                        // text by 10dp of padding on each side.
                        Box(
                            Modifier
                                .heightIn(min = 48.dp)
                                .widthIn(min = 48.dp)
                                .semantics {
                                    // The group name is the label and the app count is the state,
                                    // since the drawn text has no semantics.
                                    contentDescription = group
                                    stateDescription = members
                                }
                                .tappable({ openGroup(i) }, "show its apps")
                                .padding(horizontal = 10.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The spacer takes the text's unscaled size, so the target does not
                            // shrink when the drawn label is scaled down.
                            Spacer(
                                Modifier.size(
                                    with(hostDensity) { words[i].size.width.toDp() },
                                    with(hostDensity) { words[i].size.height.toDp() },
                                ),
                            )
                        }
                    }
                },
            ) { measurables, limits ->
                val placeables = measurables.map { it.measure(Constraints()) }
                // Children are measured without constraints and centred on the label's centre,
                // converted back to pixels. A label with no centre keeps its target at its anchor.
                layout(limits.maxWidth, limits.maxHeight) {
                    placeables.forEachIndexed { i, placeable ->
                        val at = placements[i].center?.let { it.copy(it.x * dp, it.y * dp) } ?: anchors[i]
                        placeable.place(
                            (at.x - placeable.width / 2.0).roundToInt(),
                            (at.y - placeable.height / 2.0).roundToInt(),
                        )
                    }
                }
            }
        } else {
            // The open group's rows take the place of the labels; their close callback runs the
            // same close as Back.
            val (group, tiles) = lines[point]
            GroupRows(controller, group, tiles) { close() }
        }
    }
}

/** Cuts the art into per-petal pieces and builds the paths they are drawn with. */
internal fun cutInto(art: GeneratedMandaza, petals: Mandaza.Petals): Drawn {
    // The pieces keep their order, and every later array is indexed by piece index k.
    val pieces = Mandaza.cut(art, petals)
    // Each piece gets one of BANDS colour bands, chosen from the position of the loop it came
    // from.
    val step = IntArray(pieces.size) { Mandaza.band(Mandaza.position(art.loops[pieces[it].loop]), BANDS) }
    val paths = pieces.map { piece ->
        Path().apply { trace(piece.path.curves.map { it.cubic }) }
    }
    // For each petal, this lists the indices of its pieces; a petal with no pieces gets an empty
    // list.
    val byPetal = List(petals.count) { petal -> pieces.indices.filter { pieces[it].petal == petal } }
    val bands = byPetal.map { own ->
        List(BANDS) { band ->
            Path().apply {
                // Pieces of the same petal and band are merged into one path for the fully drawn
                // case.
                for (k in own) if (step[k] == band) addPath(paths[k])
            }
        }
    }
    // Each spoke becomes a single straight path from its `from` point to its `to` point.
    val spokes = Mandaza.spokes(petals, Mandaza.extent(art, Mandaza.line(art) / 2)).map { (from, to) ->
        Path().apply {
            moveTo(from.x.toFloat(), from.y.toFloat())
            lineTo(to.x.toFloat(), to.y.toFloat())
        }
    }
    // With no pieces this is 0, so the reveal's reach stays 0 and nothing is drawn.
    val longest = pieces.maxOfOrNull { it.end } ?: 0.0
    // A petal with no pieces gets 0 here; its growth still lasts at least 1ms because of the
    // coerceAtLeast in openGroup.
    val longestIn = DoubleArray(petals.count) { petal ->
        byPetal[petal].maxOfOrNull { pieces[it].length } ?: 0.0
    }
    return Drawn(art, petals, pieces, byPetal, step, paths, bands, spokes, longest, longestIn)
}

/**
 * Rewinding keeps the path's memory for reuse. An empty list leaves the path empty, and each cubic
 * is joined to the end of the one before it.
 */
private fun Path.trace(cubics: List<MandazaCubic>) {
    rewind()
    val first = cubics.firstOrNull() ?: return
    moveTo(first.start.x.toFloat(), first.start.y.toFloat())
    for (cubic in cubics) {
        cubicTo(
            cubic.control1.x.toFloat(), cubic.control1.y.toFloat(),
            cubic.control2.x.toFloat(), cubic.control2.y.toFloat(),
            cubic.end.x.toFloat(), cubic.end.y.toFloat(),
        )
    }
}

/**
 * One group, opened: its name on top, then a row per app, each over a veil.
 * Tapping the name or the empty space closes it.
 */
@Composable
private fun GroupRows(
    controller: HomeController,
    group: String,
    tiles: List<Tile>,
    onClose: () -> Unit,
) {
    // The colours come from the palette local, the same one the mandala uses.
    val colors = LocalPalette.current
    val touch = LocalTouch.current
    // The scroll state survives switching between groups, hence the reset below.
    val scroll = rememberScrollState()
    // A newly opened group starts at its top.
    LaunchedEffect(group) { scroll.scrollTo(0) }

    // Each row's backdrop is the background colour at VEIL alpha, so the mandala shows faintly
    // through it.
    val veil = colors.background.copy(alpha = VEIL)
    val t = Type.tile
    val head = Type.title
    // The heading takes the group's line hue made readable, or the text colour when there is no
    // hue.
    val keyword = lineHue(controller, group)?.let { readable(it) } ?: colors.text

    // The tap handler is keyed on onClose and restarts for a new callback; awaitRowTapClose
    // decides when onClose runs.
    Column(
        Modifier
            .fillMaxSize()
            .pointerInput(onClose) {
                awaitEachGesture { awaitRowTapClose(touch, onClose) }
            }
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The heading row is marked as a heading, and tapping it closes the group.
        VeilRow(
            Modifier
                .semantics {
                    heading()
                    this.contentDescription = group
                }
                .tappable(onClose, "show every group"),
            veil,
            head.copy(color = keyword),
            group,
            ROW,
        )
        // Each row's description joins the app label and its kind, leaving out a null kind.
        tiles.forEach { tile ->
            val app = controller.label(tile)
            VeilRow(
                Modifier
                    .semantics {
                        contentDescription = listOfNotNull(app, controller.kind(tile)).joinToString(", ")
                        customActions = tileActions(controller, tile, true)
                    }
                    .tappable({ controller.open(tile) }, "open", { controller.sheet = Sheet.ForTile(tile) }, "more actions"),
                veil,
                t.copy(color = colors.text),
                app,
                ROW,
            )
        }
        // This leaves room below the last row.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Draws one row: a single line of text on a backdrop at least `least` tall, with the caller's
 * modifier applied to the row.
 */
@Composable
private fun VeilRow(
    modifier: Modifier,
    veil: Color,
    style: TextStyle,
    text: String,
    least: Dp,
) {
    // Heights stretch to match so the backdrop stands as tall as any text.
    Box(Modifier.fillMaxWidth().heightIn(min = least).height(IntrinsicSize.Min).then(modifier)) {
        // The backdrop fills the row's height but is only as wide as the text and its padding.
        Box(Modifier.fillMaxHeight().background(veil).padding(start = 24.dp, end = 14.dp), contentAlignment = Alignment.CenterStart) {
            // Long names are cut with an ellipsis on one line.
            BasicText(text, Modifier.padding(vertical = 6.dp), style, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}

/** The stored seed of the mandala, created and stored on first use. */
private fun seedOf(context: Context): String {
    // The seed is kept in the "home_settings" preferences.
    val persist = SafePreferences(HomePersistence.of(context).preferences("home_settings"))
    // A blank stored seed counts as missing.
    persist.getString(SEED_KEY, null)?.takeIf(String::isNotBlank)?.let { return it }
    // Masking clears the sign bit, so the base-36 text never starts with '-' and is at most 13
    // characters long.
    val fresh = java.lang.Long.toString(SecureRandom().nextLong() and Long.MAX_VALUE, 36)
    // apply writes in the background; the fresh value is returned at once and is used for this
    // composition.
    persist.edit().putString(SEED_KEY, fresh).apply()
    return fresh
}
