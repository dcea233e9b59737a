package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Hand
import dev.localtype.launcher.core.Margin
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.HomeSettings.RoseStyle
import dev.localtype.launcher.system.HomeSettings.Variant

/**
 * The labels are matched against the value that Hand.shown returns, so "Right" and "Left" name the
 * side as the reader sees it, not the stored hand.
 */
private val handNames = listOf(
    HomeSettings.Hand.RIGHT to "Right",
    HomeSettings.Hand.LEFT to "Left",
)

/** The home-specific settings, for the quick sheet or the full page, with only the controls the shown
 *  home has. */
@Composable
fun HomeSpecificOptions(controller: HomeController, quick: Boolean) {
    //  What each hex tile shows
    if (controller.variant == Variant.HEX) {
        HomeOption("Hex", hexShowsNames, controller.hexShows, quick, { controller.chooseHexShows(it) })
    }
    //  The Rose's style
    if (controller.variant == Variant.ROSE) {
        HomeOption("Rose", roseNames, controller.roseStyle, quick, { controller.chooseRoseStyle(it) })
    }
    //  The Turning Rose's bezel ring, with a note on how it turns on the full page
    if (controller.variant == Variant.ROSE && controller.roseStyle == RoseStyle.TURNING) {
        // This row appears only while the Rose style is TURNING. Choosing another style drops it
        // on the next composition, though turningRing keeps its value.
        HomeOption("Bezel", bezelNames, controller.turningRing, quick, { controller.chooseTurningRing(it) })
        if (!quick) Note(
            "Turn the ring under the notch; let go on a group to open its apps.",
            Modifier.padding(vertical = 8.dp),
        )
    }
    //  The Rotor's ring
    if (controller.variant == Variant.ROTOR) {
        HomeOption("Bezel", bezelNames, controller.rotorRing, quick, { controller.chooseRotorRing(it) })
    }
    //  The Margin's tick style; the blocks get a note on their colors
    if (controller.variant == Variant.MARGIN) {
        HomeOption("Ticks", marginStyleNames, controller.marginStyle, quick, { controller.chooseMarginStyle(it) })
        // The color note depends on the chosen style as well as the variant, so it appears only
        // for BLOCKS on the full page.
        if (!quick && controller.marginStyle == Margin.Style.BLOCKS) Note(
            "A block for each group, in red, yellow, blue and the text's color in turn. " +
                "Color, By group uses each group's own color.",
            Modifier.padding(vertical = 8.dp),
        )
    }
    //  The draw page's shape key: on for the first three opens, off, or on
    if (controller.variant == Variant.DRAW) {
        // The null key is the third state, "First three opens". It must stay distinct from false
        // ("Off"), so the list is typed Boolean? rather than Boolean.
        val drawKeyChoices: List<Pair<Boolean?, String>> = listOf(
            null to "First three opens",
            false to "Off",
            true to "On",
        )
        HomeOption(
            "Shape key", drawKeyChoices,
            controller.drawKeyChoice, quick, { controller.chooseDrawShapeKey(it) },
        )
        if (!quick) Note(
            "The key lists the starter shapes on the blank page. " +
                "The three lines at the foot of the page list every shape either way.",
            Modifier.padding(vertical = 8.dp),
        )
    }
    //  The pie home's pie, edited on its own settings page
    if (controller.variant == Variant.PATHS) {
        if (quick) SheetAction("Edit the pie") {
            // The quick sheet is cleared before the screen changes. The full-page entry below
            // leaves the sheet as it is.
            controller.sheet = null
            controller.screen = Screen.SettingsPage(SettingsSection.PIE)
        } else EntryRow("The pie", controller.pieSummary()) {
            controller.screen = Screen.SettingsPage(SettingsSection.PIE)
        }
    }
    //  The Filter's tags, edited on the same screen as the people
    if (controller.variant == Variant.FILTER) {
        if (quick) SheetAction("Edit the tags") {
            controller.sheet = null
            controller.screen = Screen.EditSets(SetKind.TAGS)
        } else EntryRow("Tags", controller.filterTags.ifEmpty { null }?.joinToString(", ") { it.name } ?: "None yet") {
            controller.screen = Screen.EditSets(SetKind.TAGS)
        }
    }
    //  The People home's set of people, on the screen that edits it
    if (controller.variant == Variant.PEOPLE) {
        if (quick) SheetAction("Edit the people") {
            controller.sheet = null
            controller.screen = Screen.EditSets(SetKind.PEOPLE)
        } else EntryRow("People", controller.people.ifEmpty { null }?.joinToString(", ") { it.name } ?: "None yet") {
            controller.screen = Screen.EditSets(SetKind.PEOPLE)
        }
    }
    //  The Trail keeps no set; the note says where links are made
    if (controller.variant == Variant.TRAIL && !quick) {
        Note(
            "Links are made on the home: tap Link or Related beside a name. " +
                "The Trail starts from your own tiles.",
            Modifier.padding(vertical = 8.dp),
        )
    }
    //  Radial's shape, on the full page only
    if (!quick && controller.variant == Variant.RADIAL) {
        // Radial uses ChoiceRow directly because it has no quick-sheet line.
        ChoiceRow("Radial", radialShapeNames, controller.radialShape, controller::chooseRadialShape)
    }
    //  The petal homes share one sizing control
    if (controller.hasPetals) {
        if (quick) PetalSizeLine(controller) else PetalSizeSettings(controller)
    }

    //  The Checker's rules draw their own lines
    if (controller.variant == Variant.CHECKER) {
        if (quick) CheckerLines(controller) else CheckerSettings(controller)
    }
    //  The hand, for the homes that offer it, shown in the reader's terms rather than the stored one
    if (Hand.offered(controller.variant)) {
        // Read during composition, so a change of layout direction recomposes and relabels the
        // hand without any stored change.
        val rightToLeft = LocalLayoutDirection.current == LayoutDirection.Rtl
        HomeOption(
            "Hand", handNames,
            Hand.shown(controller.hand, rightToLeft, controller.variant),
            quick, { controller.chooseHand(it) },
        )
    }
}

/**
 * Whether the hand sits on the left under the current direction of reading.
 */
@Composable
fun handOnLeft(c: HomeController): Boolean = Hand.onLeft(
    c.hand, LocalLayoutDirection.current == LayoutDirection.Rtl, c.variant,
)

/** One option, drawn as the sheet's line or the page's row. */
@Composable
private fun <T> HomeOption(
    label: String,
    choices: List<Pair<T, String>>,
    value: T,
    quick: Boolean,
    choose: (T) -> Unit,
) {
    // Every home option goes through here, so the sheet and the page always offer the same choices
    // and labels.
    if (quick) ChoiceLine(label, choices, value, choose) else ChoiceRow(label, choices, value, choose)
}
