/*
 * Builds the Compose UI for picking a home variant: a grouped list of choices and a summary row
 * for the home in use. Both read a HomeController for the current variant, text size and fit
 * checks. Both describe a home through the shared homeHint and needsSmallerText, so the picker and
 * the summary read alike. Choosing a line calls back into the controller through onChoose. The
 * outer HomeChoiceList holds only whether the extra groups are open. sentences joins hint and
 * status text for accessibility, and standInWords puts into words why a list is shown in place of
 * the chosen home.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import dev.localtype.launcher.system.HomeSettings

/** Shown under a home that doesn't fit at the current text size. */
const val NEEDS_SMALLER_TEXT = "Needs smaller text"

/** The full choice list: the lead group always, then either the
 * discoverable "More homes" door or every home at once. */
@Composable
fun HomeChoiceList(
    c: HomeController,
    everyRow: Boolean = false,
) {
    // Starts open when no lead home matches the current variant's family, so the chosen home is
    // visible at once. rememberSaveable computes this only once and keeps it across recreation, so
    // later variant changes don't reopen or close the door.
    val extras = rememberSaveable {
        mutableStateOf(HomeRows.lead.homes.none { it.first == c.variant.family })
    }
    // listOfNotNull drops the null, so the Experiments group is added only while the experiments
    // setting is on.
    val rows = HomeRows.more +
        listOfNotNull(
            if (c.settings.experiments) HomeRow("Experiments", experimentNames)
            else null,
        )
    // The lead group is drawn on its own, above the door, so it shows whether or not the others
    // are open.
    HomeChoiceList(
        rows = listOf(HomeRows.lead),
        chosen = c.variant,
        onChoose = c::chooseVariant,
        hint = { homeHint(c, it) },
        needs = { needsSmallerText(c, it) },
    )
    // The other groups stay behind a door until asked for.
    if (!everyRow) QuietAction(
        if (extras.value) "Fewer homes" else "More homes",
    ) {
        extras.value = !extras.value
    }
    // With everyRow the door is hidden and every group shows regardless of the saved open state.
    if (everyRow || extras.value) HomeChoiceList(
        rows = rows,
        chosen = c.variant,
        onChoose = c::chooseVariant,
        hint = { homeHint(c, it) },
        needs = { needsSmallerText(c, it) },
    )
}

/** The hint for a home: the dial's own instructions, else the variant's
 * hint, else the description of the tiles. */
private fun homeHint(c: HomeController, variant: HomeSettings.Variant): String = when {
    // The radial home in its dial shape gets its own gesture instructions. Other variants use
    // variantHint, and an empty hint falls back to the tiles text.
    variant == HomeSettings.Variant.RADIAL && c.radialShape ==
        HomeSettings.RadialShape.DIAL ->
        "Aim the line at a group, slide up past it, let go on an app."
    else -> variantHint(variant).ifEmpty {
        "Your own tiles as large text, under the clock."
    }
}

/**
 * Null means no note. It is returned while c.exploring is true or when the variant fits at the
 * current text size.
 */
private fun needsSmallerText(c: HomeController, variant: HomeSettings.Variant): String? =
    if (c.exploring || c.fits(variant)) null else NEEDS_SMALLER_TEXT

/** Joins the non-blank parts, ending every part but the last as a sentence. */
fun sentences(vararg parts: String?): String {
    // Trims each part and drops null or blank ones, so an absent hint leaves no stray period or
    // double space.
    val kept = parts.mapNotNull { part -> part?.trim()?.takeIf { it.isNotEmpty() } }
    // Parts already ending in . ? ! or an ellipsis keep their own mark, and the last part never
    // gets a period. For sentences("Chosen", null, " Needs smaller text "), kept is ["Chosen",
    // "Needs smaller text"]. Index 0 ends in 'n', so it becomes "Chosen.", and the result is
    // "Chosen. Needs smaller text".
    return kept.mapIndexed { i, s ->
        if (i < kept.lastIndex && s.last() !in ".?!\u2026") "$s." else s
    }.joinToString(" ")
}

/** Why the home is shown as a list for now, in words; with [full], also the
 * text size that brings it back. */
fun standInWords(c: HomeController, full: Boolean = false): String? {
    // Gives null when the current variant has no entry in allHomeNames.
    val name = allHomeNames.firstOrNull {
        it.first == c.variant
    }?.second ?: return null
    return when (c.standIn ?: return null) {
        HomeText.StandIn.TALKBACK -> "List for now, while TalkBack is on."
        HomeText.StandIn.TEXT -> {
            // Picks the largest size below the current one at which the current variant fits. At
            // LARGE, with SMALL and MEDIUM both fitting, MEDIUM is named. The hint is left out
            // when no smaller size fits or full is false.
            val bigger = HomeSettings.Size.entries
                .filter { it.scale < c.size.scale && c.fits(c.variant, it) }
                .maxByOrNull { it.scale }
            val hint = if (full && bigger != null) {
                " Text size ${sizeName(bigger)} brings it back."
            } else ""
            "List for now: $name needs smaller text.$hint"
        }
    }
}

/**
 * The when has no else branch, so a new Size entry must be given a name here before this compiles.
 */
private fun sizeName(size: HomeSettings.Size): String = when (size) {
    HomeSettings.Size.SMALL -> "Small"
    HomeSettings.Size.MEDIUM -> "Medium"
    HomeSettings.Size.LARGE -> "Large"
}

/** The home in use, with the way to all the others. Shares the picker's
 * descriptions. */
