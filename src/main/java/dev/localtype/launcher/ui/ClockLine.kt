package dev.localtype.launcher.ui

import android.Manifest
import android.text.format.DateFormat
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.localtype.launcher.core.ClockFit
import dev.localtype.launcher.core.ClockLine
import dev.localtype.launcher.core.ClockSetup
import dev.localtype.launcher.core.WordClock
import dev.localtype.launcher.core.today.Sky
import dev.localtype.launcher.core.today.TodayNote
import dev.localtype.launcher.core.today.Weather
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale

/** The name each fact shows in the settings rows. */
val factNames = mapOf(
    ClockSetup.Fact.DATE to "Date",
    ClockSetup.Fact.WEATHER to "Weather",
    ClockSetup.Fact.SUN to "Sun",
    ClockSetup.Fact.MOON to "Moon",
    ClockSetup.Fact.NEXT_EVENT to "Next event",
    ClockSetup.Fact.ALARM to "Alarm",
    ClockSetup.Fact.BATTERY to "Battery",
)

/** Where a fact can be said. */
val placeNames = listOf(
    ClockSetup.Place.OFF to "Off",
    ClockSetup.Place.WITH_TIME to "With the time",
    ClockSetup.Place.IN_NOTE to "In the note",
)

/** A plain pair for the on/off rows. */
private val offOn = listOf(false to "Off", true to "On")

/** One per quarter word ("Quarter ..."). */
private val beforeNames = WordClock.Before.entries.map { it to "Quarter ${it.word}" }

/**
 * The weather and sun sentences for [now]. Nothing is fetched unless
 * [weather] or [sun] is asked for; the fetch runs while the home is
 * started. A sentence is null when its place is not the one chosen.
 */
@Composable
fun rememberSky(weather: Boolean, sun: Boolean, now: Long): SkySaid {
    // When neither weather nor sun is asked for, nothing is remembered and no fetch is started.
    if (!weather && !sun) return SkySaid(null, null)
    val context = LocalContext.current
    val state = remember { ClockLineState.of(context) }
    val today = rememberToday()
    val lifecycleOwner = LocalLifecycleOwner.current
    // The fetch restarts when the owner, the weather choice or the chosen place changes; the sun
    // choice is not a key. repeatOnLifecycle cancels the fetch when the home stops and runs it
    // again on start.
    LaunchedEffect(lifecycleOwner, weather, today.place) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            rememberSkyFetch(state, today.place, weather)
        }
    }
    val zone = ZoneId.systemDefault()
    val ldt = LocalDateTime.ofInstant(Instant.ofEpochMilli(now), zone)
    // The looked-up place counts only while it was looked up for the place now chosen.
    val place = state.place.takeIf { state.placeFor == today.place }
    // A forecast counts only when its place equals the chosen place after Weather.rounded, so a
    // forecast left from an earlier place is not said.
    val weatherSaid = if (!weather || place == null) null else
        state.forecast?.takeIf { it.place == Weather.rounded(place.lat, place.lon) }
            ?.let { Weather.phrase(it, ldt.atZone(zone)) }
    val sunSaid = if (!sun || place == null) null else run {
        val todaySun = Sky.sun(ldt.toLocalDate(), place.lat, place.lon, zone)
        // Tomorrow's sunrise is handed in so that after today's sunset the next sun event can
        // still be named.
        val tomorrow = Sky.sun(ldt.toLocalDate().plusDays(1), place.lat, place.lon, zone)
        TodayNote.sunNext(todaySun, tomorrow.rise, ldt, DateFormat.is24HourFormat(context))
    }
    return SkySaid(weatherSaid, sunSaid)
}

/**
 * The note's sentences for the facts set to [place]; the date is left
 * out, the line says it itself.
 */
@Composable
fun rememberFactSentences(
    setup: ClockSetup,
    place: ClockSetup.Place,
): List<String> {
    // The sun is forced off here; rememberSky says it, and the date is left to the clock's line.
    val segments = setup.segmentsIn(place).copy(sun = false)
    // Weather and sun are not checked here, since rememberSky says those. With none of the
    // remaining facts set, the facts are not even asked for.
    if (!(segments.moon || segments.calendar || segments.alarm || segments.battery)) return emptyList()
    // No facts yet means no sentences, not an error.
    val facts = rememberToday().facts ?: return emptyList()
    return TodayNote.body(facts, segments)
}

