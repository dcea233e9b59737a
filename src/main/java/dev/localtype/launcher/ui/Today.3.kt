package dev.localtype.launcher.ui

import android.animation.ValueAnimator
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.localtype.launcher.core.ClockSetup
import dev.localtype.launcher.core.NewApps
import dev.localtype.launcher.core.today.BriefExtras
import dev.localtype.launcher.core.today.Segments
import dev.localtype.launcher.core.today.TodayNote
import dev.localtype.launcher.system.HomeSettings
import kotlinx.coroutines.delay
import java.time.LocalDate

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
            // Collection is cancelled when the lifecycle drops below STARTED and starts again when
            // it returns.
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { observeToday(today, c) }
        }
    }
    // The current time is only read when there is a clock setup to speak for.
    val now = if (says != null) rememberNow() else 0L
    val clockLine = mutableListOf<String>()
    if (says != null) {
        // With the clock face off, what would be shown with the time goes
        // into the note instead.
        val placed = if (says.face == ClockSetup.Face.OFF) ClockSetup.Place.WITH_TIME else null
        // Weather is requested if either place asks for it, and sun only when the time's facts are
        // moved into the note.
        val sky =
            rememberSky(
                ClockSetup.Fact.WEATHER in says.inNote || (placed != null && ClockSetup.Fact.WEATHER in says.withTime),
                placed != null && ClockSetup.Fact.SUN in says.withTime,
                now,
            )
        // The time's own facts come first: weather, sun, then the other sentences.
        if (placed != null) {
            if (ClockSetup.Fact.WEATHER in says.withTime) sky.weather?.let(clockLine::add)
            // No separate SUN check is needed here, because the sun was only requested from
            // rememberSky when the face is off and SUN is in withTime.
            sky.sun?.let(clockLine::add)
            clockLine += rememberFactSentences(says, placed)
        }
        // Then what is pinned in the note: the date, then the weather.
        val inNote = says.inNote
        if (ClockSetup.Fact.DATE in inNote) {
            clockLine += TodayNote.dateSentence(LocalDate.now(), says.dateForm)
        }
        if (ClockSetup.Fact.WEATHER in inNote) sky.weather?.let(clockLine::add)
    }
    // With no facts yet, nothing below is drawn: no note, no new-app chips, no picks. The
    // collection effect above is started before this return, so the facts can still arrive.
    val facts = today.facts ?: return
    val align = c.align.textAlign
    val color = palette.text
    val style = Type.tile.copy(color = color, textAlign = align)
    val refs = SpanStyle(color = palette.secondary, fontStyle = Type.label.fontStyle)
    val phrase =
        when {
            // Digits unless the clock is worded. Words only for the WORDS face, and spoken
            // phrasing otherwise.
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
                if (outer) append(word) else withStyle(refs) { append(word) }
            }
        }
    // Order is clock sentences, then the body, then the market extras. A null extra is dropped by
    // listOfNotNull.
    val sections =
        clockLine +
            TodayNote.body(facts, says?.segmentsIn(ClockSetup.Place.IN_NOTE) ?: Segments()) +
            listOfNotNull(
                if (markets) BriefExtras.soon(facts) else null,
                if (markets) today.marketLine() else null,
                if (markets) BriefExtras.since(today.lastVisit, facts) else null,
            )
    // A blank closing counts as none, so the writing or no-line can show in its place.
    val closing = today.closing?.takeUnless { it.isBlank() }
    val compose = markets && today.writing
    // The no-line is only shown with markets on.
    val noLine = today.noLine?.takeIf { markets }
    // The writing line and the no-line count as one visible aside; the closing is checked on its
    // own.
    if (TodayNote.hasVisibleContent(headline, sections, closing, compose || noLine != null)) {
        // The 48 dp minimum height is applied only when the note is tappable.
        val minUnit = Modifier.fillMaxWidth() then if (onLongClick != null) Modifier.heightIn(min = 48.dp).tappable(onLongClick, "home menu", onLongClick, "home menu", Role.Button) else Modifier
        // The whole note is merged into one accessibility node. The adjust action is offered only
        // when a handler is given.
        Column(modifier = minUnit.semantics(mergeDescendants = true) { if (onAdjust != null) customActions = listOf(CustomAccessibilityAction("Adjust the clock") { onAdjust(); true }) }) {
            if (headline) {
                BasicText(
                    text = annotated,
                    modifier = Modifier.fillMaxWidth(),
                    style = style,
                )
            }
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
            // At most one aside is shown. A non-blank closing wins, then the writing line, then
            // the no-line.
            closing?.let {
                val arrived =
                    if (markets && today.closingFresh) {
                        arriving(Modifier, it, color, still, today::closingShown)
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
                                    // Polite, so a changed closing is announced without
                                    // interrupting current speech.
                                    liveRegion = LiveRegionMode.Polite
                                }.then(arrived),
                    style = asideStyle,
                )
            } ?: run {
                if (compose) {
                    // After five seconds the writing line switches to its slow wording.
                    var slow by remember { mutableStateOf(false) }
                    // Keyed on Unit, so the timer runs once while the writing line stays composed.
                    // If the line leaves and returns, `slow` is recreated as false and the five
                    // seconds start again.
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
                        QuietAction(quiet.action, onClick = {
                            quietTap(onOpen, c, quiet)
                        })
                    }
            }
        }
    }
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
                flowChips(recents, chipStyle, c, onOpen, palette, this)
            }
        }
    }
    // Picks show only when suggestions are on and there is at least one pick.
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
            pickChips(today, chipStyle, c, onOpen, palette, this)
        }
    }
}
