package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.system.HomeSettings

/**
 * The heading above each settings section.
 */
@Composable
private fun Part(text: String) {
    val p = LocalPalette.current
    // Marking the text as a heading lets TalkBack users jump between sections.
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
    // This note appears only when standInWords returns text.
    standInWords(c, true)?.let { Note(it, Modifier.padding(vertical = 8.dp)) }
    Note(
        "All but the List are experiments. With TalkBack on, or text larger than a home takes, the List stands in. To try them live, hold the clock on the home.",
        Modifier.padding(bottom = 8.dp),
    )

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
        // remember(c) keeps one function reference per controller across recompositions, and makes
        // a new one only when the controller changes.
        ChoiceRow("Order", options, c.lineOrder, remember(c) { c::chooseLineOrder })
        when (c.lineOrder) {
            // A to Z is self-explanatory, so it shows no note.
            HomeSettings.LineOrder.A_TO_Z -> {}
            // Most used needs either habit memory or usage access. Without both, the note says the
            // list stays A to Z.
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

    // Color and icon rows appear only for variants that support them, and only while looks apply.
    if (c.variant.colors && c.looksApply) {
        ChoiceRow("Color", colorNames, c.colors, remember(c) { c::chooseColors })
    }
    if (c.variant.icons && c.looksApply) {
        ChoiceRow("Icons", listOf(false to "Off", true to "On"), c.icons, remember(c) { c::chooseIcons })
    }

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
