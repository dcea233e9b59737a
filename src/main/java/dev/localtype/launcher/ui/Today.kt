/*
 * Composes the day's note and the settings that feed it. TodayShelf remembers one TodayState,
 * reads the shown clock setup and hands both to TodayNoteView. That view runs a minute-aligned
 * refresh loop tied to the screen's lifecycle. From the clock setup and the state's facts it
 * builds the headline, the clock sentences and the body, then lays out the closing, writing or
 * no-line, the quiet action and the chip rows. The settings composables read fields of the same
 * TodayState and write back through its choose and forget methods. rememberNow and the refresh
 * loop share the same minute-boundary delay arithmetic.
 */
package dev.localtype.launcher.ui

import android.animation.ValueAnimator
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.ClockSetup
import dev.localtype.launcher.core.NewApps
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.today.BriefExtras
import dev.localtype.launcher.core.today.Markets
import dev.localtype.launcher.core.today.Segments
import dev.localtype.launcher.core.today.TodayNote
import dev.localtype.launcher.core.today.ZipCodes
import dev.localtype.launcher.system.HomeSettings
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.delay

// Consumes every pointer change of a gesture until no finger is pressed.
private val BriefingGestures = PointerInputEventHandler {
    // The Initial pass reaches this handler before the children's handlers, so consuming here
    // hides the whole gesture from them. The do-while consumes the final event too, the one where
    // the last finger lifts, and only then ends the loop.
    awaitEachGesture {
        do {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            event.changes.forEach { it.consume() }
        } while (event.changes.isNotEmpty() && event.changes.any { it.pressed })
    }
}

// Refreshes the note once a minute, waiting until the next minute boundary each time
// so it never drifts off the minute.
private suspend fun TodayState.observeToday(c: HomeController) {
    // The loop has no exit of its own; it stops only when the coroutine is cancelled, which the
    // suspending delay lets happen between refreshes.
    while (true) {
        refresh(c.shownApps)
        val minute = 60_000L
        // The wait runs to the next whole minute. At 15,000 ms past a minute it waits 45,000 ms.
        // Exactly on a boundary the remainder is 0, so it waits a full 60,000 ms.
        delay(minute - System.currentTimeMillis() % minute)
    }
}

/** The current time, moved on at each minute boundary while composed. */
@Composable
fun rememberNow(): Long {
    // With no key, the remembered value survives recomposition and starts at the time of the first
    // composition.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // A Unit key starts the effect once for as long as this call stays composed, and cancels it
    // when the call leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            val minute = 60_000L
            delay(minute - System.currentTimeMillis() % minute)
            // The time is read after the delay, so the value lands just past the boundary. Writing
            // it recomposes every reader of the returned value.
            now = System.currentTimeMillis()
        }
    }
    return now
}

const val BRIEFING_MS: Int = 260

/** One [TodayState] remembered for the composition, built from the current context. */
@Composable
fun rememberToday(): TodayState {
    val context = LocalContext.current
    // With no key, a new context does not rebuild the state; it is built once for this call site.
    return remember { TodayState.of(context) }
}

/**
 * Today's note as a leading shelf on the home screen. Nothing is shown when the shown clock has no note.
 */
@Composable
fun TodayShelf(controller: HomeController) {
    val state = rememberToday()
    val setup = shownClock(controller)
    // The early return composes nothing at all, not even the padded column.
    if (!setup.hasNote) return
    val landscape = LocalSplitHome.current
    // With the clock face off, the shelf shows the headline, gets top padding in portrait and
    // offers the adjust action.
    val hero = setup.face == ClockSetup.Face.OFF
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                // In split (landscape) home the shelf sits flush with the pane's start edge.
                start = if (landscape) 0.dp else 24.dp,
                top = if (hero && !landscape) 24.dp else 0.dp,
                end = 24.dp,
                bottom = 8.dp,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Without a clock face the shelf also gets a handler that opens the clock sheet.
        val openToday = remember(controller) { { controller.sheet = Sheet.Home } }
        // A handler exists only in the hero case. It reaches TodayNoteView as onAdjust and becomes
        // the "Adjust the clock" accessibility action. Remembering it by controller keeps the same
        // lambda across recompositions.
        val clockLine = if (hero) remember(controller) { { controller.sheet = Sheet.Clock } } else null
        // Suggestions, markets and new apps are all left off here, so the shelf shows at most the
        // headline, the clock sentences and the body.
        TodayNoteView(
            c = controller,
            today = state,
            onLongClick = openToday,
            headline = hero,
            suggestions = false,
            says = setup,
            onAdjust = clockLine,
        )
    }
}

