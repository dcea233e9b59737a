/*
 * Draws the marbles home, where every tile in every category becomes a disc whose size comes from
 * recent app opens or the controller's use order. MarblesHome reads open counts off the main
 * thread on each resume. It keeps the latest read in a file-level cache and turns it into a
 * diameter factor per tile key. GroupMarbles turns those factors into disc sizes, fits each name
 * to a width, breaks the marbles into rows and gets one cup height per row. Marble draws a single
 * disc resting on its row's floor line, lifts it while a press is held, and opens the app or its
 * sheet.
 */
package dev.localtype.launcher.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.Marbles
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.TileTarget
import dev.localtype.launcher.core.WindowSize
import dev.localtype.launcher.system.Apps
import dev.localtype.launcher.system.HabitBook
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.TodayReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.ceil

/** Home view that shows each category's apps as marbles, sized by recent use when app habits are kept. */
private val REM = 16.dp
/**
 * Smallest width a marble is given by Marbles.width and Marbles.widest, and the minimum height of
 * each marble's column.
 */
private val TARGET = 48.dp
/**
 * Horizontal padding on each side of a name; it is subtracted twice before measuring so the text
 * fits the padded width.
 */
private val PAD = 7.dp
/**
 * Space above the cup, added to the row's cup height.
 */
private val CUP_TOP = 4.dp
/**
 * Thickness of the floor line under each row; the disc is padded up by the same amount so it rests
 * on top of the line.
 */
private val FLOOR = 1.dp
/**
 * Stroke width of a disc's outline.
 */
private val RING = 1.5f.dp

/** Widest a marble's name may grow, in multiples of the label font size. */
private const val NAME_CAP_EM = 10.0
/** Line height of a marble's name, in multiples of the label font size. */
private const val NAME_LEADING = 1.08f

/** How long a press has to be held before its marble lifts. */
private const val LIFT_DELAY_MS = 80L
/**
 * Length of the lift and drop animation; reduced motion uses snap() instead.
 */
private const val LIFT_MS = 220
/** How far a lifted marble rises, in rems. */
private const val LIFT_REM = 0.3f

/** The last opens read, shown at once when the view comes back instead of waiting for a new read. */
@Volatile
private var lastMarbleOpens: Opens? = null

/**
 * Works out one diameter factor per tile key for all groups together, then hands each group to
 * GroupMarbles with the same map, so sizes compare across categories.
 */
