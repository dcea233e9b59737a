package dev.localtype.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Whether rows, chips and actions draw their outlines (see [rememberOutlines]). */
val LocalOutlines = staticCompositionLocalOf { false }

/** The space between two actions in a row. */
val actionGap = 16.dp

/** The square a drawn glyph takes beside a label. */
val glyphSize = 24.dp

/**
 * A tap, with an optional hold, each with the label a screen reader speaks for it. With a
 * [disabledReason] the tap is off and the reason is said in its place.
 */
fun Modifier.tappable(
    onClick: () -> Unit,
    clickLabel: String? = null,
    onLongClick: (() -> Unit)? = null,
    longClickLabel: String? = null,
    role: Role? = null,
    disabledReason: String? = null,
): Modifier =
    (if (disabledReason == null) this else semantics { stateDescription = disabledReason })
        .combinedClickable(
            enabled = disabledReason == null,
            onClickLabel = clickLabel,
            role = role,
            onLongClickLabel = longClickLabel,
            onLongClick = onLongClick,
            onClick = onClick,
        )

/** A tap whose area takes the palette's press colour while it is held down. */
fun Modifier.pressable(onClick: () -> Unit): Modifier = composed {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    background(if (pressed) LocalPalette.current.press else Color.Transparent)
        .clickable(source, indication = null, onClick = onClick)
}

/** A screen's or a section's title. */
@Composable
fun Heading(text: String, modifier: Modifier = Modifier) {
    BasicText(
        text,
        modifier.semantics { heading() },
        style = Type.heading.copy(color = LocalPalette.current.text),
    )
}

/** A line of explanation, in the secondary colour. */
@Composable
fun Note(text: String, modifier: Modifier = Modifier) {
    BasicText(text, modifier, style = Type.note.copy(color = LocalPalette.current.secondary))
}

/** A thin rule across the width, between rows. */
@Composable
fun Hairline(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(1.dp).background(LocalPalette.current.hairline))
}

/** A name that wraps onto at most [maxLines] lines, unhyphenated, and ends in an ellipsis past them. */
@Composable
fun Lines(text: String, style: TextStyle, modifier: Modifier = Modifier, maxLines: Int = 2) {
    BasicText(
        text,
        modifier,
        style = style.copy(lineBreak = LineBreak.Heading, hyphens = Hyphens.None),
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

/** A text kept to one line, ending in an ellipsis when it is too long. */
@Composable
fun OneLine(text: String, style: TextStyle, modifier: Modifier = Modifier) {
    BasicText(text, modifier, style = style, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
}

/** The actions under a text, side by side, wrapping onto a further line when they don't fit. */
@Composable
fun Actions(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    FlowRow(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(actionGap),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/** The action a screen offers first, in the accent colour. */
@Composable
fun TextAction(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Action(label, LocalPalette.current.accent, modifier, onClick)
}

/** A lesser action: back, cancel, change; in the secondary colour. */
@Composable
fun QuietAction(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Action(label, LocalPalette.current.secondary, modifier, onClick)
}

// A button of text at least 48dp high; with outlines on it is framed in its own colour.
@Composable
private fun Action(label: String, tint: Color, modifier: Modifier, onClick: () -> Unit) {
    // Inside the home bar every action takes the bar's ink.
    val color = LocalBarInk.current ?: tint
    val outlines = LocalOutlines.current
    Box(
        modifier
            .heightIn(min = 48.dp)
            .widthIn(min = 48.dp)
            .then(if (outlines) Modifier.border(1.dp, color) else Modifier)
            .tappable(onClick, role = Role.Button)
            .padding(horizontal = if (outlines) 12.dp else 0.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(label, style = Type.label.copy(color = color))
    }
}

/** A settings row that opens a page: its name, and what is set there now, then a hairline. */
@Composable
fun EntryRow(label: String, value: String, onClick: () -> Unit) {
    val palette = LocalPalette.current
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .tappable(onClick, role = Role.Button)
            .padding(vertical = 10.dp),
    ) {
        Lines(label, Type.row.copy(color = palette.text))
        Note(value)
    }
    Hairline()
}

/** A settings row: its name over the choices, the chosen one marked, then a hairline. */
@Composable
fun <T> ChoiceRow(label: String, choices: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        BasicText(label, Modifier.padding(bottom = 2.dp), style = Type.row.copy(color = LocalPalette.current.text))
        Choices(choices, selected, onSelect)
    }
    Hairline()
}

/** The same choice in a sheet's compact form: the name, then the choices on the same line. */
@Composable
fun <T> ChoiceLine(label: String, choices: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(actionGap),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(label, style = Type.label.copy(color = LocalPalette.current.secondary))
        Choices(choices, selected, onSelect)
    }
}

// One chip per choice, read as a radio group. The chosen one is in the accent colour, framed with
// outlines on and underlined with them off.
@Composable
private fun <T> Choices(choices: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    val palette = LocalPalette.current
    val outlines = LocalOutlines.current
    FlowRow(
        Modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(if (outlines) 4.dp else 20.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        for ((value, name) in choices) {
            val chosen = value == selected
            Box(
                Modifier
                    .heightIn(min = 48.dp)
                    .widthIn(min = 48.dp)
                    .then(if (chosen && outlines) Modifier.border(1.dp, palette.accent) else Modifier)
                    .selectable(chosen, role = Role.RadioButton) { onSelect(value) }
                    .padding(horizontal = if (outlines) 10.dp else 0.dp),
                contentAlignment = Alignment.Center,
            ) {
                BasicText(
                    name,
                    style = Type.label.copy(
                        color = if (chosen) palette.accent else palette.secondary,
                        textDecoration = if (chosen && !outlines) TextDecoration.Underline else null,
                    ),
                )
            }
        }
    }
}

/** Joins words as "a, b and c". */
fun and(words: List<String>): String = when (words.size) {
    // Two words give "a and b" with no comma. Three give "a, b and c".
    0 -> ""
    1 -> words[0]
    else -> words.dropLast(1).joinToString(", ") + " and " + words.last()
}
