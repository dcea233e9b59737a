/*
 * Builds the Arrivals Home screen, which lists apps by weighted recent opens from the habit book,
 * or by a use order when opens aren't kept, plus helpers that draw and size the rule and icon
 * marks ahead of app names. ArrivalsHome runs readOpens off the main thread on each resume and
 * caches the result in lastOpens, so a later Home shows the last counts at once. The Opens result
 * decides both row order and which note appears below the list. listMarksWidth adds up the same
 * widths ListMarks draws, so remarks can be indented to sit under the names.
 */
package dev.localtype.launcher.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Board
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.UseOrder
import dev.localtype.launcher.system.AppIcons
import dev.localtype.launcher.system.Apps
import dev.localtype.launcher.system.HabitBook
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.TodayReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.ZoneId

/**
 * The order apps were used in: by recorded opens when habits are kept, otherwise by usage time.
 */
fun readUseOrder(
    context: Context,
    apps: Apps,
    reader: TodayReader,
    fold: Boolean,
): UseOrder {
    val book = HabitBook.of(context)
    // With fold set, launches are folded into the book first via readOpens and those opens are
    // used; otherwise the book's stored opens are taken as they are. When the book is off, the
    // order falls back to usage time, and a null from either source becomes an empty order.
    return if (book.on) UseOrder.byOpens(if (fold) readOpens(context, apps, reader).byPackage else book.opens() ?: emptyMap())
    else UseOrder.byTime(apps.mostUsedPackages() ?: emptyList())
}

/**
 * Last opens read, so a return to Home shows them before the next read finishes.
 */
@Volatile
private var lastOpens: Opens? = null

/**
 * Home listing apps by recent opens, or by use order when opens aren't counted.
 */
