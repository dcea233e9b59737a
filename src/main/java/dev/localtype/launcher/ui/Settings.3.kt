package dev.localtype.launcher.ui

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
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.ClockSetup
import dev.localtype.launcher.system.HomeSettings

private val hexShowsNames: List<Pair<HomeSettings.HexShows, String>> = listOf(
    HomeSettings.HexShows.KINDS to "By group",
    HomeSettings.HexShows.EVERY_APP to "Every app",
)

/** Opens Settings at [section]. */
private fun settingsIndexOpen(c: HomeController, section: SettingsSection) {
    c.screen = Screen.SettingsPage(section)
}

/** The Home summary: the chosen layout, its options, its colors, and any overriding mode. */
private fun homeSummary(c: HomeController): String = buildList {
    add(allHomeNames.nameOf(c.variant))
    // The variant holds one value, so at most one of these option parts is added, always right
    // after the layout name.
    if (c.variant == HomeSettings.Variant.HEX) add(hexShowsNames.nameOf(c.hexShows).lowercase())
    if (c.variant == HomeSettings.Variant.ROSE) add(roseNames.nameOf(c.roseStyle).lowercase())
    if (c.variant == HomeSettings.Variant.MARGIN) add(marginSummary(c))
    if (c.variant == HomeSettings.Variant.PATHS) add("${c.pieCount} slices")
    if (c.variant == HomeSettings.Variant.CHECKER) add(checkerSummary(c))
    // The color part is shown only when the layout supports colors and looks apply; otherwise the
    // setting is left out rather than shown as off.
    if (c.variant.colors && c.looksApply) {
        add(
            when (c.colors) {
                // With colors off, a margin layout that keeps its own colors still reads as
                // "primary colors".
                HomeSettings.Colors.OFF ->
                    if (marginOwnColors(c)) "primary colors" else "no color"

                HomeSettings.Colors.KINDS -> "color by group"
                HomeSettings.Colors.APPS -> "color by app"
            },
        )
    }
    // The forced-list note is added for any layout and always comes last, for example "…, 6
    // slices, List for now".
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
 * getValue throws when a fact has no entry in factNames, so every fact a setup can hold needs a
 * name there.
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
    // The keyboard inset and side padding come before verticalScroll, so they stay outside the
    // scrolling content.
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
            // The heading takes all spare width, pushing the back action to the far end of the
            // row.
            Heading(section.title, Modifier.weight(1f))
            // A section without a parent sends back to Settings, so its label falls back to that
            // name.
            QuietAction(section.parent?.title ?: "Settings") {
                c.screen = section.back()
            }
        }
        Spacer(Modifier.height(8.dp))
        Hairline()
        content()
        Spacer(Modifier.height(32.dp))
    }
}
