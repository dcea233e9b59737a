/*
 * Shows a home screen where each group is a wedge of a wheel drawn around the centre; tapping a
 * wedge cracks it, and its shards fly out to form a ring of cells, each labelled with a tile's
 * name. All motion comes from one Shatter.State held in fracture plus the clock value now. On each
 * composition, Shatter and Rose functions derive the petal shapes, crack strength, bloom progress
 * and shard positions from those two values. Touches on the Canvas go through ShatterTouchHandler,
 * which asks hitAt for a Rose.Hit and then calls tapAt or holdAt, while accessibility actions on
 * the name boxes call the same breakPetal, choosePlace and close routines. Names are measured
 * ahead of time by glassNames into GlassName variants, the layouts pick a variant by index, and
 * GlassText draws it under the constraints it was measured with.
 */
package dev.localtype.launcher.ui

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.Rose
import dev.localtype.launcher.core.Shatter
import dev.localtype.launcher.core.Tile
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Greatest crack opacity; the drawn alpha is Shatter.strength times this, so a strength of 0.5
 * gives 0.11.
 */
private const val CRACK_ALPHA = 0.22f
/**
 * Width of each crack line, converted to pixels inside the draw block.
 */
private val CRACK_WIDTH = 0.75.dp
/**
 * Push distance handed to Shatter.at for every shard, converted to pixels at draw time.
 */
private val PUSH = 14.dp

/**
 * Home mode where every group is a glass petal; tapping one breaks it
 * open into a ring of its tiles.
 */
