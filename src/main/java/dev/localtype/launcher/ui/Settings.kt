/*
 * Builds the launcher's settings UI in Compose. When no section is chosen it shows an index of
 * entry rows, and otherwise it shows one section's rows inside a SectionPage. Navigation only
 * assigns HomeController.screen: index rows set a SettingsPage, the back action follows
 * SettingsSection.back to the parent page or the index, and Done goes straight to Home. Index
 * summaries read the same value-to-label tables that the section pages pass to ChoiceRow, through
 * nameOf, so one label table serves both places. Choices go to the controller's choose methods,
 * and steps outside the app go to HomeHost.
 */
package dev.localtype.launcher.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.format.DateUtils
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.ClockSetup
import dev.localtype.launcher.core.Touch
import dev.localtype.launcher.core.today.Tone
import dev.localtype.launcher.system.HomeSettings

/**
 * The settings screen: the grouped index when no section is chosen, otherwise the page for
 * that one section.
 */

// Display names for the settings values, used in the section summaries.
val lookNames = listOf(HomeSettings.Look.MINIMAL to "Minimal", HomeSettings.Look.LOCALTYPE to "LocalType")

val faceNames = listOf(
    HomeSettings.Face.SERIF to "Serif",
    HomeSettings.Face.SANS to "Sans",
    HomeSettings.Face.MONO to "Mono",
)

val sizeNames = listOf(
    HomeSettings.Size.SMALL to "Small",
    HomeSettings.Size.MEDIUM to "Medium",
    HomeSettings.Size.LARGE to "Large",
)

val themeNames = listOf(
    HomeSettings.Theme.SYSTEM to "System",
    HomeSettings.Theme.LIGHT to "Light",
    HomeSettings.Theme.DARK to "Dark",
)

/**
 * Used both as a ChoiceRow table and, lowercased, in the Home summary, where KINDS reads "by
 * group".
 */
val hexShowsNames = listOf(
    HomeSettings.HexShows.KINDS to "By group",
    HomeSettings.HexShows.EVERY_APP to "Every app",
)

/**
 * Labels are the hold times themselves, so the Touch summary reads them directly, for example
 * "Hold 0.8 s" for LONGER.
 */
private val holdNames = listOf(
    Touch.Hold.STANDARD to "0.5 s",
    Touch.Hold.LONGER to "0.8 s",
    Touch.Hold.LONGEST to "1.2 s",
)

/**
 * PLAIN is labelled "None" here, but the Today summary leaves the closing line out entirely when
 * the tone is PLAIN.
 */
private val toneNames = listOf(
    Tone.PLAIN to "None",
    Tone.WARM to "Warm",
    Tone.CALM to "Calm",
    Tone.PLAYFUL to "Playful",
)

/**
 * A section with a parent returns to that parent's page; a section without one returns to the
 * index. SectionPage's back action and its label both follow this same parent.
 */
fun SettingsSection.back(): Screen =
    parent?.let { Screen.SettingsPage(it) } ?: Screen.Settings

/**
 * Takes the first pair whose value equals the argument, so a duplicate value shows only its first
 * label. When nothing matches it returns an empty string instead of throwing, and clockSummary
 * relies on that to fall back to the digital face's name.
 */
private fun <T> List<Pair<T, String>>.nameOf(value: T): String =
    firstOrNull { it.first == value }?.second.orEmpty()

@Composable
fun SettingsScreen(c: HomeController, host: HomeHost, updates: Updates, section: SettingsSection?) {
    // A null section means the index; any other section gets the shared page frame with its rows
    // chosen below.
    if (section == null) SettingsIndex(c, host, updates)
    else SectionPage(c, section) {
        when (section) {
            SettingsSection.HOME -> HomeSection(c)
            SettingsSection.CLOCK -> ClockSection(c)
            SettingsSection.LOOK -> LookSection(c)
            SettingsSection.TOUCH -> TouchSection(c)
            SettingsSection.TODAY -> TodaySection(c)
            // This page takes its state from rememberToday and the controller's full app list;
            // tapping an app opens it through the controller.
            SettingsSection.GEMMA -> {
                val today = rememberToday()
                val apps = c.appList
                GemmaSettings(today, apps) { app -> c.openApp(app) }
            }
            SettingsSection.PRIVACY -> PrivacySection(c, host)
            SettingsSection.ABOUT -> AboutSection(c, host, updates)
            SettingsSection.PIE -> PieEditor(c)
        }
    }
}