@Composable
fun MarblesHome(controller: HomeController, host: HomeHost, reduceMotion: Boolean) {
  val context = LocalContext.current
  val lines = controller.lines
  val scroll = rememberScrollState()
  // Created once and reused by every read that follows a resume.
  val readers = remember { Apps(context) to TodayReader(context) }
  // Reuse the cached opens only while they were read under the current habits setting.
  var popularity by remember {
    // Null until a read finishes, and no sizing note is shown while it is null.
    mutableStateOf(
      lastMarbleOpens?.takeIf { it.kept == HabitBook.of(context).on },
    )
  }
  // Read off the main thread each time the home is resumed.
  LaunchedEffect(controller.resumes) {
    val (apps, today) = readers
    val fresh = withContext(Dispatchers.IO) { readOpensOrNull(context, apps, today) }
    // A failed read leaves both the cache and the shown sizes as they were.
    if (fresh != null) {
      lastMarbleOpens = fresh
      popularity = fresh
    }
  }
  // A separate effect on the same key, so the list jumps to the top on every resume without
  // waiting for the read.
  LaunchedEffect(controller.resumes) { scroll.scrollTo(0) }
  val current = popularity
  // Opens count for sizing only when habits are kept and there is something to count.
  val book = current?.takeIf { it.kept && (it.canCount || it.byPackage.isNotEmpty()) }
  // Flattened in display order, so its indices match opens and the zip below.
  val all = lines.flatMap { it.second }
  val counting = book != null
  val opens: List<Double?> =
    all.map {
      // When counting, an app missing from byPackage counts as 0.0 opens and a non-app tile gets
      // null; when not counting, every entry is null.
      if (counting) (it.target as? TileTarget.App)?.let { a -> current?.byPackage?.get(a.packageName) ?: 0.0 } else null
    }
  // A Boolean that only picks which note is shown below.
  val sized = Marbles.sized(opens, counting)
  // Without kept habits the marbles may still be ranked by the use order.
  val useOrder = controller.useOrder
  // Ranking applies only after a read, with habits not kept, and only when the use order ranks at
  // least one shown tile.
  val ranked = current != null && !current.kept && useOrder.ranksAny(all)
  val ranks =
    remember(all, opens, counting, useOrder, ranked) {
      // Kotlin's zip stops at the shorter list, so a tile with no matching entry gets no key and
      // falls back to Marbles.MIDDLE in GroupMarbles.
      all.zip(if (ranked) Marbles.byPlace(all, useOrder) else Marbles.diameters(opens, counting))
        .associate { it.first.key to it.second.toDouble() }
    }
  val density = LocalDensity.current
  // Distance past either scroll end that pastEnds is given together with controller::swipe.
  val pastEnd = with(density) { 96.dp.toPx() }
  val quiet by rememberUpdatedState(reduceMotion)
  HomeFrame(controller, host, HomeSwipes.Home.MARBLES) {
    // Nothing is drawn until the controller has loaded.
    if (!controller.loaded) return@HomeFrame
    if (lines.isEmpty()) {
      Column(
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) { EveryAppEmpty(controller) }
      return@HomeFrame
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
      // For example, a 400dp wide window that is not short uses 24dp edges, which leaves a 352dp
      // track for the marble rows.
      val edge = if (WindowSize(maxWidth.value, maxHeight.value).short) 16.dp else 24.dp
      val track = maxWidth - edge * 2
      Box(
        Modifier.fillMaxSize().padding(horizontal = edge).pastEnds(scroll, pastEnd, controller::swipe),
        contentAlignment = Alignment.TopStart,
      ) {
        Column(
          Modifier.fillMaxWidth().verticalScroll(scroll, enabled = scroll.maxValue > 0).padding(top = 4.dp, bottom = 16.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
        ) {
          // Keying by group name keeps each group's remembered widths and rows with that group
          // when the order of the groups changes.
          lines.forEach { (group, tiles) -> key(group) { GroupMarbles(controller, group, tiles, ranks, track, quiet) } }
          // A note explaining how the marbles were sized.
          when {
            current == null -> {}
            // Checked before the kept-habits cases, so the note about ranking wins whenever
            // ranking is in use.
            ranked -> Note("Larger marbles are the apps on screen longest in the last four weeks.", Modifier.padding(top = 12.dp))
            !current.kept -> Note(
              "For marbles sized by use, turn on Remember my app habits in Settings, Privacy and data.",
              Modifier.padding(top = 12.dp),
            )
            sized -> {
              Note("A marble's size follows its app's recent opens, weighted by recency.", Modifier.padding(top = 12.dp))
              // Without usage access, only this launcher's own opens are counted, so a way to
              // grant it is offered.
              if (!current.canCount) {
                Note("Only opens from LocalLauncher are counted.")
                QuietAction("Allow usage access") { host.openUsageAccess() }
              }
            }
            else -> Note("No recent opens recorded yet, so every marble is the same size.", Modifier.padding(top = 12.dp))
          }
        }
      }
    }
  }
}

/** A category's header followed by its marbles, broken into rows that fit the track. */
@Composable
private fun GroupMarbles(
  controller: HomeController,
  group: String,
  apps: List<Tile>,
  diameters: Map<String, Double>,
  track: Dp,
  reduceMotion: Boolean,
) {
  val palette = LocalPalette.current
  val density = LocalDensity.current
  val label = Type.label
  val nameStyle = label.copy(
    color = palette.text,
    textAlign = TextAlign.Center,
    lineHeight = label.fontSize * NAME_LEADING,
    lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None),
    lineBreak = LineBreak.Heading,
    hyphens = Hyphens.None,
  )
  // Disc sizes scale with the controller's size setting through rem.
  val rem = REM * controller.size.scale
  val measurer = rememberTextMeasurer(cacheSize = 64)
  val names = apps.map { controller.label(it) }
  // For example, a factor of 2.0 with a 16dp rem gives a 32dp disc.
  val discs = apps.map { (diameters[it.key] ?: Marbles.MIDDLE) * rem.value }
  val fontDp = with(density) { label.fontSize.toDp() }.value.toDouble()
  val span = track.value.toDouble()
  // The name cap is ten times the label size in dp, so a 14dp label caps names at 140dp before
  // widest applies the track and target.
  val widest = Marbles.widest(span, fontDp * NAME_CAP_EM, TARGET.value.toDouble())
  // Each marble is as wide as its disc or its name's longest line, whichever is wider.
  val widths =
    remember(names, discs, span, nameStyle, density) {
      // Names are measured within widest minus both pads, and never less than one pixel.
      val maxPx = with(density) { (widest - 2 * PAD.value).toFloat().dp.roundToPx() }.coerceAtLeast(1)
      names.mapIndexed { i, name ->
        val result = measurer.measure(
          name,
          nameStyle,
          constraints = Constraints(maxWidth = maxPx),
          density = density,
        )
        // The widest wrapped line sets the width; when there are no lines this is null and counts
        // as 0.
        val line = (0 until result.lineCount).maxOfOrNull { result.getLineRight(it) - result.getLineLeft(it) }
        // Rounded up to a whole pixel so the measured text is never narrower than it needs to be.
        val textDp = with(density) { ceil(line ?: 0f).toDp() }.value.toDouble()
        Marbles.width(textDp, discs[i], PAD.value.toDouble(), TARGET.value.toDouble(), widest)
      }
    }
  // Each row is a range of indices into apps, names, widths and discs.
  val rows = remember(widths, span) { Marbles.lines(widths, span) }
  // One cup height per row, indexed by row below.
  val cups = remember(rows, discs) { Marbles.cups(rows, discs) }
  // Rows follow the home's alignment setting.
  val arrangement = when (controller.align) {
    HomeSettings.Align.START -> Arrangement.Start
    HomeSettings.Align.CENTER -> Arrangement.Center
    HomeSettings.Align.END -> Arrangement.End
  }
  Column(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
    BasicText(
      group,
      Modifier.padding(top = 4.dp, bottom = 2.dp),
      style = Type.readout.copy(color = palette.secondary),
    )
    rows.forEachIndexed { row, range ->
      Row(Modifier.fillMaxWidth(), horizontalArrangement = arrangement) {
        for (i in range) {
          key(apps[i].key) {
            Marble(
              controller,
              apps[i],
              group,
              names[i],
              nameStyle,
              widths[i].dp,
              discs[i].dp,
              cups[row].dp,
              rem,
              reduceMotion,
            )
          }
        }
      }
    }
  }
}

