package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.TileTarget

private fun tileSheetRename(controller: HomeController, tile: Tile) {
    controller.sheet = Sheet.Rename(tile)
}

private fun tileSheetGroup(controller: HomeController, tile: Tile) {
    controller.sheet = Sheet.Group(tile)
}

private fun tileSheetPutOnPie(controller: HomeController, tile: Tile) {
    controller.sheet = Sheet.PutOnPie(tile.target)
}

private fun tileSheetMoveUp(controller: HomeController, pieIndex: Int?, target: TileTarget, myInstance: Sheet) {
    // The callback closes the sheet only if it is still this same instance, so a sheet opened
    // while the move was pending stays open.
    controller.movePieSlice(pieIndex, -1, target.key) { if (controller.sheet == myInstance) controller.sheet = null }
}

private fun tileSheetMoveDown(controller: HomeController, pieIndex: Int?, target: TileTarget, myInstance: Sheet) {
    controller.movePieSlice(pieIndex, 1, target.key) { if (controller.sheet == myInstance) controller.sheet = null }
}

private fun tileSheetForApp(controller: HomeController, app: AppEntry) {
    controller.sheet = Sheet.ForApp(app)
}

private fun tileSheetClearPie(controller: HomeController, pieIndex: Int?, target: TileTarget, myInstance: Sheet) {
    // Same guard as the move helpers, so a later sheet is never dismissed by this completion.
    controller.clearPieSlice(pieIndex, target.key) { if (controller.sheet == myInstance) controller.sheet = null }
}

@Composable
fun RenameSheet(controller: HomeController, tile: Tile) {
    // Starts from the custom name, or the displayed label when there is none; rememberSaveable
    // keeps the edit across recreation.
    val name = rememberSaveable { mutableStateOf(tile.name ?: controller.label(tile)) }
    val focus = remember { FocusRequester() }
    // requestFocus throws if the requester is not yet attached to a node, and runCatching stops
    // that from failing the effect.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Heading("Rename")
    // The keyboard's done action saves and closes exactly like Save.
    LabeledField("Name", name.value, { name.value = it }, focus = focus, onDone = {
        controller.rename(tile, name.value); controller.sheet = null
    })
    Note("Leave it empty to use the original name.")
    Spacer(Modifier.height(12.dp))
    Actions {
        TextAction("Save", onClick = { controller.rename(tile, name.value); controller.sheet = null })
        QuietAction("Cancel", onClick = { controller.sheet = null })
    }
}