/**
 * Every summary is rebuilt from controller state on each recomposition, so the index always
 * reflects the latest choices without holding any state of its own.
 */
@Composable
private fun SettingsIndex(controller: HomeController, host: HomeHost, updates: Updates) {
    val c = controller
    val today = rememberToday()
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp).verticalScroll(rememberScrollState())) {
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Heading("Settings", Modifier.weight(1f))
            // Done jumps straight to Home rather than stepping back, since the index has no
            // parent.
            QuietAction("Done") { c.screen = Screen.Home }
        }
        Spacer(Modifier.height(8.dp))
        Hairline()
        // Update messages are reported through the controller's say, the same channel the About
        // page uses.
        UpdateNotice(updates) { c.say(it) }
        EntryRow(SettingsSection.HOME.title, homeSummary(c)) { openSection(c, SettingsSection.HOME) }
        // Groups sits between Home and Clock and opens the group list rather than a settings
        // section.
        GroupsEntry(c)
        EntryRow(SettingsSection.CLOCK.title, clockSummary(c)) { openSection(c, SettingsSection.CLOCK) }
        // With MINIMAL, SERIF, MEDIUM and DARK this reads "Minimal, Serif, medium text, dark
        // theme". Size and theme are lowercased so they read mid-sentence.
        EntryRow(
            SettingsSection.LOOK.title,
            "${lookNames.nameOf(c.look)}, ${faceNames.nameOf(c.face)}, " +
                "${sizeNames.nameOf(c.size).lowercase()} text, ${themeNames.nameOf(c.theme).lowercase()} theme",
        ) { openSection(c, SettingsSection.LOOK) }
        // Despite its name this holds the list of directions whose action is not NOTHING, not a
        // number. A direction missing from the map compares as null and so counts as set.
        val swipeCount = HomeSettings.Direction.entries.filter { c.swipes[it] != HomeSettings.SwipeAction.NOTHING }
        val swipeNames = swipeCount.map { it.name.lowercase() }
        // The suffix is empty when swipes work anywhere; otherwise it adds " on the clock" after
        // the list of directions.
        val anywhere = if (c.swipesAnywhere) "" else " on the clock"
        // The if expression is the right operand of the concatenation. With STANDARD hold and no
        // swipes set, the row reads "Hold 0.5 s, no swipes".
        EntryRow(
            SettingsSection.TOUCH.title,
            "Hold ${holdNames.nameOf(c.touch.hold)}, " +
                if (swipeNames.isEmpty()) "no swipes" else "swipe ${and(swipeNames)}$anywhere",
        ) { openSection(c, SettingsSection.TOUCH) }
        // listOfNotNull drops the closing-line part when the tone is PLAIN and the markets part
        // when markets is blank. For example, suggestions on with WARM and no markets gives
        // "Suggestions on, closing line warm".
        EntryRow(
            SettingsSection.TODAY.title,
            listOfNotNull(
                if (today.suggest) "Suggestions on" else "Suggestions off",
                ("closing line ${toneNames.nameOf(today.tone).lowercase()}").takeIf { today.tone != Tone.PLAIN },
                "markets".takeIf { today.markets.isNotBlank() },
            ).joinToString(", "),
        ) { openSection(c, SettingsSection.TODAY) }
        // Habits come from the Today state and the safety copy from the controller; with both on
        // this reads "App habits on, safety copy on".
        EntryRow(
            SettingsSection.PRIVACY.title,
            (if (today.rememberHabits) "App habits on" else "App habits off") +
                (if (c.safetyFolder != null) ", safety copy on" else ", no safety copy"),
        ) { openSection(c, SettingsSection.PRIVACY) }
        // The name of the newer release is appended only while updates.newer is true.
        EntryRow(
            SettingsSection.ABOUT.title,
            "Version ${host.versionName}" + (if (updates.newer) ", ${updates.seen.name} is out" else ""),
        ) { openSection(c, SettingsSection.ABOUT) }
        Spacer(Modifier.height(32.dp))
    }
}