@Composable
fun ArrivalsHome(c: HomeController, host: HomeHost) {
    val palette = LocalPalette.current
    val context = LocalContext.current
    val arranged = c.arranged.flatMap { it.second }
    val scrollState = rememberScrollState()

    val readers = remember { Apps(context) to TodayReader(context) }

    // The cached opens are reused only if their kept flag still matches the current habit setting,
    // so a setting change since the last read shows no stale counts.
    var opens by remember { mutableStateOf(lastOpens?.takeIf { it.kept == HabitBook.of(context).on }) }
    // Keyed on c.resumes, so the read reruns each time that value changes; a null result leaves
    // the shown opens as they were.
    LaunchedEffect(c.resumes) {
        val (apps, reader) = readers
        val read: Opens? = withContext(Dispatchers.IO) { readOpens(context, apps, reader) }
        if (read != null) {
            lastOpens = read
            opens = read
        }
    }
    val shown = opens
    // Counts are shown only when opens are kept and either usage can be read or some opens exist;
    // for example kept, canCount false and an empty map gives false, so rows fall back to the
    // uncounted order and the "No recent opens" note.
    val keep = shown != null && shown.kept && (shown.canCount || shown.byPackage.isNotEmpty())

    val rows = Board.rows(
        arranged,
        c::label,
        c::lineOf,
        c::kind,
        if (keep) shown.byPackage else null,
    )

    // When counts aren't shown, c.useOrder is used only if habits are off; before the first read,
    // or when kept with nothing to count, UseOrder.EMPTY is passed.
    val ordered = if (keep) Board.mostOpened(rows)
    else Board.uncounted(rows, if (shown != null && !shown.kept) c.useOrder else UseOrder.EMPTY)

    val pastEndPx = with(LocalDensity.current) { 96.dp.toPx() }
    val markHeight = nameMarkHeight(Type.row)
    val marksWidth = c.listMarksWidth(markHeight)

    HomeFrame(c, host, HomeSwipes.Home.ARRIVALS) {
        // pastEnds gets the scroll state and a 96 dp threshold in pixels, and hands swipes on to
        // c::swipe.
        BoxWithConstraints(Modifier.fillMaxSize().padding(horizontal = 24.dp).pastEnds(scrollState, pastEndPx, c::swipe)) {
            Column(
                Modifier.fillMaxWidth().verticalScroll(scrollState, enabled = scrollState.maxValue > 0),
            ) {
                Column(
                    Modifier.fillMaxWidth().heightIn(min = this@BoxWithConstraints.maxHeight).padding(bottom = 8.dp),
                ) {
                    // The empty view appears only once c.loaded is true and no row is left to
                    // show.
                    if (c.loaded && ordered.isEmpty()) {
                        EveryAppEmpty(c)
                    }
                    for (row in ordered) {
                        // Keying by tile keeps each row's composition tied to its app when the
                        // order changes between reads.
                        key(row.tile.key) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp)
                                    .semantics { customActions = tileActions(c, row.tile, false) }
                                    .tappable(
                                        { c.open(row.tile) }, "open",
                                        { c.sheet = Sheet.ForTile(row.tile) }, "more actions",
                                    )
                                    .padding(vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Row {
                                        ListMarks(c, row.tile, row.line, markHeight)
                                        Lines(row.name, Type.row.copy(color = palette.text), Modifier.fillMaxWidth())
                                    }
                                    // Lined up under the name, past the marks.
                                    row.remark?.let {
                                        BasicText(
                                            it,
                                            Modifier.padding(start = marksWidth),
                                            Type.readout.copy(color = palette.secondary),
                                        )
                                    }
                                }
                                // Rows carry a count only when opens were passed to Board.rows,
                                // that is when keep is true.
                                row.opens?.let { count ->
                                    val highlighted = Board.count(count)
                                    BasicText(
                                        highlighted,
                                        Modifier
                                            .padding(start = 16.dp)
                                            .clearAndSetSemantics { contentDescription = "$count recent opens, weighted by recency" },
                                        Type.row.copy(color = palette.text, fontFeatureSettings = "lnum, tnum", textAlign = TextAlign.End),
                                    )
                                }
                            }
                        }
                    }

                    when {
                        // Before the first read nothing is said, since it isn't yet known whether
                        // opens are kept.
                        shown == null -> {}
                        !shown.kept -> Note(
                            "For counts, turn on Remember my app habits in Settings, Privacy and data.",
                            Modifier.padding(top = 16.dp),
                        )
                        keep -> {
                            Note("Recent opens, weighted by recency. Counts fade by half every 30 days.", Modifier.padding(top = 16.dp))
                            // Without usage access, only opens made from this launcher reach the
                            // book, so the user is offered the usage access screen.
                            if (!shown.canCount) {
                                Note("Only opens from LocalLauncher are counted.")
                                QuietAction("Allow usage access", onClick = { host.openUsageAccess() })
                            }
                        }
                        else -> Note("No recent opens recorded yet.", Modifier.padding(top = 16.dp))
                    }
                }
            }
        }
    }
}

/**
 * Folds launches newer than the habit book's last fold into it when usage can be read, then
 * returns the book's opens.
 */
fun readOpens(context: Context, apps: Apps, reader: TodayReader): Opens {
    val book = HabitBook.of(context)
    // With habits off nothing is read or folded, and both flags come back false.
    if (!book.on) return Opens(kept = false, canCount = false, byPackage = emptyMap())
    val canCount = apps.canReadUsage()
    if (canCount) {
        // Usage is forgotten on the reader before launches are read.
        reader.forgetUsage()
        val zone = ZoneId.systemDefault()
        // With no earlier fold the cutoff is 0, so every launch counts as new.
        val through = book.current()?.through ?: 0L
        reader.launches(apps, zone)
            ?.takeIf { launches -> launches.any { it.at.atZone(zone).toInstant().toEpochMilli() > through } }
            ?.let { book.fold(it, zone) }
    }
    // Opens are read from the book whether or not a fold just happened, so stored counts still
    // show without usage access.
    return Opens(kept = true, canCount = canCount, byPackage = book.opens() ?: emptyMap())
}

/** Whether list rows show app icons. */
val HomeController.listIcons: Boolean get() = looksApply && icons && variant.icons

/** Whether list rows show the colored rule. */
val HomeController.listColors: Boolean get() = looksApply && colors != HomeSettings.Colors.OFF && variant.colors