/**
 * The clock's line: the date, the sky's sentences and the facts set to
 * go with the time. Null when nothing goes with the time.
 */
@Composable
fun rememberClockLine(setup: ClockSetup, now: Long, lower: Boolean, digitalDate: String? = null): String? {
    val woven = setup.withTime
    // Nothing set to go with the time gives null and skips the sky lookup.
    if (woven.isEmpty()) return null
    val said = rememberSky(woven.contains(ClockSetup.Fact.WEATHER), woven.contains(ClockSetup.Fact.SUN), now)
    val sentences = rememberFactSentences(setup, ClockSetup.Place.WITH_TIME)
    val withDate = woven.contains(ClockSetup.Fact.DATE)
    // The digital face hands in its own date text.
    if (digitalDate != null)
        // The digital face's date is dropped when the date is not set to go with the time; the
        // other parts still go through.
        return ClockLine.digital(digitalDate.takeIf { withDate }, said.weather, said.sun, sentences)
    val today = LocalDateTime.ofInstant(
        Instant.ofEpochMilli(now), ZoneId.systemDefault(),
    ).toLocalDate()
    // LONG builds its words from the LocalDate. The other forms use the platform's best pattern
    // for the form's skeleton in the default locale, prefixed with "on ".
    return when {
        !withDate -> ClockLine.textOf(null, said.weather, said.sun, lower, sentences)
        setup.dateForm == ClockSetup.DateForm.LONG ->
            ClockLine.text(today, said.weather, said.sun, lower, sentences)
        else -> ClockLine.textOf(
            "on " + DateFormat.format(DateFormat.getBestDateTimePattern(Locale.getDefault(), setup.dateForm.skeleton), now),
            said.weather, said.sun, lower, sentences,
        )
    }
}

/**
 * The clock's line under the face, in the secondary color and the
 * face's alignment. Its width never exceeds [timeWidth] when given;
 * then the date part is sized down to fit, at most 0.64 of [timeSize].
 */
@Composable
fun ClockSaysLine(
    text: String?,
    lower: Boolean,
    style: TextStyle,
    align: TextAlign,
    timeWidth: Int? = null,
    timeSize: Float = Float.MAX_VALUE,
    top: Dp = 4.dp,
) {
    val palette = LocalPalette.current
    val measurer = rememberTextMeasurer()
    val base = style.copy(color = palette.secondary, fontStyle = FontStyle.Normal, textAlign = align)
    // A null or blank line shows nothing, not even the top padding.
    if (text.isNullOrBlank()) return
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxWidth().padding(top = top)) {
        // The width is the smaller of the room given and the time's width, and never below 1 px.
        val limit = maxOf(minOf(constraints.maxWidth, timeWidth ?: constraints.maxWidth), 1)
        // Next to a measured time, the line takes the largest size at which its date part fits.
        val fitted = if (timeWidth == null) base else {
            // The date part is the text before the first period, with the period put back unless
            // [lower]. For "Monday, 3 June. Rain later." it is "Monday, 3 June.". With no period,
            // the whole text is measured.
            val date = text.substringBefore('.') + if (!lower) "." else ""
            val size = remember(date, limit, base, timeSize, density) {
                // The cap is the smaller of the style's size and 0.64 of the time's size. A 20 sp
                // style next to a 40 sp time gives min(20, 25.6) = 20. With the default timeSize
                // the style's size is the cap.
                ClockLine.dateSize(minOf(base.fontSize.value, timeSize * 0.64f)) { size, lines ->
                    with(measurer) {
                        val layout = measure(date, base.copy(fontSize = size.sp), constraints = Constraints(maxWidth = limit))
                        // A size fits when the date takes no more than the allowed lines and does
                        // not overflow the width.
                        layout.lineCount <= lines && !layout.hasVisualOverflow
                    }
                }
            }
            base.copy(fontSize = size.sp)
        }
        val edge = when (align) {
            TextAlign.Center -> Alignment.TopCenter
            TextAlign.End -> Alignment.TopEnd
            else -> Alignment.TopStart
        }
        // The text is given exactly the limit's width, so the box alignment places it under the
        // face.
        BasicText(text, Modifier.width(with(density) { limit.toDp() }).align(edge), style = fitted)
    }
}