/** Opens Settings at [section]. */
private fun openSection(c: HomeController, section: SettingsSection) {
    c.screen = Screen.SettingsPage(section)
}

/** The Home summary: the chosen layout, its options, its colors, and any overriding mode. */
private fun homeSummary(c: HomeController): String = buildList {
    // Starts with the layout's display name; the parts below add detail for the chosen variant
    // only.
    add(allHomeNames.nameOf(c.variant))
    // Each check matches one variant, so at most one of these five detail parts is added.
    if (c.variant == HomeSettings.Variant.HEX) add(hexShowsNames.nameOf(c.hexShows).lowercase())
    if (c.variant == HomeSettings.Variant.ROSE) add(roseNames.nameOf(c.roseStyle).lowercase())
    if (c.variant == HomeSettings.Variant.MARGIN) add(marginSummary(c))
    // For PATHS the slice count is shown as a number, for example "6 slices".
    if (c.variant == HomeSettings.Variant.PATHS) add("${c.pieCount} slices")
    if (c.variant == HomeSettings.Variant.CHECKER) add(checkerSummary(c))
    // This is the same condition that shows the Color row on the Home page, so the summary
    // mentions color only where it can be changed.
    if (c.variant.colors && c.looksApply) {
        add(
            when (c.colors) {
                // OFF reads "primary colors" when marginOwnColors holds, and "no color" otherwise.
                HomeSettings.Colors.OFF ->
                    if (marginOwnColors(c)) "primary colors" else "no color"

                HomeSettings.Colors.KINDS -> "color by group"
                HomeSettings.Colors.APPS -> "color by app"
            },
        )
    }
    // Added last, so a forced List shows at the end, for example "<name>, color by app, List for
    // now".
    if (c.listForced) add("List for now")
}.joinToString(", ")

/** The Clock summary: the face, the facts shown with the time, and those in the note.
 *  A face without a name reads as the digital one. */
private fun clockSummary(c: HomeController): String = listOfNotNull(
    c.clockSetup.face.let { clockFaceNames().nameOf(it).ifEmpty { clockFaceNames().nameOf(ClockSetup.Face.DIGITAL) } },
    c.clockSetup.withTime.takeIf { it.isNotEmpty() }?.let { clockSummarySaid(it) + " with the time" },
    c.clockSetup.inNote.takeIf { it.isNotEmpty() }?.let { clockSummarySaid(it) + " in the note" },
).joinToString(", ")

/**
 * getValue throws if a fact has no entry in factNames, so every fact that can be placed with the
 * time or in the note needs a name there.
 */
private fun clockSummarySaid(list: List<ClockSetup.Fact>): String =
    and(list.map { factNames.getValue(it).lowercase() })

/** One section page: a heading, a back affordance, and the section's rows. */
@Composable
private fun SectionPage(
    c: HomeController,
    section: SettingsSection,
    content: @Composable ColumnScope.() -> Unit,
) {
    // imePadding keeps the rows clear of an open keyboard, and the scroll lets long sections such
    // as Privacy fit.
    Column(
        Modifier.fillMaxSize().imePadding().padding(horizontal = 24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(16.dp))
        Row(
            Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Heading(section.title, Modifier.weight(1f))
            // The label names the page the action goes to: the parent's title, or "Settings" for a
            // top-level section, matching back().
            QuietAction(section.parent?.title ?: "Settings") {
                c.screen = section.back()
            }
        }
        Spacer(Modifier.height(8.dp))
        Hairline()
        // The section's rows run in this Column's scope, between the hairline and the bottom
        // spacer.
        content()
        Spacer(Modifier.height(32.dp))
    }
}