@Composable
fun ShatterHome(c: HomeController, host: HomeHost, reduceMotion: Boolean) {
    val p = LocalPalette.current
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val touch = LocalTouch.current
    // One measurer with a cache of 32 layouts serves both the group names and the tile names of
    // the rings.
    val twang = rememberTextMeasurer(32)
    val groups = c.lines

    // Pages of the petal wheel, of the open ring, and of the ring on its way back.
    var start by remember { mutableIntStateOf(0) }
    var ringStart by remember { mutableIntStateOf(0) }
    var leavingStart by remember { mutableIntStateOf(0) }

    // The single animation state; opening, closing, breaking and settling each replace it with a
    // new value.
    var fracture by remember { mutableStateOf(Shatter.State()) }
    // Time at which the derived animation values are sampled; it is refreshed right before
    // fracture changes, so both describe the same instant.
    var now by remember { mutableLongStateOf(SystemClock.uptimeMillis()) }

    // Where the finger last went down, so a tap on a name breaks the petal at that spot.
    val anchors = remember { LastDown() }

    // One clock drives the animation and stops once nothing moves.
    LaunchedEffect(fracture) {
        // The effect is keyed on fracture, so each new state from settle restarts it; the loop
        // runs while Shatter.moving reports motion at the current time and waits one frame per
        // step.
        while (Shatter.moving(fracture, SystemClock.uptimeMillis())) {
            withFrameMillis { }
            now = SystemClock.uptimeMillis()
            fracture = Shatter.settle(fracture, now)
        }
        // One more settle after motion ends, so the stored state reflects the finished animation
        // and not the last frame before it.
        now = SystemClock.uptimeMillis()
        fracture = Shatter.settle(fracture, now)
    }
    // Whenever c.resumes changes, the glass becomes whole again and both the wheel and the ring
    // return to their first page.
    LaunchedEffect(c.resumes) {
        fracture = Shatter.State()
        start = 0
        ringStart = 0
    }

    // Stamps the time before asking Shatter.close, and passes whether motion is allowed.
    fun close() {
        now = SystemClock.uptimeMillis()
        fracture = Shatter.close(fracture, now, !reduceMotion)
    }

    // Back is only intercepted while there is something to undo: a press first closes an open
    // ring, and a later press returns the wheel to its first page.
    if (fracture.isOpen || start != 0) {
        BackHandler {
            if (fracture.isOpen) {
                close()
            } else {
                start = 0
            }
        }
    }

    HomeFrame(c, host, HomeSwipes.Home.SHATTER, hintLines = 2) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds()
                .watchDowns(anchors),
        ) {
            // With no groups there is nothing to lay out; the empty message appears only once
            // c.loaded is true, and the rest of the block is skipped.
            if (groups.isEmpty()) {
                if (c.loaded) {
                    Column(
                        Modifier
                            .align(Alignment.BottomStart)
                            .padding(horizontal = 24.dp, vertical = 8.dp),
                    ) {
                        EveryAppEmpty(c)
                    }
                }
                return@BoxWithConstraints
            }

            // Converts dp to pixels as a Double, the unit the Rose measures take.
            fun px(v: Float) = (v * density.density).toDouble()

            val w = constraints.maxWidth.toFloat()
            val h = constraints.maxHeight.toFloat()
            // The hub radius is half the shorter side less 12dp, held between 48dp and 240dp; for
            // a 400 by 800 px area at density 2 that is 200 - 24 = 176 px, inside 96..480.
            val hub = (minOf(w, h) / 2 - px(12f)).coerceIn(px(48f), px(240f))
            val m = Rose.Measures(hub, px(28f), px(1.5f), px(4f), px(72f))
            val center = Offset(w / 2, h / 2)
            val labelStyle = Type.row.copy(
                textAlign = TextAlign.Center,
                lineBreak = LineBreak.Heading,
                hyphens = Hyphens.None,
            )
            // glassNames turns each of these steps into two variants.
            val sizeSteps = Rose.nameSteps(c.size.scale.toDouble())
            val titles = groups.map { it.first }
            // Holds one list of variants per group title, then one for the "More" petal, which is
            // why the last entry serves the overflow petal below.
            val glassOf = remember(titles, labelStyle, twang, sizeSteps) {
                (titles + "More").map { glassNames(twang, it, labelStyle, sizeSteps) }
            }
            // With fewer than nine groups the wheel uses nine places. With exactly nine, the More
            // names are left out of the Rose.petals call; above nine they are included.
            val petalCount = remember(m, glassOf) {
                val count = glassOf.size - 1
                if (count >= 9) {
                    Rose.petals(m, (if (count > 9) glassOf else glassOf.dropLast(1)).map { names -> names.map { it.size } })
                } else {
                    9
                }
            }
            // Selects the slice of groups for the current wheel page; when capacity.more is set,
            // the last place is the More petal rather than a group.
            val capacity = Rose.page(groups.size, start, petalCount)
            val shown = groups.subList(capacity.start, capacity.end)
            // Gives 0 tiles to the More petal, so counts, shownGlass and the layout petals share
            // one index.
            val counts = shown.map { it.second.size } + (if (capacity.more) listOf(0) else emptyList())
            // Largest group size across all groups, not just this page.
            val most = groups.maxOf { it.second.size }
            val shownGlass = glassOf.subList(capacity.start, capacity.end) +
                (if (capacity.more) listOf(glassOf.last()) else emptyList())
            val layout = remember(m, counts, most, shownGlass) {
                Rose.closed(m, counts, most, shownGlass.map { names -> names.map { it.size } }, 2)
            }

            val open = fracture.open
            val closing = fracture.leaving
            val openNow = fracture.isOpen
            // Index on this page of the open group, or -1 when none is open or it lies on another
            // page; closingIndex works the same way for the group on its way back.
            val openIndex = shown.indexOfFirst { it.first == open?.line }
            val closingIndex = shown.indexOfFirst { it.first == closing?.line }
            // A held group that is no longer on the page lets go of the glass.
            LaunchedEffect(openIndex, open?.line) {
                // Resets the state when paging or a change in c.lines takes the open group off the
                // current page.
                if (open != null && openIndex < 0) fracture = Shatter.State()
            }
            // Both rings are built on every composition; glassRing returns null without a line, so
            // ring and closingRing are null when no group is open or leaving.
            val ring = glassRing(
                c, twang, labelStyle, sizeSteps, m, counts, most, open?.line,
                shown.getOrNull(openIndex)?.second ?: emptyList(), ringStart,
            )
            val closingRing = glassRing(
                c, twang, labelStyle, sizeSteps, m, counts, most, closing?.line,
                shown.getOrNull(closingIndex)?.second ?: emptyList(), leavingStart,
            )
            // Values sampled at now: bud moves the wheel toward the bloom, airborne and returning
            // are the progress values for the outgoing and incoming shards, and broken gates
            // drawing of the open petal's shards.
            val bud = Shatter.bud(fracture, now)
            val airborne = Shatter.flight(fracture, now)
            val returning = Shatter.returning(fracture, now)
            val broken = Shatter.broken(fracture, now)
            val bloom = ring?.bloom ?: closingRing?.bloom
            // Without a bloom the closed layout is used as it is; otherwise each petal is
            // interpolated by bud from its closed shape to its bloomed shape, matched by index.
            val petals = if (bloom == null) {
                layout.petals
            } else {
                layout.petals.indices.map { Rose.between(layout.petals[it], bloom.petals[it], bud) }
            }
            // The hub radius moves linearly with bud; a closed hub of 100 and a bloomed hub of 160
            // give 130 at bud 0.5.
            val hubRadius = if (bloom != null) layout.hub + (bloom.hub - layout.hub) * bud else layout.hub

            // The petal a broken group flew out of, part way to its bloomed shape.
            fun homeOf(index: Int, broke: Shatter.Break?): Rose.Wedge? =
                if (broke != null && index >= 0 && bloom != null) {
                    // Uses the budFrom stored on the break instead of the current bud, so shards
                    // start from the petal's shape at that moment.
                    Rose.between(layout.petals[index], bloom.petals[index], broke.budFrom)
                } else {
                    null
                }

            // Shard sets are remembered per break, ring cells and home wedge, and are rebuilt only
            // when one of those changes.
            val openFlight = rememberFlight(open, ring, homeOf(openIndex, open))
            val closingFlight = rememberFlight(closing, closingRing, homeOf(closingIndex, closing))
            // Crack coordinates are in hub units and are scaled by hub when drawn.
            val cracks = Shatter.cracks(fracture, now)
            val strength = Shatter.strength(fracture, now).toFloat()
            val ringInner = Shatter.ringInner(m)
            // Pointer input is keyed on Unit and is never restarted, so it reads the hub size and
            // the callbacks below through these holders to see the current composition's values.
            val radius = rememberUpdatedState(hub.toFloat())
            val hitAt = rememberUpdatedState<(Offset) -> Rose.Hit> { at ->
                val bloomed = ring?.bloom
                // With a bloomed ring open, hits are tested against the ring by Shatter.hit;
                // otherwise only petal hits on the closed layout count, and anything else becomes
                // None.
                if (openNow && bloomed != null) {
                    Shatter.hit(bloomed, ringInner, at.x.toDouble(), at.y.toDouble())
                } else {
                    val hit = Rose.hit(layout, at.x.toDouble(), at.y.toDouble())
                    if (hit is Rose.Hit.Petal) hit else Rose.Hit.None
                }
            }

            fun breakPetal(index: Int, at: Offset?) {
                // The More petal advances the wheel to the next page and drops any open group
                // instead of breaking.
                if (capacity.more && index == capacity.places - 1) {
                    fracture = Shatter.State()
                    ringStart = 0
                    start += 1
                    return
                }
                val line = shown.getOrNull(index)?.first ?: return
                val wedge = petals.getOrNull(index) ?: return
                // The break point falls back from the touch point to the centre of the group's
                // name label, then to the wedge's middle angle halfway between its radii; all
                // points are relative to the wheel centre.
                val spot = at
                    ?: layout.names.getOrNull(index)?.let { Offset(it.x.toFloat(), it.y.toFloat()) }
                    ?: Rose.point((wedge.inner + wedge.outer) / 2, wedge.middle).let { (x, y) ->
                        Offset(x.toFloat(), y.toFloat())
                    }
                // Gives the spot's position inside the wedge; Shatter.tap also gets the spot
                // divided by hub, matching the hub units used for cracks.
                val (u, v) = Shatter.within(wedge, spot.x.toDouble(), spot.y.toDouble())
                now = SystemClock.uptimeMillis()
                val before = fracture
                fracture = Shatter.tap(before, line, spot.x.toDouble() / hub, spot.y.toDouble() / hub, u, v, now, !reduceMotion)
                // When the tap changes which group is open, the old ring's page moves to
                // leavingStart so the closing ring keeps its page, and the new ring starts on its
                // first page.
                if (fracture.open?.line != before.open?.line) {
                    leavingStart = ringStart
                    ringStart = 0
                }
            }

            fun choosePlace(index: Int) {
                if (ring == null) return
                // On a paged ring the last place is More and advances the ring page; any other
                // place opens the tile at page start plus index.
                if (ring.page.more && index == ring.page.places - 1) {
                    ringStart += 1
                    return
                }
                ring.tiles.getOrNull(ring.page.start + index)?.let { c.open(it) }
            }

            val tapAt = rememberUpdatedState<(Rose.Hit, Offset?, Boolean) -> Unit> { hit, at, away ->
                when (hit) {
                    Rose.Hit.Center -> close()
                    is Rose.Hit.Petal -> breakPetal(hit.index, at)
                    is Rose.Hit.Place -> choosePlace(hit.index)
                    // A tap on empty space closes the ring only when the handler flags it as away,
                    // and does nothing while closed.
                    Rose.Hit.None -> if (openNow && away) close()
                }
            }
            // A long press on a ring place other than More gives haptic feedback and opens that
            // tile's sheet; it does nothing while closed.
            val holdAt = rememberUpdatedState<(Rose.Hit.Place) -> Unit> { hit ->
                if (openNow && ring != null && !(ring.page.more && hit.index == ring.page.places - 1)) {
                    ring.tiles.getOrNull(ring.page.start + hit.index)?.let { tile ->
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        c.sheet = Sheet.ForTile(tile)
                    }
                }
            }

            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit, ShatterTouchHandler(touch, hitAt, tapAt, radius, holdAt)),
                onDraw = {
                    val crackColor = p.text.copy(alpha = strength * CRACK_ALPHA)
                    val crackWidth = CRACK_WIDTH.toPx()
                    for (crack in cracks) {
                        // Crack ends are scaled from hub units to pixels and offset from the
                        // centre; with a hub of 200, an x1 of 0.5 lands 100 px right of centre.
                        drawLine(
                            crackColor,
                            center + Offset((crack.x1 * hub).toFloat(), (crack.y1 * hub).toFloat()),
                            center + Offset((crack.x2 * hub).toFloat(), (hub * crack.y2).toFloat()),
                            crackWidth,
                            StrokeCap.Round,
                        )
                    }
                    val line = Stroke(1.dp.toPx())
                    petals.forEachIndexed { i, wedge ->
                        if ((i != openIndex || !broken) && (i != closingIndex || !(returning > 0.0))) {
                            // Skips the open petal once broken and the closing petal while its
                            // shards return; the outline colour shifts from secondary toward
                            // hairline as bud grows.
                            drawPath(glassWedge(wedge, center), lerp(p.secondary, p.hairline, bud.toFloat()), style = line)
                        }
                    }
                    if (bud > 0.0) {
                        // The hub disc is filled with the background first, hiding petal lines
                        // beneath it, then outlined in accent that fades in with bud.
                        drawCircle(p.background, hubRadius.toFloat(), center)
                        drawCircle(p.accent.copy(alpha = bud.toFloat()), hubRadius.toFloat(), center, style = line)
                    }
                    if (openIndex >= 0 && broken && airborne > 0.0) {
                        // Outlines the open petal in accent with an alpha equal to airborne, at a
                        // heavier width than the other petals.
                        drawPath(
                            glassWedge(petals[openIndex], center),
                            p.accent.copy(alpha = airborne.toFloat()),
                            style = Stroke(1.5.dp.toPx()),
                        )
                    }
                    val push = PUSH.toPx().toDouble()
                    if (closingRing != null && closingFlight != null && closingIndex >= 0 && returning > 0.0) {
                        // Returning shards are drawn before outgoing ones, so when both exist the
                        // opening group's shards sit on top.
                        drawShards(p, center, closingFlight, petals[closingIndex], closingRing.bloom.ring, returning, push, line)
                    }
                    if (ring != null && openFlight != null && openIndex >= 0 && broken) {
                        drawShards(p, center, openFlight, petals[openIndex], ring.bloom.ring, airborne, push, line)
                    }
                },
            )

            // Group names fade out as the bloom grows.
            val nameAlpha = ((0.6 - bud) / 0.6).coerceIn(0.0, 1.0).toFloat()
            // Names are composed while the wheel is closed or still visible during the bloom;
            // nameAlpha is 1 at bud 0, 0.5 at bud 0.3, and 0 from 0.6 on.
            if (!openNow || nameAlpha > 0f) {
                layout.names.forEachIndexed { i, label ->
                    if (label != null) {
                        // On a paged wheel the last place is the More petal, drawn in secondary
                        // colour.
                        val more = capacity.more && i == capacity.places - 1
                        val count = shown.getOrNull(i)?.second?.size ?: 0
                        // label.size indexes the variant list from glassNames, which has two
                        // entries per size step.
                        val name = shownGlass[i][label.size]
                        val at = center + Offset(label.x.toFloat(), label.y.toFloat())
                        val color = if (more) p.secondary else p.text
                        // While open, names drop their semantics so hidden wheel names cannot be
                        // reached. When closed, they report tile counts and break the petal at a
                        // recent touch point relative to the centre, if one exists.
                        val modifier = if (openNow) {
                            Modifier.clearAndSetSemantics { }
                        } else {
                            Modifier
                                .semantics {
                                    stateDescription = when {
                                        // Counts every group not on this page; 14 groups with 8
                                        // shown reports 6 more.
                                        more -> "${groups.size - shown.size} more groups"
                                        count == 1 -> "1 tile"
                                        else -> "$count tiles"
                                    }
                                }
                                .tappable(
                                    { breakPetal(i, anchors.recent(SystemClock.uptimeMillis())?.minus(center)) },
                                    if (more) "show more groups" else "show tiles",
                                )
                        }
                        GlassNameBox(name, at, color, modifier, nameAlpha)
                    }
                }
            }

            if (ring != null && open != null) {
                // Ring names fade in over the last 40% of airborne: 0 at 0.6, 0.5 at 0.8, and 1 at
                // 1.0.
                val ringAlpha = ((airborne - 0.6) / 0.4).coerceIn(0.0, 1.0).toFloat()
                // The disc's diameter is twice the bloomed hub radius, at least 48dp each way.
                val disc = with(density) { (2 * ring.bloom.hub).toFloat().toDp() }.coerceAtLeast(48.dp)
                Box(
                    modifier = Modifier
                        .offset {
                            // Shifts the disc so its centre sits on the wheel centre.
                            IntOffset(
                                (center.x - disc.toPx() / 2).roundToInt(),
                                (center.y - disc.toPx() / 2).roundToInt(),
                            )
                        }
                        .size(disc)
                        .then(
                            if (openNow) {
                                // Only when fracture.isOpen does the disc expose a close action;
                                // otherwise it has no semantics.
                                Modifier
                                    .semantics { contentDescription = "Close" }
                                    .tappable({ close() }, "close")
                            } else {
                                Modifier.clearAndSetSemantics { }
                            },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The open group's name sits in the hub, in the variant chosen by the bloom,
                    // fading with the ring names.
                    ring.hub.getOrNull(ring.bloom.hubName)?.let { name ->
                        GlassText(name, p.accent, Modifier.clearAndSetSemantics {}.graphicsLayer { alpha = ringAlpha })
                    }
                }
                ring.bloom.ringNames.forEachIndexed { i, label ->
                    val more = ring.page.more && i == ring.page.places - 1
                    // The More place has no tile; other places map to tiles at page start plus
                    // index.
                    val tile = if (more) null else ring.tiles.getOrNull(ring.page.start + i)
                    val name = ring.names[i][label.size]
                    val at = center + Offset(label.x.toFloat(), label.y.toFloat())
                    val color = if (more) p.secondary else p.text
                    // Semantics exist only while open: tiles get open, more actions and the tile
                    // action list, and the More place pages forward.
                    val modifier = when {
                        !openNow -> Modifier.clearAndSetSemantics { }
                        tile != null -> Modifier
                            .semantics { customActions = tileActions(c, tile, true) }
                            .tappable({ c.open(tile) }, "open", { c.sheet = Sheet.ForTile(tile) }, "more actions")
                        else -> Modifier
                            .semantics {
                                // Counts the tiles off this page; 20 tiles with a page from 0
                                // until 11 reports 9 more tiles.
                                stateDescription = "${ring.tiles.size - (ring.page.end - ring.page.start)} more tiles"
                            }
                            .tappable({ choosePlace(i) }, "show more tiles")
                    }
                    GlassNameBox(name, at, color, modifier, ringAlpha)
                }
            }

            if (closingRing != null && returning > 0.0) {
                // Uses the same fade curve as ringAlpha, driven by returning, and these names
                // carry no semantics.
                val returningAlpha = ((returning - 0.6) / 0.4).coerceIn(0.0, 1.0).toFloat()
                if (returningAlpha > 0f) {
                    closingRing.bloom.ringNames.forEachIndexed { i, label ->
                        val name = closingRing.names[i][label.size]
                        val at = center + Offset(label.x.toFloat(), label.y.toFloat())
                        val color = if (closingRing.page.more && i == closingRing.page.places - 1) p.secondary else p.text
                        GlassNameBox(name, at, color, Modifier.clearAndSetSemantics { }, returningAlpha)
                    }
                }
            }
        }
    }
}