/** One app: a disc resting in a cup of the row's height, with its name below. */
@Composable
private fun Marble(
  controller: HomeController,
  tile: Tile,
  group: String,
  name: String,
  nameStyle: TextStyle,
  width: Dp,
  disc: Dp,
  cup: Dp,
  rem: Dp,
  reduceMotion: Boolean,
) {
  val palette = LocalPalette.current
  val touch = LocalTouch.current
  // An icon is shown only when list icons are on and Marbles.icon gives a size for this disc.
  val icon = if (controller.listIcons) Marbles.icon(disc.value.toDouble())?.dp else null
  val look = when {
    icon != null -> rememberLook(controller, tile, icon)
    // Without an icon, a 24dp look is still loaded when colors come from apps, so that its hue can
    // fill the disc.
    controller.colors == HomeSettings.Colors.APPS -> rememberLook(controller, tile, 24.dp)
    else -> null
  }
  // With no hue, the disc is filled with the background color.
  val fill = hueOf(controller, group, look)?.let { readable(it, false) } ?: palette.background
  // Null when no icon is shown, so no bitmap is made for discs without icons.
  val image = remember(look?.icon, icon) { if (icon != null) look?.icon?.asImageBitmap() else null }
  var lifted by remember { mutableStateOf(false) }
  // For example, a 16dp rem lifts the disc by 4.8dp.
  val lift by animateDpAsState(
    if (lifted && !reduceMotion) rem * LIFT_REM else 0.dp,
    if (reduceMotion) snap() else tween(LIFT_MS),
    label = "lift",
  )
  Column(
    Modifier
      .width(width)
      .heightIn(min = TARGET)
      .pointerInput(touch, reduceMotion) {
        // With reduced motion no lift gesture is installed.
        if (reduceMotion) return@pointerInput
        awaitEachGesture {
          // Unconsumed is not required, so presses that tappable also handles still reach this
          // gesture.
          awaitFirstDown(requireUnconsumed = false)
          // A press held past the delay lifts the marble until it is released.
          if (withTimeoutOrNull(LIFT_DELAY_MS) { waitForUpOrCancellation() ?: Unit } == null) {
            lifted = true
            // The disc drops on release or on cancel alike.
            waitForUpOrCancellation()
            lifted = false
          }
        }
      }
      .semantics { customActions = tileActions(controller, tile, false) }
      .tappable({ controller.open(tile) }, "open", { controller.sheet = Sheet.ForTile(tile) }, "more actions"),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // The row's cup height plus the space above it and the floor line, so every disc in a row sits
    // on the same floor.
    Box(
      Modifier
        .fillMaxWidth()
        .height(CUP_TOP + cup + FLOOR)
        .drawBehind {
          val stroke = FLOOR.toPx()
          // Drawn half a stroke above the bottom edge so the whole line stays inside the box.
          val y = size.height - stroke / 2
          drawLine(palette.hairline, Offset(0f, y), Offset(size.width, y), stroke)
        },
      contentAlignment = Alignment.BottomCenter,
    ) {
      // The lift is read in the offset lambda, so the disc moves up by a negative y while its
      // layout size does not change.
      Box(
        Modifier
          .padding(bottom = FLOOR)
          .offset { IntOffset(0, -lift.roundToPx()) }
          .size(disc)
          .drawBehind {
            val ring = RING.toPx()
            // The radius is pulled in by half the ring so the outline is not clipped at the edges.
            val radius = size.minDimension / 2 - ring / 2
            drawCircle(fill, radius)
            drawCircle(palette.text, radius, style = Stroke(ring))
          },
        contentAlignment = Alignment.Center,
      ) {
        if (icon != null && image != null) {
          // The icon is drawn centered on the disc with no content description.
          Image(image, null, Modifier.size(icon))
        }
      }
    }
    // The same PAD is used here as in measuring, so the name wraps as it was measured.
    BasicText(
      name,
      Modifier.fillMaxWidth().padding(PAD, 3.dp, PAD, 6.dp),
      style = nameStyle,
    )
  }
}
