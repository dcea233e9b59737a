package dev.localtype.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Dollar
import dev.localtype.launcher.core.ShapePreset
import dev.localtype.launcher.system.DrawingBook
import dev.localtype.launcher.system.Drawings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The draw screen: the drawings an item answers to, its drawing preset, and
 * where you draw.
 */
@Composable
fun TeachDrawingScreen(controller: HomeController, tileKey: String) {
    val palette = LocalPalette.current
    val context = LocalContext.current
    val drawings = remember { Drawings.of(context) }
    val state = drawings.state.collectAsState()

    // The book is taken once storage is ready; after that the live book is
    // used whenever there is one.
    var initialBook by remember(tileKey) { mutableStateOf<DrawingBook?>(null) }
    LaunchedEffect(state.value) {
        if (state.value.ready && initialBook == null) initialBook = state.value.book
    }

    // The live book wins whenever it exists; the first ready book is the fallback, and nothing is
    // shown until storage has been ready once.
    val book = initialBook?.let { state.value.book ?: it }
    if (book == null) {
        Column(Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState())) {
            Heading("Teach a drawing")
            DrawingRecovery(drawings, state.value)
            QuietAction("Cancel") { controller.screen = Screen.Home }
        }
        return
    }
    val scope = rememberCoroutineScope()
    val saving = remember { mutableStateOf(false) }

    val layout = controller.layout
    val appList = controller.appList
    // Looked up again only when the layout, app list or key change; items are tried before
    // shortcuts.
    val tile = remember(layout, appList, tileKey) { itemFor(controller, tileKey, book) ?: shortcutFor(controller, tileKey) }
        ?: run {
            // The item is gone: go back to the home screen.
            LaunchedEffect(Unit) { controller.screen = Screen.Home }
            return
        }

    val tileLabel = controller.label(tile)

    // Keyed only on the item, so edits in progress are not reloaded when the book changes.
    val list = remember(tileKey) { book.of(tileKey).toMutableStateList() }
    val selected = remember(tileKey) { mutableStateOf<ShapePreset?>(book.presetOf(tileKey)) }
    val pickerShown = remember { mutableStateOf(false) }
    val ink = remember { Ink() }
    val map = rememberStarterTiles(controller)

    val play = remember(book, map, layout, appList) { inPlay(controller, book, map) }
    // The starter drawing this item is bound to, if any.
    val key = map.entries.firstOrNull { (_, id) -> id == tileKey }?.key
    // Defaults to on when the item has no starter drawing.
    val keepState = remember(key, tileKey) { mutableStateOf(key == null || book.isOn(key)) }

    // Presets held by other items, with the name of their holder.
    val taken = remember(play, tileKey) {
        // This item's own choice and starter are left out so its own preset never shows as taken.
        ShapePreset.holders(play.chosen - tileKey, play.starters - tileKey).mapValues {
            Taken(play.tile(it.value.item)?.let { other -> controller.label(other) } ?: "another item", it.value.starter)
        }
    }
    val preset = selected.value
    // The other items' drawings and preset examples as point sets; turned into
    // clouds only when first needed.
    val others = remember(play, tileKey, preset) {
        val samples = play.all.filter { it.key != tileKey }.flatMap { other ->
            val presets = listOfNotNull(play.chosen[other.key], play.starters[other.key]?.preset)
                .filter { it != selected.value }
            book.of(other.key).map { controller.label(other) to it.points() } +
                presets.flatMap { it.examples }.map { controller.label(other) to it }
        }
        // Point sets that Dollar.cloud cannot turn into a cloud are dropped.
        lazy { samples.mapNotNull { (name, points) -> Dollar.cloud(points)?.let { name to it } } }
    }
    val lookalike = remember { mutableStateOf<String?>(null) }
    val shown = list.map { it.points() } + (preset?.examples ?: emptyList())
    // The look-alike check runs off the main thread.
    LaunchedEffect(shown, others) {
        // Reading the lazy value here builds the clouds on the background dispatcher, not in
        // composition.
        lookalike.value = withContext(Dispatchers.Default) { lookalikeOf(shown, others.value) }
    }

    // Three or more drawings count as many.
    val hasMany = list.size >= 3

    // Checked after the state above is remembered, so the list, ink and selection survive this
    // screen.
    if (saving.value) {
        Column(Modifier.padding(24.dp)) {
            Heading("Teach a drawing")
            Note("Saving your drawing…", Modifier.semantics { liveRegion = LiveRegionMode.Polite })
        }
        return
    }

    // Storage is not ready: offer recovery instead of the draw surface.
    if (!state.value.ready) {
        Column(Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState())) {
            Heading("Teach a drawing")
            DrawingRecovery(drawings, state.value)
            Note("Your unsaved changes are still here.")
            QuietAction("Cancel") { controller.screen = Screen.Home }
        }
        return
    }

    // Back closes the picker while it is open.
    BackHandler(enabled = pickerShown.value) { pickerShown.value = false }

    if (pickerShown.value) {
        // The starter's preset is offered only while the item keeps its starter drawing.
        val keep = key?.takeIf { keepState.value }?.preset
        // Picking a preset drops the drawings and ink made for the old one.
        PresetPicker(tileLabel, selected.value, keep, taken, list.isNotEmpty(),
            onPick = { picked ->
                list.clear()
                ink.clear()
                selected.value = picked
                pickerShown.value = false
            },
            onClose = { pickerShown.value = false })
        return
    }

    val preview: @Composable (Modifier) -> Unit = { previewMod ->
        previewContent(palette, hasMany, ink, tileLabel, list, selected, previewMod)
    }
    val caption: @Composable () -> Unit = { captionContent(tileLabel, palette) }
    val editor: @Composable () -> Unit = {
        editorContent(key, list, taken, keepState, palette, selected, lookalike, state, ink, scope, drawings,
            tileKey, tile, controller, tileLabel, saving, pickerShown)
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        layoutContent(preview, caption, editor)
    }
}