/**
 * The heading above each settings section.
 */
@Composable
private fun Part(text: String) {
    // The heading semantics let screen readers jump between these subheadings within one page.
    val p = LocalPalette.current
    BasicText(
        text, modifier = Modifier.padding(top = 24.dp, bottom = 4.dp).semantics { heading() },
        style = Type.title.copy(color = p.text),
    )
}

/**
 * "Home": which home, that home's looks, and the add-a-link action at its foot.
 */
@Composable
private fun HomeSection(c: HomeController) {
    HomeChoiceList(c)
    // standInWords may return null, and then no note is drawn.
    standInWords(c, true)?.let { Note(it, Modifier.padding(vertical = 8.dp)) }
    Note(
        "All but the List are experiments. With TalkBack on, or text larger than a home takes, the List stands in. To try them live, hold the clock on the home.",
        Modifier.padding(bottom = 8.dp),
    )

    // The variant's own options come right after the layout choice, before order, color and icons.
    HomeSpecificOptions(c, false)

    // The order, for homes that show every app, except the ones listed here.
    if (c.variant.everyApp && c.variant !in setOf(
            HomeSettings.Variant.ARRIVALS,
            HomeSettings.Variant.DUST,
            HomeSettings.Variant.PATERNOSTER,
        )
    ) {
        val options = listOf(
            HomeSettings.LineOrder.A_TO_Z to "A to Z",
            HomeSettings.LineOrder.MOST_USED to "Most used first",
            HomeSettings.LineOrder.NEWEST to "Newest first",
        )
        // remember keyed on the controller keeps the same function reference across
        // recompositions, so it changes only when the controller does.
        ChoiceRow("Order", options, c.lineOrder, remember(c) { c::chooseLineOrder })
        // A to Z needs no explanation. Most used explains what it depends on, and Newest explains
        // its ordering.
        when (c.lineOrder) {
            HomeSettings.LineOrder.A_TO_Z -> {}
            HomeSettings.LineOrder.MOST_USED -> Note(
                if (rememberToday().rememberHabits || c.canReadUsage) "Pinned apps stay first in their group; the rest move when you come back home."
                else "Needs usage access or Remember my app habits, in Privacy and data. A to Z until then.",
                Modifier.padding(vertical = 8.dp),
            )
            HomeSettings.LineOrder.NEWEST -> Note(
                "Pinned apps stay first in their group; the rest follow by when you installed them, latest first. An update doesn't move an app.",
                Modifier.padding(vertical = 8.dp),
            )
        }
    }

    // Color and Icons appear only when the variant supports them and looksApply is true.
    if (c.variant.colors && c.looksApply) {
        ChoiceRow("Color", colorNames, c.colors, remember(c) { c::chooseColors })
    }
    if (c.variant.icons && c.looksApply) {
        ChoiceRow("Icons", listOf(false to "Off", true to "On"), c.icons, remember(c) { c::chooseIcons })
    }

    // A fresh AddLink screen is created on each tap.
    Actions { TextAction("Add a link", onClick = { c.screen = Screen.AddLink() }) }
}

/**
 * The clock's settings: a note on reaching them from the home, then the clock's rows.
 */
@Composable
private fun ClockSection(c: HomeController) {
    Note(
        "Also on the home: hold the clock, then Adjust the clock.",
        Modifier.padding(vertical = 8.dp),
    )
    ClockRows(c, false)
}