/**
 * The width [ListMarks] reserves ahead of the name — zero where nothing of the sort shows.
 */
fun HomeController.listMarksWidth(height: Dp, rule: Boolean = true): Dp =
    (if (rule && listColors) MARK_RULE + MARK_RULE_GAP else 0.dp) +
        (if (listIcons) height + MARK_ICON_GAP else 0.dp)

/**
 * These sizes are shared by ListMarks and listMarksWidth, so the drawn marks and the reserved
 * indent stay equal.
 */
private val MARK_RULE: Dp = 3.dp
private val MARK_RULE_GAP: Dp = 8.dp
private val MARK_ICON_GAP: Dp = 10.dp

/** The height of one line of [style], measured on "Hg". */
@Composable
fun nameMarkHeight(style: TextStyle): Dp {
    // "Hg" has both a tall letter and a descender, so the line top-to-bottom span covers the full
    // glyph height of the style.
    val measurer = rememberTextMeasurer(cacheSize = 4)
    val density = LocalDensity.current
    // Measured again only when the style or the density changes.
    return remember(style, density) {
        val laid = measurer.measure("Hg", style, maxLines = 1)
        density.run { (laid.getLineBottom(0) - laid.getLineTop(0)).toDp() }
    }
}

/**
 * A name with the list marks ahead of it where icons or colors are on.
 */
@Composable
fun MarkedName(
    c: HomeController,
    tile: Tile,
    line: String,
    text: String,
    style: TextStyle,
    height: Dp,
    align: HomeSettings.Align = HomeSettings.Align.START,
    maxLines: Int = 2,
) {
    // With neither mark on, the name is laid out alone across the full width.
    if (!c.listIcons && !c.listColors) {
        Lines(text, style, Modifier.fillMaxWidth(), maxLines)
        return
    }
    val arrangement = when (align) {
        HomeSettings.Align.START -> Arrangement.Start
        HomeSettings.Align.CENTER -> Arrangement.Center
        HomeSettings.Align.END -> Arrangement.End
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = arrangement, verticalAlignment = Alignment.Top) {
        ListMarks(c, tile, line, height)
        // Only start alignment stretches the text; for center or end it keeps its own width, so
        // the row arrangement can move marks and name together.
        Lines(text, style, Modifier.weight(1f, fill = align == HomeSettings.Align.START), maxLines)
    }
}

/** The colored rule and the app icon shown ahead of a name, each only where it is turned on. */
@Composable
fun ListMarks(
    c: HomeController,
    tile: Tile,
    line: String,
    height: Dp,
    look: AppIcons.Look? = null,
    given: Boolean = false,
    rule: Boolean = true,
) {
    val listIcons = c.listIcons
    val showRule = rule && c.listColors
    if (!listIcons && !showRule) return
    // A look handed in is used as is; otherwise it is only fetched when an icon or an app hue needs it.
    val shownLook = when {
        given -> look
        // No look is fetched when icons are off and the rule either isn't shown or isn't colored
        // by app.
        !listIcons && (!showRule || c.colors != HomeSettings.Colors.APPS) -> null
        else -> rememberLook(c, tile, height)
    }
    if (showRule) {
        val hue = hueOf(c, line, shownLook)
        // A missing hue still leaves an empty rule-sized box, so names stay lined up with rows
        // that have one.
        Box(
            Modifier.size(MARK_RULE, height)
                .then(if (hue != null) Modifier.background(readable(hue, false)) else Modifier),
        )
        Spacer(Modifier.width(MARK_RULE_GAP))
    }
    if (listIcons) {
        val icon = shownLook?.icon
        // The bitmap is converted again only when the look's icon changes.
        val bitmap = remember(icon) { shownLook?.icon?.asImageBitmap() }
        // The icon slot is kept even without a bitmap, so names keep the indent listMarksWidth
        // reports.
        Box(Modifier.size(height)) {
            if (bitmap != null) Image(bitmap, null, Modifier.size(height))
        }
        Spacer(Modifier.width(MARK_ICON_GAP))
    }
}
