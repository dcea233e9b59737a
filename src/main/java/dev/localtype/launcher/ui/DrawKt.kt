package dev.localtype.launcher.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.ShapePreset
import dev.localtype.launcher.core.StarterDrawing
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.Drawing
import dev.localtype.launcher.system.DrawingBook
import dev.localtype.launcher.system.DrawingState
import dev.localtype.launcher.system.Drawings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun drawingBook(state: MutableState<DrawingBook>): DrawingBook = state.value

private fun isSaving(state: MutableState<Boolean>): Boolean = state.value

private fun setSaving(state: MutableState<Boolean>, saving: Boolean) {
    state.value = saving
}

private fun pickedPreset(state: MutableState<ShapePreset?>): ShapePreset? = state.value

private fun isPresetsOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPresetsOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun isStarterChosen(state: MutableState<Boolean>): Boolean = state.value

private fun setStarterChosen(state: MutableState<Boolean>, chosen: Boolean) {
    state.value = chosen
}

private fun teachText(state: MutableState<String>): String = state.value

// Turns the ink into a drawing and keeps it, up to three; a kept drawing replaces any picked preset.
private fun teachDrawingScreenKeep(
    ink: Ink,
    kept: SnapshotStateList<Drawing>,
    picked: MutableState<ShapePreset?>,
) {
    val drawing = Drawing.of(ink.points())
    // The ink is wiped even when no drawing results or three are already kept, so that input is
    // discarded.
    ink.clear()
    if (drawing != null && kept.size < 3) {
        kept.add(drawing)
        // Own drawings and a picked preset exclude each other; teachPickPreset clears the other
        // way.
        setPickedPreset(picked, null)
    }
}

// Keeps any unfinished ink, then saves in the background and reports the outcome.
private fun teachDrawingScreenSave(
    ink: Ink,
    kept: SnapshotStateList<Drawing>,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    state: State<DrawingState>,
    picked: MutableState<ShapePreset?>,
    holders: Map<ShapePreset, Taken>,
    starterChosen: MutableState<Boolean>,
    store: Drawings,
    tileKey: String,
    tile: Tile,
    starter: StarterDrawing?,
    c: HomeController,
    label: String,
) {
    // Ignores a second tap while a save is still running and refuses to save before the stored
    // drawings have been read.
    if (isSaving(saving) || !drawingState(state).ready) return
    if (ink.strokes.isNotEmpty()) {
        teachDrawingScreenKeep(ink, kept, picked)
    }
    // A preset only counts when no drawing of the user's own was kept.
    val preset = pickedPreset(picked).takeIf { kept.isEmpty() }
    // Names the item that already held this preset, unless that holder is a starter, so the
    // message can say it lost the shape.
    val from = preset?.let { holders[it] }?.takeUnless { it.starter }?.name
    // Copies the kept list and reads the starter flag before launching, so edits made during the
    // save don't change what is stored.
    val toSave = kept.toList()
    val chosenStarter = isStarterChosen(starterChosen)
    setSaving(saving, true)
    scope.launch {
        val result = store.save(tileKey, toSave, preset, tile.target, starter, chosenStarter)
        if (result.isSuccess) {
            // If a non-starter holder already has the starter's preset, the starter message is
            // skipped.
            val holder = starter?.let { holders[it.preset] }?.takeUnless { it.starter }
            // Branch order sets priority: own drawings first, then a preset, then the starter,
            // otherwise no shape.
            val message = when {
                toSave.isNotEmpty() -> "Saved. Draw it on the home to open $label."
                preset != null -> "Saved. Draw ${preset.shape} on the home to open $label." +
                    (from?.let { " $it no longer opens with it." } ?: "")
                starter != null && chosenStarter && holder == null ->
                    "$label opens with its starter drawing, ${starter.shape}."
                else -> "$label has no shape now."
            }
            c.say(message)
            c.screen = Screen.Home
        } else {
            // The screen is left open and the kept drawings stay in place, so the user can save
            // again.
            c.say("The drawing couldn't be checked. Your changes are still here. Retry reading your saved drawings before saving again.")
        }
        // Runs after success or failure and re-enables saving.
        setSaving(saving, false)
    }
}

private fun teachPickPreset(
    kept: SnapshotStateList<Drawing>,
    ink: Ink,
    picked: MutableState<ShapePreset?>,
    presetsOpen: MutableState<Boolean>,
    preset: ShapePreset,
) {
    setPickedPreset(picked, preset)
    kept.clear()
    ink.clear()
    setPresetsOpen(presetsOpen, false)
}

@Composable
private fun TeachDrawingPad(
    palette: Palette,
    full: Boolean,
    ink: Ink,
    label: String,
    kept: SnapshotStateList<Drawing>,
    picked: MutableState<ShapePreset?>,
    modifier: Modifier,
) {
    Box(modifier.border(1.dp, palette.hairline)) {
        // When full, the pad is replaced by a note, so no new ink can be drawn.
        if (full) {
            Note(
                "Three drawings. Remove one to draw it again.",
                Modifier.align(Alignment.Center).padding(24.dp),
            )
        } else {
            DrawingSurface(
                ink,
                Modifier.fillMaxSize().semantics { contentDescription = "Drawing pad for $label" },
            ) { teachDrawingScreenKeep(ink, kept, picked) }
        }
    }
}

@Composable
private fun TeachDrawingHeader(label: String, palette: Palette) {
    Heading("Teach a drawing")
    Lines(label, Type.tile.copy(color = palette.text), Modifier.padding(top = 4.dp))
    Note(
        "Draw it up to three times; each one helps. Or use a ready-made shape.",
        Modifier.padding(vertical = 4.dp),
    )
}