@Composable
private fun LookSection(c: HomeController) {
    ChoiceRow("Look", lookNames, c.look, c::chooseLook)
    ChoiceRow("Type", faceNames, c.face, c::chooseFace)
    ChoiceRow("Text size", sizeNames, c.size, c::chooseSize)
    // In a right-to-left layout, start is on the right, so the START and END labels swap while the
    // stored values stay the same.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    ChoiceRow(
        "Alignment",
        listOf(
            HomeSettings.Align.START to if (rtl) "Right" else "Left",
            HomeSettings.Align.CENTER to "Center",
            HomeSettings.Align.END to if (rtl) "Left" else "Right",
        ),
        c.align,
        c::chooseAlign,
    )
    ChoiceRow("Theme", themeNames, c.theme, c::chooseTheme)
    ChoiceRow(
        "Outlines",
        listOf(
            HomeSettings.Outlines.AUTO to "Auto",
            HomeSettings.Outlines.ON to "On",
            HomeSettings.Outlines.OFF to "Off",
        ),
        c.outlines,
        c::chooseOutlines,
    )
    Note("Auto: on with TalkBack, Switch Access, or bold or high-contrast text.", Modifier.padding(vertical = 8.dp))
    ChoiceRow(
        "Motion",
        listOf(
            HomeSettings.Motion.SYSTEM to "System",
            HomeSettings.Motion.REDUCED to "Reduced",
        ),
        c.motion,
        c::chooseMotion,
    )
    ChoiceRow(
        "Wallpaper",
        listOf(false to "Off", true to "On"),
        c.wallpaper,
        c::chooseWallpaper,
    )
    // Note the case where the wallpaper has no visible effect.
    val lost = c.wallpaper && c.look == HomeSettings.Look.MINIMAL && !LocalPalette.current.dark
    // The note appears only when wallpaper is on, the look is MINIMAL and the palette is light,
    // where the text says the wallpaper does not show.
    if (lost) Note("Minimal light stays solid white. Wallpaper shows with Dark or the LocalType look.")

    // The context is read during composition because composition locals cannot be read inside the
    // click lambda.
    val ctx = LocalContext.current
    TextAction("Change wallpaper", onClick = { changeWallpaper(ctx, c) })
}

@Composable
private fun TouchSection(controller: HomeController) {
    Part("Touch timing")
    Note(
        "Holds never come sooner than Android's Touch and hold delay. " +
            "TalkBack and Switch Access keep their own timing.",
        Modifier.padding(bottom = 4.dp),
    )
    Hairline()
    // Shares holdNames with the index summary, so both show the same seconds.
    ChoiceRow("Hold for actions", holdNames, controller.touch.hold, controller::chooseTouchHold)
    ChoiceRow(
        "Rest before a lift opens",
        listOf(
            Touch.Settle.QUICK to "Quick",
            Touch.Settle.STEADY to "Steady",
            Touch.Settle.SLOW to "Slow",
        ),
        controller.touch.settle,
        controller::chooseTouchSettle,
    )
    ChoiceRow(
        "Ignore repeats",
        listOf(
            Touch.Repeats.OFF to "Off",
            Touch.Repeats.SHORT to "0.3 s",
            Touch.Repeats.MEDIUM to "0.6 s",
            Touch.Repeats.LONG to "1 s",
        ),
        controller.touch.repeats,
        controller::chooseTouchRepeats,
    )
    ChoiceRow(
        "Shortest tap",
        listOf(
            Touch.Shortest.ANY to "Any",
            Touch.Shortest.BRIEF to "0.1 s",
            Touch.Shortest.FIRM to "0.25 s",
            Touch.Shortest.LONG to "0.5 s",
        ),
        controller.touch.shortest,
        controller::chooseTouchShortest,
    )

    Part("Swipes")
    // The wording follows swipesAnywhere, the same flag that adds " on the clock" to the index
    // summary.
    Note(
        if (controller.swipesAnywhere) {
            "On this home, anywhere it doesn't scroll, and always on the clock. " +
                "A swipe down from the top edge is Android's."
        } else {
            "On this home, only on the clock and the space under it, as the home's own moves " +
                "take the rest. A swipe down from the top edge is Android's."
        },
        modifier = Modifier.padding(bottom = 4.dp),
    )
    Hairline()
    // One row per direction, in the enum's declared order.
    for (direction in HomeSettings.Direction.entries) {
        val open = controller.swipeApps[direction]
        // Name the chosen app in the "app" option, if it is still installed.
        val which = open?.let { controller.appList.firstOrNull { e -> e.target.key == it.key }?.label }
        // The APP option carries the installed app's label when the saved target's key matches one
        // in appList; otherwise it reads "An app".
        ChoiceRow(
            "Swipe ${direction.name.lowercase()}",
            listOf(
                HomeSettings.SwipeAction.ALL_APPS to "All apps",
                HomeSettings.SwipeAction.NOTIFICATIONS to "Notifications",
                HomeSettings.SwipeAction.BRIEFING to "Brief",
                HomeSettings.SwipeAction.APP to (which ?: "An app"),
                HomeSettings.SwipeAction.NOTHING to "Nothing",
            ),
            controller.swipes.getValue(direction),
        ) { controller.chooseSwipe(direction, it) }
    }
    ChoiceRow(
        "Swipe on All apps",
        listOf(true to "On", false to "Off"),
        controller.allAppsSwipe,
        controller::chooseAllAppsSwipe,
    )
    ChoiceRow(
        "Keyboard with search",
        listOf(true to "On", false to "Off"),
        controller.keyboardWithSearch,
        controller::chooseKeyboardWithSearch,
    )
    ChoiceRow(
        "Open the only match as I type",
        listOf(true to "On", false to "Off"),
        controller.openOnlyMatch,
        controller::chooseOpenOnlyMatch,
    )
    Note(
        "In All apps, once three letters are typed and one app fits them, it opens " +
            "without Enter. A paste or a swiped word waits for Enter. Shortcuts never " +
            "open this way.",
    )
}