/**
 * Builds one group's ring from its hub names, its current page of tiles, their names and the
 * bloom, returning null without a line or a bloom.
 */
@Composable
private fun glassRing(
    c: HomeController,
    measurer: TextMeasurer,
    style: TextStyle,
    steps: List<Double>,
    m: Rose.Measures,
    counts: List<Int>,
    most: Int,
    line: String?,
    tiles: List<Tile>,
    index: Int,
): GlassRing? {
    // Hub variants come from the group title and are empty when there is no line.
    val hub = remember(line, style, measurer, steps) {
        line?.let { glassNames(measurer, it, style, steps) } ?: emptyList()
    }
    // Pages the tiles from index, sized by Shatter.ringSize; when more tiles remain than fit, the
    // last place becomes More.
    val page = Rose.page(tiles.size, index, Shatter.ringSize(m))
    // Labels cover only this page's tiles plus a trailing "More", one per place.
    val labels = (page.start until page.end).map { c.label(tiles[it]) } +
        (if (page.more) listOf("More") else emptyList())
    val names = remember(labels, style, measurer, steps) {
        labels.map { glassNames(measurer, it, style, steps) }
    }
    // A bloom needs a line and at least one label, so a page with no tiles and no More place
    // yields no bloom and a null ring.
    val bloom = remember(m, counts, most, hub, names, line) {
        if (line != null && names.isNotEmpty()) {
            Shatter.bloom(m, counts, most, hub.map { it.size }, names.map { n -> n.map { it.size } }, 2)
        } else {
            null
        }
    }
    return if (line != null && bloom != null) GlassRing(tiles, page, names, hub, bloom) else null
}