/** The day's note: the headline, the clock's sentences and the body, the
 *  closing, writing or no-line, the quiet action, and the recent-app and
 *  pick chips. */
@Composable
fun TodayNoteView(
    c: HomeController,
    today: TodayState,
    onLongClick: (() -> Unit)?,
    onOpen: () -> Unit = {},
    headline: Boolean = true,
    suggestions: Boolean = true,
    refresh: Boolean = true,
    says: ClockSetup? = null,
    markets: Boolean = false,
    onAdjust: (() -> Unit)? = null,
    newApps: Boolean = false,
) {
    val palette = LocalPalette.current
    val lifecycleOwner = LocalLifecycleOwner.current
    if (refresh) {
        // Today's sources are collected while the screen is at least started;
        // the collection restarts when the shown apps or the clock's reads change.
        LaunchedEffect(lifecycleOwner, c.shownApps, says?.reads) {
            // repeatOnLifecycle cancels the loop when the screen drops below STARTED and starts it
            // again on return, so refresh runs at once when the screen comes back. A change of any
            // effect key cancels and relaunches the whole collection.
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { today.observeToday(c) }
        }
    }
    // The current time is only read when there is a clock setup to speak for.
    val now = if (says != null) rememberNow() else 0L
    // Sentences are collected in display order, and the list is rebuilt on every composition.
    val clockLine = mutableListOf<String>()
    if (says != null) {
        // With the clock face off, what would be shown with the time goes
        // into the note instead.
        val placed = if (says.face == ClockSetup.Face.OFF) ClockSetup.Place.WITH_TIME else null
        // Weather is asked for when it is pinned in the note, or when the face is off and weather
        // is among the with-time facts. Sun is asked for only in that face-off case. Passing now
        // lets the sky follow the minute ticks.
        val sky =
            rememberSky(
                ClockSetup.Fact.WEATHER in says.inNote || (placed != null && ClockSetup.Fact.WEATHER in says.withTime),
                placed != null && ClockSetup.Fact.SUN in says.withTime,
                now,
            )
        // The time's own facts come first: weather, sun, then the other sentences.
        if (placed != null) {
            // Weather, sun and the other with-time sentences are added only when the face is off,
            // because only then does placed get a value.
            if (ClockSetup.Fact.WEATHER in says.withTime) sky.weather?.let(clockLine::add)
            sky.sun?.let(clockLine::add)
            clockLine += rememberFactSentences(says, placed)
        }
        // Then what is pinned in the note: the date, then the weather.
        val inNote = says.inNote
        if (ClockSetup.Fact.DATE in inNote) {
            // The date is read fresh on each composition and formatted with the setup's chosen
            // date form.
            clockLine += TodayNote.dateSentence(LocalDate.now(), says.dateForm)
        }
        if (ClockSetup.Fact.WEATHER in inNote) sky.weather?.let(clockLine::add)
    }
    // Until the state has facts, the view shows nothing, chip rows included, although the clock
    // work above has already run.
    val facts = today.facts ?: return
    val align = c.align.textAlign
    val color = palette.text
    val style = Type.tile.copy(color = color, textAlign = align)
    val refs = SpanStyle(color = palette.secondary, fontStyle = Type.label.fontStyle)
    // The choice reads the controller's clock setup, not says. If worded is false the note uses
    // digits. Otherwise a WORDS face gives words and any other face gives spoken time.
    val phrase =
        when {
            !worded(c) -> TodayNote.TimeStyle.DIGITS
            c.clockSetup.face == ClockSetup.Face.WORDS -> TodayNote.TimeStyle.WORDS
            else -> TodayNote.TimeStyle.SPOKEN
        }
    val annotated =
        buildAnnotatedString {
            // The headline carries the date unless the clock setup leaves it
            // out of what is shown with the time.
            val dateCarried = says == null || ClockSetup.Fact.DATE in says.withTime
            for ((word, outer) in TodayNote.headlineParts(facts, phrase, dateCarried, c.clockSetup.before)) {
                // Outer parts are appended plain in the tile style. The other parts take the
                // secondary color and the label's font style.
                if (outer) append(word) else withStyle(refs) { append(word) }
            }
        }
    // The order is clock sentences first, then the body with only the in-note segments, or an
    // empty Segments when there is no setup, then the market extras. listOfNotNull drops all three
    // extras when markets is false.
    val sections =
        clockLine +
            TodayNote.body(facts, says?.segmentsIn(ClockSetup.Place.IN_NOTE) ?: Segments()) +
            listOfNotNull(
                if (markets) BriefExtras.soon(facts) else null,
                if (markets) today.marketLine() else null,
                if (markets) BriefExtras.since(today.lastVisit, facts) else null,
            )
    // A blank closing counts as no closing at all.
    val closing = today.closing?.takeUnless { it.isBlank() }
    val compose = markets && today.writing
    // The no-line is ignored unless markets is on.
    val noLine = today.noLine?.takeIf { markets }
    // Only the headline, sections, closing and aside lines decide whether the column appears. The
    // quiet line is not part of this check.
    if (TodayNote.hasVisibleContent(headline, sections, closing, compose || noLine != null)) {
        // With a handler, the note gets a 48dp minimum height and the same handler is passed
        // twice, each labelled "home menu". Without one, no touch target or minimum height is
        // added.
        val minUnit = Modifier.fillMaxWidth() then if (onLongClick != null) Modifier.heightIn(min = 48.dp).tappable(onLongClick, "home menu", onLongClick, "home menu", Role.Button) else Modifier
        // Merging descendants makes the screen reader treat the note as one node. The custom
        // action is attached only when onAdjust is given.
        Column(modifier = minUnit.semantics(mergeDescendants = true) { if (onAdjust != null) customActions = listOf(CustomAccessibilityAction("Adjust the clock") { onAdjust(); true }) }) {
            if (headline) {
                BasicText(
                    text = annotated,
                    modifier = Modifier.fillMaxWidth(),
                    style = style,
                )
            }
            // The sections run together as one paragraph, joined by single spaces.
            if (sections.isNotEmpty()) {
                BasicText(
                    text = sections.joinToString(" "),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = if (headline) 8.dp else 0.dp),
                    // Body weight, the note's own words — the reading
                    // register, not the label's editorial italic.
                    style = Type.body.copy(color = color, textAlign = align),
                )
            }
            val asideStyle = Type.body.copy(color = palette.secondary, fontStyle = Type.label.fontStyle, textAlign = align)
            // Motion is held still when reduced in settings or when animations
            // are off system-wide.
            val still = c.motion == HomeSettings.Motion.REDUCED || !ValueAnimator.areAnimatorsEnabled()
            closing?.let {
                val arrived =
                    if (markets && today.closingFresh) {
                        // The arriving treatment is applied only to a fresh closing in the market
                        // view, with today::closingShown handed to it as a callback.
                        Modifier.arriving(it, color, still, today::closingShown)
                    } else {
                        Modifier
                    }
                BasicText(
                    text = it,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp)
                                .semantics(mergeDescendants = false) {
                                    // A polite live region announces changes to this line without
                                    // interrupting speech already in progress.
                                    liveRegion = LiveRegionMode.Polite
                                }.then(arrived),
                    style = asideStyle,
                )
            } ?: run {
                // The run block executes only when closing is null, since let's block always
                // yields Unit. Writing takes precedence over the no-line.
                if (compose) {
                    // After five seconds the writing line switches to its slow wording.
                    var slow by remember { mutableStateOf(false) }
                    // The timer starts when the writing line first appears. It is cancelled if the
                    // branch leaves composition before five seconds pass.
                    LaunchedEffect(Unit) {
                        delay(5000L)
                        slow = true
                    }
                    BasicText(
                        text = TodayNote.writingLine(slow, today.loadingLocalType),
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(top = 4.dp)
                                    .semantics(mergeDescendants = false) {
                                        liveRegion = LiveRegionMode.Polite
                                    }.waiting(color, still),
                        style = asideStyle,
                    )
                } else if (noLine != null) {
                    BasicText(
                        text = noLine.text,
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(top = 4.dp)
                                    .semantics(mergeDescendants = false) {
                                        liveRegion = LiveRegionMode.Polite
                                    },
                        style = asideStyle,
                    )
                }
            }
            // At most one quiet line with its action; the calendar one is
            // skipped while the calendar offer is shown.
            if (markets) {
                // quiet may return null. A calendar quiet line is dropped while the calendar offer
                // is showing, so the two never appear together.
                TodayNote
                    .quiet(facts, sections)
                    ?.takeUnless { it == TodayNote.Quiet.CALENDAR && today.showCalendarOffer }
                    ?.let { quiet ->
                        BasicText(
                            text = quiet.text,
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .padding(top = 4.dp),
                            style = asideStyle,
                        )
                        // The action is drawn after its text, and tapping it goes through
                        // quietTap.
                        QuietAction(quiet.action, onClick = {
                            quietTap(onOpen, c, quiet)
                        })
                    }
            }
        }
    }
    // This row sits outside the note column, so it can show even when the note itself has nothing
    // visible, though never before facts exist.
    if (newApps) {
        // Recently added apps, recomputed when the shown apps change.
        val recents = remember(c.shownApps) { NewApps.recent(c.shownApps, System.currentTimeMillis()) }
        if (recents.isNotEmpty()) {
            val chipStyle = Type.body.copy(color = palette.secondary, fontStyle = Type.label.fontStyle)
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement =
                    when (c.align) {
                        HomeSettings.Align.START -> Arrangement.Start
                        HomeSettings.Align.END -> Arrangement.End
                        HomeSettings.Align.CENTER -> Arrangement.Center
                    },
                verticalArrangement = Arrangement.Center,
            ) {
                flowChips(recents, chipStyle, c, onOpen, palette)
            }
        }
    }
    // The chips appear only when suggestions are enabled for this view and the state holds at
    // least one pick.
    if (suggestions && today.picks.isNotEmpty()) {
        val chipStyle = Type.body.copy(color = palette.secondary, fontStyle = Type.label.fontStyle)
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement =
                when (c.align) {
                    HomeSettings.Align.START -> Arrangement.Start
                    HomeSettings.Align.END -> Arrangement.End
                    HomeSettings.Align.CENTER -> Arrangement.Center
                },
            verticalArrangement = Arrangement.Center,
        ) {
            pickChips(today, chipStyle, c, onOpen, palette)
        }
    }
}