/** A chooser, as a line when [table] is set, otherwise as a row. */
@Composable
private fun <T> ClockChoice(
    table: Boolean,
    label: String,
    choices: List<Pair<T, String>>,
    chosen: T,
    onChoose: (T) -> Unit,
) {
    if (table) ChoiceLine(label, choices, chosen, onChoose)
    else ChoiceRow(label, choices, chosen, onChoose)
}

/**
 * The clock's settings rows: the face and its shape, then where each
 * fact is said.
 */
@Composable
fun ClockRows(c: HomeController, table: Boolean) {
    val palette = LocalPalette.current
    val setup = c.clockSetup
    val today = rememberToday()
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Where Next event goes once calendar access is granted.
    var pendingPlace by remember { mutableStateOf<ClockSetup.Place?>(null) }
    val calendarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        today.calendarAnswered()
        val to = pendingPlace
        pendingPlace = null
        if (granted && to != null) {
            // This reads the controller's current setup, not the one captured at composition, so
            // changes made while the dialog was open are kept.
            c.chooseClockSetup(c.clockSetup.with(ClockSetup.Fact.NEXT_EVENT, to))
        }
    }

    fun set(face: ClockSetup.Face, shape: ClockSetup.Shape) {
        // Each change starts from the controller's current setup, so changes made in quick
        // succession do not overwrite one another.
        c.chooseClockSetup(c.clockSetup.withShape(face, shape))
    }

    ClockChoice(table, "Clock", clockFaceNames(), setup.face, c::chooseClockFace)
    val face = setup.face
    if (face.worded) {
        ClockChoice(table, "Before the hour", beforeNames, setup.before) {
            c.chooseClockSetup(c.clockSetup.copy(before = it))
        }
    }
    if (face != ClockSetup.Face.OFF) {
        val current = setup.shape(face)
        SizeRow(current.size) { set(face, current.copy(size = it)) }
        ClockChoice(table, "Fill the width", offOn, current.fill) { set(face, current.copy(fill = it)) }
        if (face.worded) {
            val own = ClockFit.ownLines(face)
            // "Four" is offered only to a face whose own line count is four.
            val lines = listOfNotNull(2 to "Two", 3 to "Three", if (own == 4) 4 to "Four" else null)
            // A face with no lines chosen shows its own count as chosen.
            ClockChoice(table, "Lines", lines, current.lines ?: own) { set(face, ClockFit.withLines(face, current, it)) }
            ClockChoice(table, "Numbers stand out", offOn, current.numbersStandOut) { set(face, current.copy(numbersStandOut = it)) }
        }
        ClockChoice(table, "Accent", offOn, current.accent) { set(face, current.copy(accent = it)) }
        ClockChoice(
            table,
            "Align",
            listOf(
                ClockSetup.Align.HOME to "Home's",
                ClockSetup.Align.START to if (rtl) "Right" else "Left",
                ClockSetup.Align.CENTER to "Center",
                ClockSetup.Align.END to if (rtl) "Left" else "Right",
            ),
            current.align,
        ) { set(face, current.copy(align = it)) }
        // A face missing from the names list falls back to "This face".
        val who = clockFaceNames().firstOrNull { it.first == face }?.second ?: "This face"
        Note("$who keeps its own shape; the other faces keep theirs.", Modifier.padding(vertical = 8.dp))
    }

    BasicText(
        "What it says",
        Modifier.padding(top = 16.dp, bottom = 4.dp).semantics { heading() },
        style = Type.title.copy(color = palette.text),
    )
    Note("Each one off, with the time on the clock's own line, or in the note under the clock.", Modifier.padding(bottom = 4.dp))
    Hairline()
    ClockSetup.Fact.entries.forEach { fact ->
        val place = setup.placeOf(fact)
        ClockChoice(table, factNames.getValue(fact), placeNames, place) { to ->
            // Next event needs calendar access first; the place waits for the answer.
            if (fact == ClockSetup.Fact.NEXT_EVENT &&
                to != ClockSetup.Place.OFF && !today.canReadCalendar
            ) {
                // The chosen place is held until the permission answer arrives; it is applied only
                // if access is granted.
                pendingPlace = to
                calendarLauncher.launch(Manifest.permission.READ_CALENDAR)
            } else {
                c.chooseClockSetup(c.clockSetup.with(fact, to))
            }
        }
        when (fact) {
            ClockSetup.Fact.DATE -> if (place != ClockSetup.Place.OFF) {
                ClockChoice(table, "Date reads",
                    listOf(ClockSetup.DateForm.LONG to "Long", ClockSetup.DateForm.SHORT to "Short",
                        ClockSetup.DateForm.NUMBERS to "Numbers"),
                    setup.dateForm,
                ) { c.chooseClockSetup(c.clockSetup.copy(dateForm = it)) }
            }
            ClockSetup.Fact.WEATHER -> Note(
                "Weather asks Open-Meteo.com for your place's forecast, rounded to about 10 km, at most every half hour while the home is open, and sends nothing else; the server sees your connection's address. It drops out after three hours without a new forecast. Weather data by Open-Meteo.com, CC BY 4.0.",
                Modifier.padding(vertical = 8.dp),
            )
            // The place field shows while sun or weather is said anywhere.
            ClockSetup.Fact.SUN -> if (!(place == ClockSetup.Place.OFF &&
                    setup.placeOf(ClockSetup.Fact.WEATHER) == ClockSetup.Place.OFF)) {
                PlaceField(today)
            }
            ClockSetup.Fact.NEXT_EVENT -> if (place != ClockSetup.Place.OFF && !today.canReadCalendar) {
                Note("Next event is quiet until you allow LocalLauncher to read your calendar.", Modifier.padding(top = 8.dp))
                Actions {
                    TextAction("Allow calendar access") {
                        // Re-asking keeps the place already set, so a grant reapplies it
                        // unchanged.
                        pendingPlace = place
                        calendarLauncher.launch(Manifest.permission.READ_CALENDAR)
                    }
                }
            }
            ClockSetup.Fact.BATTERY -> if (place != ClockSetup.Place.OFF) {
                Note("Battery speaks only when it's low or charging.", Modifier.padding(vertical = 8.dp))
            }
            else -> Unit
        }
    }
}