@Composable
private fun rememberFlight(broke: Shatter.Break?, ring: GlassRing?, home: Rose.Wedge?): Flight? {
    val cells = ring?.bloom?.ring
    // Returns null until there is a break, a non-empty set of ring cells and a home wedge.
    return remember(broke, cells, home) {
        if (broke != null && !cells.isNullOrEmpty() && home != null) {
            // Makes as many shards as there are cells, using the break's u, v and seed.
            val shards = Shatter.shards(broke.u, broke.v, cells.size, broke.seed)
            // Shatter.assign pairs shards with cells; drawShards reads the result as order, where
            // entry i is the shard shown in cell i.
            Flight(shards, Shatter.assign(shards, home, cells))
        } else {
            null
        }
    }
}

private fun DrawScope.drawShards(
    p: Palette,
    center: Offset,
    flight: Flight,
    home: Rose.Wedge,
    cells: List<Rose.Wedge>,
    t: Double,
    push: Double,
    line: Stroke,
) {
    // Entry i of order names the shard for cell i; any index missing a cell or a shard is skipped.
    flight.order.forEachIndexed { i, shardIndex ->
        val cell = cells.getOrNull(i) ?: return@forEachIndexed
        val shard = flight.shards.getOrNull(shardIndex) ?: return@forEachIndexed
        val path = Path()
        // Shatter.at yields the shard's corner points at time t, relative to the centre, as it
        // moves from the home wedge toward its cell with the given push.
        Shatter.at(shard, home, cell, t, push).forEachIndexed { j, point ->
            val x = center.x + point.x.toFloat()
            val y = center.y + point.y.toFloat()
            if (j == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        // Filling with the background first covers whatever lies beneath before the outline is
        // drawn.
        drawPath(path, p.background)
        drawPath(path, p.secondary, style = line)
    }
}

/**
 * Each gesture goes to watch, which records downs into anchors; the key restarts input if a
 * different holder is passed.
 */
private fun Modifier.watchDowns(anchors: LastDown) =
    pointerInput(anchors) { awaitEachGesture { watch(anchors) } }

/** Each size step yields a one-line name and, for names of several words, a two-line one. */
internal fun glassNames(measurer: TextMeasurer, text: String, style: TextStyle, steps: List<Double>): List<GlassName> =
    buildList {
        // Words come from splitting the trimmed text on runs of whitespace and are used only to
        // decide on a two-line form and find the widest word.
        val words = text.trim().split(Regex("\\s+"))
        for (step in steps) {
            val scaled = style.scaled(step.toFloat())
            val one = measurer.measure(text, scaled, softWrap = false, maxLines = 1)
            // The one-line form has unbounded constraints and its natural measured size.
            val single = GlassName(text, scaled, Constraints(), 1, one.size.width.toFloat(), one.size.height.toFloat())
            add(single)
            if (words.size > 1) {
                val widest = words.maxOf { measurer.measure(it, scaled, softWrap = false, maxLines = 1).size.width }
                // The two-line width is the larger of the widest word and 56% of the one-line
                // width; a 200 px name whose widest word is 90 px gets 112 px.
                val room = Constraints(maxWidth = maxOf(widest, (one.size.width * 0.56f).roundToInt()))
                // Text that still does not fit in two lines at that width ends in an ellipsis.
                val two = measurer.measure(text, scaled, overflow = TextOverflow.Ellipsis, maxLines = 2, constraints = room)
                add(GlassName(text, scaled, room, 2, two.size.width.toFloat(), two.size.height.toFloat()))
            } else {
                // Single words repeat the one-line form, so every step adds two entries and the
                // list length is twice the step count.
                add(single)
            }
        }
    }

@Composable
internal fun GlassText(name: GlassName, color: Color, modifier: Modifier = Modifier) {
    // The layout measures with the stored room and ignores the incoming constraints, so the text
    // wraps exactly as glassNames measured it.
    BasicText(
        text = name.text,
        modifier = modifier.layout { measurable, _ ->
            val placeable = measurable.measure(name.room)
            layout(placeable.width, placeable.height) { placeable.place(0, 0) }
        },
        style = name.style.copy(color = color),
        overflow = if (name.lines > 1) TextOverflow.Ellipsis else TextOverflow.Clip,
        softWrap = name.lines > 1,
        maxLines = name.lines,
    )
}

/** A name centred on [at], in a box at least 48dp each way. */
@Composable
private fun GlassNameBox(name: GlassName, at: Offset, color: Color, modifier: Modifier, alpha: Float = 1f) {
    // The box is the name width plus 8dp by the name height, each at least 48dp; a 30 px name at
    // density 2 gives max(46, 96) = 96 px wide.
    val density = LocalDensity.current
    val boxW = maxOf(name.w + with(density) { 8.dp.toPx() }, with(density) { 48.dp.toPx() })
    val boxH = maxOf(name.h.toFloat(), with(density) { 48.dp.toPx() })
    Box(
        modifier = Modifier
            .offset { IntOffset((at.x - boxW / 2).roundToInt(), (at.y - boxH / 2).roundToInt()) }
            .size(with(density) { boxW.toDp() }, with(density) { boxH.toDp() })
            .graphicsLayer { this.alpha = alpha }
            .then(modifier),
        contentAlignment = Alignment.Center,
    ) {
        GlassText(name, color)
    }
}

internal fun glassWedge(w: Rose.Wedge, center: Offset): Path = Path().apply {
    // Square bounds of radius r around the centre.
    fun box(r: Double) = Rect(center, r.toFloat())

    // Angles run clockwise from straight up; Path wants degrees from +x.
    fun deg(a: Double) = (a * 180 / PI - 90).toFloat()

    // A whole wedge is a full ring: two ovals under even-odd fill so the inner circle becomes a
    // hole, or only the outer circle when inner is 0.
    if (w.whole) {
        fillType = PathFillType.EvenOdd
        addOval(box(w.outer))
        if (w.inner > 0.0) addOval(box(w.inner))
        return@apply
    }
    // from and to take a radius, so the ends of the outer and inner edges may sit at different
    // angles.
    val (outerFrom, outerTo) = w.from(w.outer) to w.to(w.outer)
    val (innerFrom, innerTo) = w.from(w.inner) to w.to(w.inner)
    // The outer arc runs from outerFrom to outerTo and starts the path at its first point; an
    // angle of 0 becomes -90 degrees, straight up on screen.
    arcTo(box(w.outer), deg(outerFrom), deg(outerTo) - deg(outerFrom), true)
    // Straight edge to the inner end; x uses sin and y uses minus cos because angles run clockwise
    // from up in a y-down frame.
    lineTo(
        center.x + (w.inner * sin(innerTo)).toFloat(),
        center.y - (w.inner * cos(innerTo)).toFloat(),
    )
    // The inner arc runs back from innerTo to innerFrom with a negative sweep and continues the
    // current contour.
    arcTo(box(w.inner), deg(innerTo), deg(innerFrom) - deg(innerTo), false)
    // Closing adds the second straight edge back to the start of the outer arc.
    close()
}
