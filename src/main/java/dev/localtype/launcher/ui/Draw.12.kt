package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.ShapePreset

@Composable
private fun PresetPicker(
    label: String,
    chosen: ShapePreset?,
    starter: ShapePreset?,
    holders: Map<ShapePreset, Taken>,
    /** Choosing anything replaces the slot's drawings. */
    replacing: Boolean,
    onPick: (ShapePreset) -> Unit,
    onBack: () -> Unit,
) {
    val palette = LocalPalette.current
    // Holds the held preset whose confirmation is open; null means none. Only one prompt shows at
    // a time, and plain remember drops it when the screen leaves composition.
    var chosenPreset by remember { mutableStateOf<ShapePreset?>(null) }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp)
                .verticalScroll(rememberScrollState()),
    ) {
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Heading("Use a shape", Modifier.weight(1f))
            QuietAction("Back", onClick = { onBack() })
        }
        Note(
            "For $label. Draw it on the home to open it." +
                if (replacing) " Choosing one replaces your drawings." else "",
            Modifier.padding(vertical = 4.dp),
        )
        Spacer(Modifier.height(4.dp))
        Hairline()

        ShapePreset.entries.forEach { preset ->
            val taken: Taken? = holders[preset]
            val note =
                when {
                    // Order matters: the slot's own choice wins, so it reads "Chosen" even when
                    // holders also lists it.
                    preset == chosen -> "Chosen"
                    taken != null ->
                        "Opens ${taken.name} now" +
                            if (taken.starter) ", as its starter drawing" else ""
                    preset == starter -> "Its starter drawing"
                    else -> null
                }
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .semantics {
                        // The row's note is read out together with the shape name.
                        contentDescription =
                            preset.shape + note?.let { ", $it" }.orEmpty()
                        selected = preset == chosen
                    }
                    .tappable(
                        {
                            // A preset held by another tile asks first; a free one is picked at once.
                            if (preset == chosen) {
                                // Tapping the current choice leaves without calling onPick, so the
                                // slot's drawings stay.
                                onBack()
                            } else if (taken != null) {
                                // Tapping a different held preset moves the prompt to that row.
                                chosenPreset = preset
                            } else {
                                onPick(preset)
                            }
                        },
                        "use it",
                    )
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Thumbnail(
                    glyphOf(preset),
                    40.dp,
                    if (taken != null) palette.secondary else palette.text,
                )
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    BasicText(preset.sentenceStart, style = Type.row.copy(color = palette.text))
                    note?.let { Note(it) }
                }
            }
            // A taken preset asks for confirmation beneath its own row.
            val conflict = chosenPreset
            // The prompt shows only while holders still lists this preset as held.
            if (conflict === preset && taken != null) {
                Column(Modifier.padding(vertical = 8.dp)) {
                    // The starter flag changes both halves of the wording: the other tile stops
                    // using it only while this slot has it.
                    val tip = taken.starter
                    Note(
                        "${preset.sentenceStart} opens ${taken.name} now" +
                            (if (tip) ", as its starter drawing" else "") +
                            ". Use it for $label instead? ${taken.name} stops opening with it" +
                            (if (tip) " while $label has it." else "."),
                        // Announced politely when it appears.
                        Modifier.semantics {
                            liveRegion =
                                LiveRegionMode.Polite
                        },
                    )
                    Actions {
                        QuietAction(
                            "Use it",
                            "Use it for $label instead",
                        ) {
                            // Clearing first closes the prompt even if the screen stays shown
                            // after onPick.
                            chosenPreset = null
                            onPick(preset)
                        }
                        // Keeping just closes the prompt; nothing is picked.
                        QuietAction("Keep ${taken.name}") { chosenPreset = null }
                    }
                }
            }
            Hairline()
        }
        Spacer(Modifier.height(24.dp))
    }
}