@Composable
private fun TodaySection(controller: HomeController) {
    val state = rememberToday()
    // Keyed on Unit, this runs checkModel once each time the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { state.checkModel() }
    BriefSettingsSection(
        today = state,
        appList = controller.shownApps,
        open = remember(controller) { { controller.openApp(it) } },
        everyApp = controller.appList,
        openGemma = remember(controller) {
            { controller.screen = Screen.SettingsPage(SettingsSection.GEMMA) }
        },
    )
}

@Composable
private fun PrivacySection(controller: HomeController, host: HomeHost) {
    val state = rememberToday()
    Note(
        "Your layout stays on the phone. LocalLauncher goes online for the Gemma download you start, the update check and, if you turn them on, the clock's weather and the Brief's markets.",
        Modifier.padding(vertical = 8.dp),
    )
    // The habits setting reads and writes the same Today state used for the Privacy summary on the
    // index.
    RememberHabitsSettings(state)
    Part("Usage access")
    val usageCopy = if (controller.canReadUsage) "On. Each time you come home, the homes that go by use and All apps' Usual read your time on screen over the last four weeks, kept only in memory; with Remember my app habits, how often you open apps. You can turn it off after."
    else "Off. Most used asks for it and reads your last four weeks once; you can turn it off after."
    Note(usageCopy, Modifier.padding(bottom = 4.dp))
    Actions {
        // The label changes with the current access, but both labels lead to the same host call.
        QuietAction(
            label = if (controller.canReadUsage) "Usage access settings"
            else "Allow usage access",
            onClick = { host.openUsageAccess() },
        )
    }

    Part("Calendar access")
    // Holds the Context used for the app-details intent, despite its name.
    val calendar = LocalContext.current
    // The launcher must be registered during composition, before any launch. The callback runs
    // after the permission dialog, and calendarAnswered is recorded whether or not access was
    // granted.
    val calendarRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        state.calendarAnswered()
        // When allowed, put the next event in the note if the clock doesn't show it yet.
        if (granted && controller.clockSetup.placeOf(ClockSetup.Fact.NEXT_EVENT) == ClockSetup.Place.OFF) {
            // NEXT_EVENT moves to the note only when it was OFF, so a choice to show it with the
            // time is left alone.
            controller.chooseClockSetup(
                controller.clockSetup.with(ClockSetup.Fact.NEXT_EVENT, ClockSetup.Place.IN_NOTE),
            )
        }
    }
    Note(
        if (state.canReadCalendar) "Allowed. The clock's Next event and the Brief read your next events on the phone."
        else "Not allowed. The clock's Next event, in Clock, asks for it.",
        Modifier.padding(bottom = 4.dp),
    )
    Actions {
        // The request button is offered only while the calendar cannot be read; App permissions
        // stays available in both cases.
        if (!state.canReadCalendar) TextAction(
            "Allow calendar access",
            onClick = {
                calendarRequest.launch(android.Manifest.permission.READ_CALENDAR)
            },
        )
        QuietAction("App permissions", onClick = {
            runCatching {
                calendar.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", calendar.packageName, null),
                    ),
                )
            }.onFailure { controller.say("Android's app settings couldn't be opened.") }
        })
    }

    Part("Your home")
    Note(
        "Start over with eight tiles. Groups and hidden apps stay; Undo brings yours back.",
        Modifier.padding(bottom = 4.dp),
    )
    StarterActions(controller, host)
    Spacer(Modifier.height(16.dp))
    Note(
        "Export saves your whole home layout: apps, shortcuts, links, positions, groups, names and hidden apps. Settings, drawings and habits stay out. Import also reads a safety copy with settings.",
    )
    Spacer(Modifier.height(8.dp))
    Note(
        "Moving to another phone? Export with settings saves the layout and your settings in one file, the same kind a safety copy keeps. Take the file to the new phone and choose Import there. Drawings and habits stay behind. Usage and calendar access belong to each phone: allow them again on the new one.",
    )
    Spacer(Modifier.height(8.dp))
    Actions {
        TextAction(
            label = "Export",
            onClick = { host.exportLayout() },
        )
        TextAction(
            label = "Export with settings",
            onClick = { host.exportWithSettings() },
        )
        TextAction(
            label = "Import",
            onClick = { host.importLayout() },
        )
        // Undo and its note appear only while the controller holds at least one step.
        if (controller.undoSteps > 0) QuietAction(
            label = "Undo",
            onClick = controller::undo,
        )
    }
    if (controller.undoSteps > 0) {
        // One step reads "Undo goes back one change."; three read "Undo goes back one change at a
        // time, 3 in all."
        val back = if (controller.undoSteps == 1) "Undo goes back one change."
        else "Undo goes back one change at a time, " + controller.undoSteps + " in all."
        Note(
            back,
            Modifier.padding(vertical = 8.dp),
        )
    }
    // The set-aside note and its action show only while setAside is above zero.
    if (controller.setAside > 0) {
        Note(
            "A layout this version couldn't fully read was set aside, not deleted. Bringing it back keeps yours for Undo.",
            Modifier.padding(vertical = 8.dp),
        )
        Actions {
            TextAction(
                label = "Bring back the set-aside layout",
                onClick = controller::trySetAside,
            )
        }
    }

    Part("Safety copy")
    val copy = controller.safetyFolder
    // Without a folder the page offers to choose one. With a folder it shows where the copy is,
    // when it was written, any failure, and actions to change or stop it.
    if (copy == null) {
        Note(
            "Your home and settings, copied to a folder you choose. It leaves the phone only if that folder does.",
            Modifier.padding(bottom = 8.dp),
        )
        Actions {
            TextAction(
                label = "Choose a folder",
                onClick = { host.chooseSafetyFolder() },
            )
        }
    } else {
        // A time of zero or less counts as never written. Otherwise the time is given relative to
        // now and lowercased, so the sentence reads ", written 5 minutes ago."
        val written = if (controller.safetyWrittenAt > 0) DateUtils.getRelativeTimeSpanString(
            controller.safetyWrittenAt,
        ).toString().lowercase().let { ", written $it." } else ", written when you next leave the home."
        // The failure sentence is added only when a failure time is set, and it begins with a
        // space so it follows the period of the written part.
        val lastFailed = if (controller.safetyFailedAt > 0) {
            " The newest copy couldn't be written " +
                DateUtils.getRelativeTimeSpanString(
                    controller.safetyFailedAt,
                ).toString().lowercase() +
                "; the last good one is still there, and the home tries again when you next leave it."
        } else ""
        // The folder's string form is put into the sentence; it reads "In <folder>, written ...
        // Import reads it back." with any failure text in between.
        Note(
            "In $copy$written$lastFailed Import reads it back.",
            Modifier.padding(bottom = 8.dp),
        )
        Actions {
            TextAction(
                label = "Choose another folder",
                onClick = { host.chooseSafetyFolder() },
            )
            QuietAction(
                label = "Stop",
                onClick = { host.stopSafetyCopy() },
            )
        }
    }

}