private fun readFlag(flag: MutableState<Boolean>) = flag.value

private fun writeFlag(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

// Leave the note, then open Settings: the Clock section for a place-quiet note,
// the Privacy section otherwise.
private fun quietTap(
    onExit: () -> Unit,
    controller: HomeController,
    quiet: TodayNote.Quiet,
) {
    // The exit callback runs before the screen changes, so the note is left before Settings opens.
    onExit()
    controller.screen = Screen.SettingsPage(
        if (quiet == TodayNote.Quiet.PLACE) SettingsSection.CLOCK else SettingsSection.PRIVACY,
    )
}

// Lists this week's new apps as tappable labels, joined by ", " and " and ", ending with ".".
@Composable
private fun FlowRowScope.flowChips(
    appsThisWeek: List<AppEntry>,
    bodyStyle: TextStyle,
    controller: HomeController,
    onExit: () -> Unit,
    palette: Palette,
) {
    // The lead text gets the same 48dp minimum height as the app rows, so it lines up with them in
    // the flow.
    Box(Modifier.heightIn(min = 48.dp), contentAlignment = Alignment.CenterStart) {
        BasicText("New this week: ", style = bodyStyle)
    }
    appsThisWeek.forEachIndexed { i, app ->
        val sep = when {
            // The last index is checked first. One app gives "A.", two give "A and B.", and three
            // give "A, B and C.".
            i == appsThisWeek.lastIndex -> "."
            i == appsThisWeek.lastIndex - 1 -> " and "
            else -> ", "
        }
        Row(
            modifier = Modifier.heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val linkMod = Modifier
                .heightIn(min = 48.dp)
                .semantics(mergeDescendants = false) {
                    contentDescription = "${app.label}, new this week"
                }
            // A tap opens the app's tile and then calls onExit, in that order.
            Box(
                modifier = linkMod.tappable({
                    controller.open(Tile(app.target))
                    onExit()
                }, clickLabel = "open"),
                contentAlignment = Alignment.CenterStart,
            ) {
                BasicText(text = app.label, style = Type.row.copy(color = palette.text))
            }
            BasicText(sep, style = bodyStyle)
        }
    }
}

@Composable
private fun FlowRowScope.pickChips(
    state: TodayState,
    style: androidx.compose.ui.text.TextStyle,
    controller: HomeController,
    onAnyTap: () -> Unit,
    palette: Palette,
) {
    Box(Modifier.heightIn(min = 48.dp), contentAlignment = Alignment.CenterStart) {
        BasicText("May I suggest ", style = style)
    }

    // Each pick becomes a tappable label followed by its own separator box. The separator sits
    // outside the tap target, so only the name opens the app.
    state.picks.forEachIndexed { i, pick ->
        val app = pick.app
        Box(
            Modifier
                .heightIn(min = 48.dp)
                .semantics {
                    // The spoken label joins the app name to the pick's reason as worded by its
                    // why, given afterLabel.
                    contentDescription = "${app.label}, ${pick.why.say(pick.afterLabel)}"
                }
                .tappable(
                    {
                        controller.open(Tile(app.target))
                        // The pick's reason is recorded as taken only after the app has been
                        // opened, then the tap callback runs.
                        state.taken(pick.why)
                        onAnyTap()
                    },
                    "open",
                ),
            contentAlignment = Alignment.CenterStart,
        ) {
            BasicText(app.label, style = Type.row.copy(color = palette.text))
        }
        // Separator after each pick: "?" ends the list, " or " before the last one.
        val joiner = when (i) {
            // As in flowChips, the last index wins. One pick gives "A?", two give "A or B?", and
            // three give "A, B or C?".
            state.picks.lastIndex     -> "?"
            state.picks.lastIndex - 1 -> " or "
            else                      -> ", "
        }
        Box(Modifier.heightIn(min = 48.dp), contentAlignment = Alignment.CenterStart) {
            BasicText(joiner, style = style)
        }
    }
}

/** Settings for the Brief: showing it, suggestions, markets, the closing line, the kept record and the Gemma model. */
@Composable
fun BriefSettingsSection(
    today: TodayState,
    appList: List<AppEntry>,
    open: (AppEntry) -> Unit,
    everyApp: List<AppEntry>? = null,
    openGemma: () -> Unit = {},
) {
    Note(
        "A full page of the day, on the swipe you choose in Touch and gestures: the date, the sun, the moon, your next events, the alarm and the battery, then apps you may want. Nothing in it leaves the phone but the market symbols you type below. What the clock says is set in Clock.",
        Modifier.padding(vertical = 8.dp)
    )
    // The Brief is shown with the app list this section was given.
    TextAction("Show the Brief") { today.showBriefing(appList) }
    Spacer(Modifier.height(8.dp))
    ChoiceRow("May I suggest, in the Brief", listOf(true to "On", false to "Off"), today.suggest, today::chooseSuggest)
    if (today.suggest) {
        // Names the leaning learned so far, and points to the habits setting while it is off.
        val leaning = today.leaning?.let { " For you, $it matters most so far." } ?: ""
        Note(
            "With usage access, suggestions learn from the time of day, the app you just left and recent apps, over the ten days Android keeps." +
                leaning +
                (if (!today.rememberHabits) " Remember my app habits, in Privacy and data, helps them learn." else ""),
            Modifier.padding(vertical = 8.dp)
        )
    }
    MarketSettings(today)
    ClosingLineSettings(today)
    Note(
        "The Brief remembers when you last opened it and the battery then, to say what changed, and the closing lines of the last few days, to show them under Earlier. That stays in one small file on the phone, out of Export and the safety copy.",
        Modifier.padding(vertical = 8.dp)
    )
    // The forget action is offered only when there is a kept line or a last visit to forget.
    if (today.keptLines.isNotEmpty() || today.lastVisit != null) {
        TextAction("Forget earlier lines and the last look") { today.forgetBriefRecord() }
    }
    EntryRow("Gemma model", gemmaSummary(today), openGemma)
}

/** The place used for the sun and weather, with a line saying how it was read. */
@Composable
fun PlaceField(today: TodayState) {
    LabeledField(
        "Your place, for the sun and weather (US ZIP code, or latitude and longitude)",
        today.place,
        today::choosePlace
    )
    // A blank field is never parsed, so place is null for it.
    val place = if (today.place.isBlank()) null else today.placeFor(today.place)
    // The cases are checked in order. A ZIP code that parses but has no place gets its own hint,
    // ahead of the generic one. Locale.ROOT keeps a dot as the decimal sign on every device, so
    // 45.5234 prints as 45.52.
    val hint = when {
        today.place.isBlank() -> "Like 97214, or 45.52, -122.68. It never reads the phone's location; ZIP codes are looked up on the phone."
        place == null && ZipCodes.zipIn(today.place) != null -> "That ZIP code isn't in the phone's Census list. Try a nearby one."
        place == null -> "Not a US ZIP code or a latitude and longitude yet."
        place.zip != null -> "ZIP ${place.zip}, around %.2f, %.2f.".format(Locale.ROOT, place.lat, place.lon)
        else -> "%.2f, %.2f.".format(Locale.ROOT, place.lat, place.lon)
    }
    Note(hint, Modifier.padding(bottom = 8.dp))
}

/** The market symbols shown in the Brief, and which of them have no price yet. */
@Composable
private fun MarketSettings(today: TodayState) {
    LabeledField("Markets in the Brief (like S&P 500, AAPL, Bitcoin)", today.markets, today::chooseMarkets)
    // A symbol counts as missing when no held quote has exactly that symbol.
    val symbols = Markets.symbols(today.markets)
    val missing = symbols.filter { symbol -> today.quotes.none { it.symbol == symbol } }
    Note(
        "Up to five. Each time the Brief opens, it asks Yahoo Finance's public chart service for their delayed prices, one symbol to a request and nothing else. It's unofficial and needs no key, so it may stop answering; the server sees your connection's address." +
            (if (symbols.isNotEmpty() && missing.isNotEmpty()) " No price yet for ${missing.joinToString(", ")}." else ""),
        Modifier.padding(bottom = 8.dp)
    )
}

@Composable
fun RememberHabitsSettings(today: TodayState) {
    // Forgetting takes two steps. The first tap only sets this flag, which swaps the button for
    // the warning and its Forget and Cancel actions.
    var confirming by remember { mutableStateOf(false) }
    ChoiceRow(
        "Remember my app habits",
        listOf(true to "On", false to "Off"),
        today.rememberHabits,
        remember(today) { today::chooseRememberHabits },
    )
    Note(
        "Suggestions, Most used first and Petals by use learn from it. " +
            "On, it keeps fading counts on the phone, never a timeline: how often you " +
            "open each app from here, which app follows which, when you use each, what " +
            "you open for letters typed in All apps, and which suggestions you take. " +
            "Export and the safety copy leave them out.",
        Modifier.padding(vertical = 8.dp),
    )
    if (!confirming) {
        Actions {
            QuietAction("Forget my app habits", onClick = { confirming = true })
        }
    } else {
        Note(
            "Forget my app habits? This deletes the counts of the apps you open, " +
                "what suggestions learned from them and the Rose's petal sizes by " +
                "use. It can't be undone. Your tiles, groups and settings stay.",
            Modifier.padding(bottom = 4.dp).semantics { liveRegion = LiveRegionMode.Polite },
        )
        // Forget closes the confirmation before it clears the habits. Cancel only closes the
        // confirmation.
        Actions {
            TextAction(
                "Forget",
                onClick = {
                    confirming = false
                    today.forgetHabits()
                },
            )
            QuietAction("Cancel", onClick = { confirming = false })
        }
    }
    // Debuggable builds only: on demand, replays the suggestions against the
    // retained habits and lists each finding.
    if (today.debuggable) {
        Spacer(Modifier.height(8.dp))
        Actions { TextAction("How would suggestions have done?", onClick = { today.runReplay() }) }
        // Nothing is listed until a replay has produced findings.
        today.replay?.forEach { finding -> Note(finding, Modifier.padding(top = 4.dp)) }
    }
}

// Draws a labelled row of toggle chips, each with its own accessibility state.
@Composable
fun ToggleRow(label: String, items: List<Triple<String, Boolean, (Boolean) -> Unit>>) {
    val palette = LocalPalette.current
    // The outlines setting switches the chip style between a bordered look and an underlined look,
    // and changes the spacing.
    val outlines = LocalOutlines.current
    Column(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            BasicText(label, modifier = Modifier.padding(bottom = 2.dp), style = Type.row.copy(color = palette.text))
            // With outlines the bordered chips sit 4dp apart. Without them the wider 20dp gap
            // separates the plain labels.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(if (outlines) 4.dp else 20.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                items.forEach { (text, sel, onToggle) ->
                    // With outlines on, a selected chip gets a border and every chip gets horizontal
                    // padding; otherwise a selected chip is underlined. Both keep a 48dp minimum size.
                    val sized =
                        Modifier.heightIn(min = 48.dp).widthIn(min = 48.dp)
                            .then(if (sel && outlines) Modifier.border(1.dp, palette.accent) else Modifier)
                    // The border is part of sized, so it wraps the whole chip. The horizontal
                    // padding comes after tappable, so it lies inside the touch target.
                    Box(
                        modifier =
                            sized.semantics(mergeDescendants = false) {
                                contentDescription = "$label: $text"
                                toggleableState = ToggleableState(sel)
                                // The toggle state, the On or Off state text and the Checkbox role
                                // let a screen reader announce each chip as a checkbox.
                                stateDescription = if (sel) "On" else "Off"
                            }
                                .tappable(
                                    onClick = { onToggle(!sel) },
                                    clickLabel = if (sel) "turn off" else "turn on",
                                    role = Role.Checkbox,
                                )
                                .padding(horizontal = if (outlines) 10.dp else 0.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The underline is drawn before the 6dp bottom padding is applied, so its
                        // box includes that padding and the bar sits in the gap below the text.
                        BasicText(
                            text,
                            modifier =
                                Modifier.then(
                                    if (sel && !outlines) {
                                        Modifier.drawBehind {
                                            // The bar is 20dp wide and centered. For a 60dp-wide
                                            // label, w is 40dp, so the bar runs from 20dp to 40dp
                                            // along the bottom 2dp.
                                            val w = size.width - 20.dp.toPx()
                                            drawRect(palette.accent, topLeft = Offset(w / 2f, size.height - 2.dp.toPx()), size = Size(20.dp.toPx(), 2.dp.toPx()))
                                        }
                                    } else {
                                        Modifier
                                    }
                                ).padding(bottom = 6.dp),
                            style = Type.label.copy(color = if (sel) palette.accent else palette.secondary),
                        )
                    }
                }
            }
        }
        // A hairline closes the labelled group below the chips.
        Hairline()
    }
}