@Composable
fun HomeInUse(c: HomeController, onAll: () -> Unit) {
    val palette = LocalPalette.current
    val hint = homeHint(c, c.variant)
    val needsSmaller = needsSmallerText(c, c.variant)
    // Falls back to "List" for a variant without a name.
    val name = allHomeNames.firstOrNull {
        it.first == c.variant
    }?.second ?: "List"
    // Same 1.5 scale as HomeChoiceLine, so glyphs in the summary and the picker match in size.
    val scale = 1.5f
    val frameW = GlyphWidth * scale
    val frameH = GlyphHeight * scale
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only this inner row is merged, so "All homes" stays a separate accessibility target
        // beside it.
        Row(
            Modifier
                .weight(1f)
                .semantics(mergeDescendants = true) {
                    contentDescription = sentences(
                        "Home: $name",
                        hint,
                        needsSmaller,
                    )
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.width(frameW), Alignment.Center) {
                HomeGlyph(
                    c.variant,
                    palette.accent,
                    Modifier.size(frameW, frameH),
                )
            }
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                BasicText(
                    name, Modifier.padding(bottom = 4.dp),
                    Type.row.copy(color = palette.text),
                )
                BasicText(
                    hint, style = Type.readout.copy(color = palette.secondary),
                )
                // The note shows only when the current variant doesn't fit and the controller
                // isn't exploring.
                if (needsSmaller != null) NeedsLine(needsSmaller)
            }
        }
        Spacer(Modifier.width(16.dp))
        QuietAction("All homes", onClick = onAll)
    }
}

/** Renders grouped home rows. */
@Composable
fun HomeChoiceList(
    rows: List<HomeRow>,
    chosen: HomeSettings.Variant,
    onChoose: (HomeSettings.Variant) -> Unit,
    hint: (HomeSettings.Variant) -> String?,
    needs: (HomeSettings.Variant) -> String? = { null },
) {
    val palette = LocalPalette.current
    Column(Modifier.fillMaxWidth()) {
        rows.forEach { row ->
            BasicText(
                row.title,
                Modifier
                    .padding(top = 16.dp, bottom = 2.dp)
                    .semantics { heading() },
                Type.readout.copy(color = palette.secondary),
            )
            // needs is evaluated here for every line. hint is passed on as a function and is
            // called only for the chosen line.
            row.homes.forEach { (variant, name) ->
                HomeChoiceLine(
                    row.title, variant, name, variant == chosen,
                    onChoose, hint, needs(variant),
                )
            }
            // A hairline closes each group, after its last line.
            Hairline(Modifier.padding(top = 8.dp))
        }
    }
}

/** One home option: its glyph, its name, and for the chosen one its hint. */
@Composable
private fun HomeChoiceLine(
    rowTitle: String,
    variant: HomeSettings.Variant,
    name: String,
    isChosen: Boolean,
    onChoose: (HomeSettings.Variant) -> Unit,
    hint: (HomeSettings.Variant) -> String?,
    needs: String?,
) {
    val palette = LocalPalette.current
    val style = LocalOutlines.current
    // Only the chosen line shows its hint, and an empty hint counts as none, so no blank text line
    // is drawn.
    val area = if (isChosen) hint(variant)?.takeIf { it.isNotEmpty() } else null
    val scale = 1.5f
    val frameW = GlyphWidth * scale
    val frameH = GlyphHeight * scale
    // With outlines on, the chosen line gets a border and 8dp horizontal padding. Without them it
    // gets the accent bar under its name instead.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .then(
                if (isChosen && style) Modifier.border(1.dp, palette.accent)
                else Modifier,
            )
            .semantics {
                // The group title prefixes the name. Together with selected and the RadioButton
                // role given to tappable below, this lets a screen reader announce the line as one
                // option in a set.
                contentDescription = "$rowTitle: $name"
                selected = isChosen
                // For a chosen line that doesn't fit, this reads, e.g., "Chosen. Hint text. Needs
                // smaller text". For an unchosen line it reads "Not chosen" plus any needs note.
                stateDescription = sentences(
                    if (isChosen) "Chosen" else "Not chosen", area, needs,
                )
            }
            .tappable({ onChoose(variant) }, "choose", role = Role.RadioButton)
            .padding(
                horizontal = if (style) 8.dp else 0.dp,
                vertical = 6.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(frameW), Alignment.Center) {
            HomeGlyph(
                variant,
                if (isChosen) palette.accent else palette.secondary,
                Modifier.size(frameW, frameH),
            )
        }
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            BasicText(
                name,
                Modifier
                    .then(
                        if (isChosen && !style) Modifier.drawBehind {
                            // Short accent bar along the bottom of the name.
                            val w = 20.dp.toPx()
                            // drawBehind comes before the 4dp bottom padding, so size.height
                            // includes that padding. The 20dp by 2dp bar therefore sits in the gap
                            // under the text, not over it.
                            drawRect(
                                palette.accent,
                                topLeft = Offset(0f, size.height - 2.dp.toPx()),
                                size = Size(w, 2.dp.toPx()),
                            )
                        } else Modifier,
                    )
                    .padding(bottom = 4.dp),
                Type.row.copy(color = palette.text),
            )
            if (area != null) {
                BasicText(area, style = Type.readout.copy(color = palette.secondary))
            }
            if (needs != null) NeedsLine(needs)
        }
    }
}

/** A note under a home saying what choosing it needs. */
@Composable
private fun NeedsLine(text: String) {
    val palette = LocalPalette.current
    // Same secondary readout style as the hint, with a 2dp gap above it.
    BasicText(
        text,
        Modifier.padding(top = 2.dp),
        Type.readout.copy(color = palette.secondary),
    )
}