// About the version, the release notes and who makes this.
@Composable
private fun AboutSection(controller: HomeController, host: HomeHost, updates: Updates) {
    val context = LocalContext.current
    Spacer(Modifier.height(8.dp))

    // Update messages go through the controller's say, as on the index.
    UpdateSection(updates) { text -> controller.say(text) }

    Actions {
        TextAction("Release notes") {
            // A failed open is reported by aboutBrowse, naming "the release notes".
            aboutBrowse(context, controller, "https://downloads.example/apps/locallauncher/changelog.html", "the release notes")
        }
    }
    // When the app does not hold the home role, the page shows the confirm note and a button that
    // asks HomeHost to request it.
    if (controller.homeRoleHeld) {
        Note("LocalLauncher is your home app.", Modifier.padding(vertical = 8.dp))
    } else {
        Note("Android asks you to confirm.", Modifier.padding(top = 8.dp))
        Actions { TextAction("Set as home app") { host.requestHomeRole() } }
    }

    // Only offered once at least one tip has been dismissed.
    if (controller.hintsDone.isNotEmpty()) {
        Actions(Modifier.padding(top = 8.dp)) {
            TextAction("Show the home's tips again") { controller.showHintsAgain() }
        }
    }

    Note("I'm Sam Maker, an applied linguist, speech-language pathologist and " +
            "assistive technology engineer. I made LocalLauncher to go with " +
            "LocalType, my keyboard.",
        Modifier.padding(top = 16.dp))

    Actions {
        TextAction("maker.example") { aboutBrowse(context, controller, "https://maker.example/", "maker.example") }
        TextAction("Bluesky") { aboutBrowse(context, controller, "https://bsky.app/profile/maker.example", "Bluesky") }
        TextAction("LinkedIn") { aboutBrowse(context, controller, "https://www.linkedin.com/in/example-maker", "LinkedIn") }
    }

    // The weather credit only appears while the clock actually uses weather.
    val attribution = buildString {
        // The weather credit ends with a space so the font credit joins it as a second sentence.
        if (shownClock(controller).weatherInUse) append("Weather data by Open-Meteo.com, CC BY 4.0. ")
        append("Set in Cormorant Garamond (Christian Thalmann) and IBM Plex Mono (IBM), SIL Open Font License 1.1.")
    }
    Note(attribution, Modifier.padding(vertical = 16.dp))
}

// Opens the url in a browser, or says so when no browser can.
private fun aboutBrowse(context: Context, controller: HomeController, url: String, label: String) {
    // openInBrowser reports success as a Boolean; on false the label is named, for example "No
    // browser could open the release notes."
    if (!openInBrowser(context, url)) controller.say("No browser could open $label.")
}

/** The index's Groups row: how many groups and hidden apps there are; it opens the group list. */
@Composable
private fun GroupsEntry(c: HomeController) {
    // The count is the size of the layout's group list; one group reads "1 group", and two hidden
    // apps add ", 2 hidden".
    val groups = c.layout.groups.size
    EntryRow(
        "Groups",
        (if (groups == 1) "1 group" else "$groups groups") + if (c.hiddenCount > 0) ", ${c.hiddenCount} hidden" else "",
    ) { c.screen = Screen.GroupList }
}
