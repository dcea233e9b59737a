package dev.localtype.launcher.ui

import androidx.compose.runtime.Composable
import dev.localtype.launcher.core.Touch
import dev.localtype.launcher.core.today.Tone
import dev.localtype.launcher.system.HomeSettings

/**
 * The settings screen: the grouped index when no section is chosen, otherwise the page for
 * that one section.
 */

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

val hexShowsNames = listOf(
    HomeSettings.HexShows.KINDS to "By group",
    HomeSettings.HexShows.EVERY_APP to "Every app",
)

private val holdNames = listOf(
    Touch.Hold.STANDARD to "0.5 s",
    Touch.Hold.LONGER to "0.8 s",
    Touch.Hold.LONGEST to "1.2 s",
)

private val toneNames = listOf(
    Tone.PLAIN to "None",
    Tone.WARM to "Warm",
    Tone.CALM to "Calm",
    Tone.PLAYFUL to "Playful",
)

/**
 * A nested section goes back to its parent's page. A top-level section has no parent, so it goes
 * back to the settings index.
 */
fun SettingsSection.back(): Screen =
    parent?.let { Screen.SettingsPage(it) } ?: Screen.Settings

/**
 * Looks up the label paired with the value. The first match wins, and a value missing from the
 * list gives an empty string instead of failing.
 */
private fun <T> List<Pair<T, String>>.nameOf(value: T): String =
    firstOrNull { it.first == value }?.second.orEmpty()

/** Joins words as "a, b and c". */
fun and(words: List<String>): String = when (words.size) {
    // Two words give "a and b" with no comma. Three give "a, b and c".
    0 -> ""
    1 -> words[0]
    else -> words.dropLast(1).joinToString(", ") + " and " + words.last()
}

@Composable
fun SettingsScreen(c: HomeController, host: HomeHost, updates: Updates, section: SettingsSection?) {
    if (section == null) SettingsIndex(c, host, updates)
    else SectionPage(c, section) {
        when (section) {
            SettingsSection.HOME -> HomeSection(c)
            SettingsSection.CLOCK -> ClockSection(c)
            SettingsSection.LOOK -> LookSection(c)
            SettingsSection.TOUCH -> TouchSection(c)
            SettingsSection.TODAY -> TodaySection(c)
            SettingsSection.GEMMA -> {
                val today = rememberToday()
                val apps = c.appList
                // Picking an app in the Gemma settings opens it through the controller.
                GemmaSettings(today, apps) { app -> c.openApp(app) }
            }
            SettingsSection.PRIVACY -> PrivacySection(c, host)
            SettingsSection.ABOUT -> AboutSection(c, host, updates)
            SettingsSection.PIE -> PieEditor(c)
        }
    }
}
