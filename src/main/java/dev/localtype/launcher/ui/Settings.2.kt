package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Touch
import dev.localtype.launcher.core.today.Tone
import dev.localtype.launcher.system.HomeSettings

// Display names for the settings values, used in the section summaries.
private val lookNames = listOf(HomeSettings.Look.MINIMAL to "Minimal", HomeSettings.Look.LOCALTYPE to "LocalType")
private val faceNames = listOf(HomeSettings.Face.SERIF to "Serif", HomeSettings.Face.SANS to "Sans", HomeSettings.Face.MONO to "Mono")
private val sizeNames = listOf(HomeSettings.Size.SMALL to "Small", HomeSettings.Size.MEDIUM to "Medium", HomeSettings.Size.LARGE to "Large")
private val themeNames = listOf(HomeSettings.Theme.SYSTEM to "System", HomeSettings.Theme.LIGHT to "Light", HomeSettings.Theme.DARK to "Dark")
private val holdNames = listOf(Touch.Hold.STANDARD to "0.5 s", Touch.Hold.LONGER to "0.8 s", Touch.Hold.LONGEST to "1.2 s")
private val toneNames = listOf(Tone.PLAIN to "None", Tone.WARM to "Warm", Tone.CALM to "Calm", Tone.PLAYFUL to "Playful")

/**
 * Settings index: one entry per section, each showing a one-line summary of current values.
 */
@Composable
private fun SettingsIndex(controller: HomeController, host: HomeHost, updates: Updates) {
    val c = controller
    val today = rememberToday()
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp).verticalScroll(rememberScrollState())) {
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Heading("Settings", Modifier.weight(1f))
            QuietAction("Done") { c.screen = Screen.Home }
        }
        Spacer(Modifier.height(8.dp))
        Hairline()
        UpdateNotice(updates) { c.say(it) }
        EntryRow(SettingsSection.HOME.title, homeSummary(c)) { openSection(c, SettingsSection.HOME) }
        GroupsEntry(c)
        EntryRow(SettingsSection.CLOCK.title, clockSummary(c)) { openSection(c, SettingsSection.CLOCK) }
        // Size and theme names are lowercased to read mid-sentence, e.g. "Minimal, Serif, medium
        // text, system theme".
        EntryRow(
            SettingsSection.LOOK.title,
            "${nameOf(lookNames, c.look)}, ${nameOf(faceNames, c.face)}, " +
                "${nameOf(sizeNames, c.size).lowercase()} text, ${nameOf(themeNames, c.theme).lowercase()} theme",
        ) { openSection(c, SettingsSection.LOOK) }
        // Directions with an action other than NOTHING, in the enum's declaration order; these are
        // what the summary lists.
        val swipeCount = HomeSettings.Direction.entries.filter { c.swipes[it] != HomeSettings.SwipeAction.NOTHING }
        val swipeNames = swipeCount.map { it.name.lowercase() }
        // Empty when swipes work anywhere, so the suffix appears only when swipes are tied to the
        // clock, and only if at least one swipe is set.
        val anywhere = if (c.swipesAnywhere) "" else " on the clock"
        EntryRow(
            SettingsSection.TOUCH.title,
            "Hold ${nameOf(holdNames, c.touch.hold)}, " +
                if (swipeNames.isEmpty()) "no swipes" else "swipe ${and(swipeNames)}$anywhere",
        ) { openSection(c, SettingsSection.TOUCH) }
        // The suggestions part is always present, so the joined summary is never empty; takeIf
        // yields null for a PLAIN tone or blank markets, and listOfNotNull drops those parts.
        EntryRow(
            SettingsSection.TODAY.title,
            listOfNotNull(
                if (today.suggest) "Suggestions on" else "Suggestions off",
                ("closing line ${nameOf(toneNames, today.tone).lowercase()}").takeIf { today.tone != Tone.PLAIN },
                "markets".takeIf { today.markets.isNotBlank() },
            ).joinToString(", "),
        ) { openSection(c, SettingsSection.TODAY) }
        // A non-null safetyFolder is what counts as the safety copy being on.
        EntryRow(
            SettingsSection.PRIVACY.title,
            (if (today.rememberHabits) "App habits on" else "App habits off") +
                (if (c.safetyFolder != null) ", safety copy on" else ", no safety copy"),
        ) { openSection(c, SettingsSection.PRIVACY) }
        // The seen update's name is only read when updates.newer is true.
        EntryRow(
            SettingsSection.ABOUT.title,
            "Version ${host.versionName}" + (if (updates.newer) ", ${updates.seen.name} is out" else ""),
        ) { openSection(c, SettingsSection.ABOUT) }
        Spacer(Modifier.height(32.dp))
    }
}