/** The size row: smaller and larger steps between -2 and 2, and the size in words. */
@Composable
private fun SizeRow(step: Int, onStep: (Int) -> Unit) {
    val palette = LocalPalette.current
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        BasicText("Size", Modifier.padding(bottom = 2.dp), style = Type.row.copy(color = palette.text))
        Actions {
            // Steps stay within -2..2; at either end the action stays on screen but is disabled.
            StepAction("Smaller", step > -2) { onStep(step - 1) }
            StepAction("Larger", step < 2) { onStep(step + 1) }
            // The 48 dp minimum height keeps the size words in line with the actions. The polite
            // live region reads out each new size.
            Box(Modifier.heightIn(min = 48.dp), contentAlignment = Alignment.Center) {
                BasicText(
                    ClockFit.sizeWords(step),
                    Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    style = Type.label.copy(color = palette.secondary),
                )
            }
        }
    }
    Hairline()
}

/** A step action; when disabled it keeps its place as a disabled button label. */
@Composable
private fun StepAction(label: String, enabled: Boolean, onClick: () -> Unit) {
    if (enabled) {
        TextAction(label, onClick = onClick)
        return
    }
    val palette = LocalPalette.current
    Box(
        Modifier.heightIn(min = 48.dp).widthIn(min = 48.dp).semantics {
            disabled(); this.role = Role.Button
        },
        contentAlignment = Alignment.Center,
    ) {
        BasicText(label, style = Type.label.copy(color = palette.secondary))
    }
}

/**
 * The clock sheet. "Put back" restores the setup the sheet opened with,
 * and shows only once something changed.
 */
@Composable
fun ClockSheet(c: HomeController) {
    // The setup is captured once, when the sheet first composes, and stays fixed while the sheet
    // is shown.
    val before = remember { c.clockSetup }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Heading("Adjust the clock", Modifier.weight(1f))
        // "Put back" shows only while the current setup differs from the captured one.
        if (c.clockSetup != before) QuietAction("Put back") {
            c.chooseClockSetup(before)
        }
    }
    Spacer(Modifier.height(8.dp))
    Hairline()
    ClockRows(c, true)
}
