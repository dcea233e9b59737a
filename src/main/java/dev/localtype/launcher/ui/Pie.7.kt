package dev.localtype.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.AppSearch
import dev.localtype.launcher.core.Pie
import dev.localtype.launcher.core.TileTarget

/** Opens the slice picker for [slot], coming from the pie editor. */
private fun chooseSlice(controller: HomeController, slot: Int) {
    // true records that the picker was opened from the editor, so Back and Cancel return to the
    // pie settings.
    controller.screen = Screen.PieSlice(slot, true)
}

/**
 * A slice row read as one item, with moving and clearing offered as accessibility actions
 * so they are reachable without the row's buttons.
 */
private fun SemanticsPropertyReceiver.pieSliceRowSemantics(
    place: String,
    label: String,
    slot: Int,
    count: Int,
    target: TileTarget?,
    controller: HomeController,
) {
    contentDescription = "$place slice: $label"
    customActions = buildList {
        // Move actions are offered only when a neighbour exists: with count 5, slot 0 gets no
        // "Move earlier" and slot 4 gets no "Move later".
        if (slot > 0)
            add(CustomAccessibilityAction("Move earlier") { controller.movePieSlice(slot, -1); true })
        if (slot < count - 1)
            add(CustomAccessibilityAction("Move later") { controller.movePieSlice(slot, 1); true })
        // An empty slice has nothing to clear, so it gets no Clear action.
        if (target != null)
            add(CustomAccessibilityAction("Clear") { clearSlice(controller, slot, target); true })
    }
}

/** Names the slice and the place it moves to for the "earlier" button. */
private fun SemanticsPropertyReceiver.moveEarlierDescription(name: String, slot: Int, count: Int) {
    // The place named is the one after the move, computed with the same count as the row.
    contentDescription = "Move $name to ${Pie.place(slot - 1, count)}"
}

/** Names the slice and the place it moves to for the "later" button. */
private fun SemanticsPropertyReceiver.moveLaterDescription(name: String, slot: Int, count: Int) {
    contentDescription = "Move $name to ${Pie.place(slot + 1, count)}"
}

private fun clearSlice(controller: HomeController, slot: Int, target: TileTarget) {
    controller.clearPieSlice(slot, target.key)
}

/** Pick what opens in one pie slice. */
@Composable
fun PieSliceScreen(c: HomeController, slot: Int, fromEditor: Boolean) {
    // rememberSaveable keeps the typed query when the activity is recreated.
    val query = rememberSaveable { mutableStateOf("") }
    val count = c.pieCount
    // Back returns to wherever this screen was opened from.
    BackHandler { backFromSlice(c, fromEditor) }
    // Target key -> the slot it currently sits on.
    val slotOf = c.pieTargets().withIndex()
        .mapNotNull { (i, t) -> t?.let { it.key to i } }
        .toMap()
    // With a blank query the needle is empty and every non-app tile stays listed.
    val needle = AppSearch.fold(query.value.trim())
    // App tiles are left out here because apps come through usedApps, so no app is listed twice.
    val usedTiles = c.visibleTiles.filter { it.target !is TileTarget.App }
        .filter { needle.isEmpty() || AppSearch.fold(c.label(it)).contains(needle) }
    // The app filter is recomputed only when the query or the shown apps change.
    val usedApps = remember(query.value, c.shownApps) {
        AppSearch.filter(c.shownApps, query.value)
    }
    Column(Modifier.fillMaxSize().imePadding().padding(horizontal = 24.dp)) {
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Heading("${Pie.place(slot, count)} slice", Modifier.weight(1f))
            QuietAction("Cancel", onClick = { backFromSlice(c, fromEditor) })
        }
        Note("Choose what it opens.", Modifier.padding(vertical = 4.dp))
        SearchField(
            value = query.value,
            onChange = { query.value = it },
            label = "Search apps and links",
            onSubmit = { onSearchSubmit(usedTiles, usedApps, query, c, slot, fromEditor) },
            modifier = Modifier.fillMaxWidth(),
        )
        Hairline()
        LazyColumn(Modifier.fillMaxSize()) {
            sliceListContent(usedTiles, usedApps, c, slot, fromEditor, slotOf, count, this)
        }
    }
}

private fun backFromSlice(controller: HomeController, fromEditor: Boolean) {
    controller.screen = if (fromEditor) Screen.SettingsPage(SettingsSection.PIE) else Screen.Home
}

/**
 * Where [key] already sits on the pie: "Here now" for this slice, the place of another
 * slice, or null when it is not on the pie.
 */
internal fun pieSliceMark(slotOf: Map<String, Int>, slot: Int, count: Int, key: String): String? {
    // A key on no slot yields null, so no mark is shown for it.
    val held = slotOf[key] ?: return null
    return if (held == slot) "Here now" else Pie.place(held, count)
}

/**
 * Put a target on this slice and say so, then leave the picker if it is still the
 * screen showing this slice.
 */
internal fun chooseTarget(
    controller: HomeController,
    slot: Int,
    fromEditor: Boolean,
    target: TileTarget,
) = controller.putOnPieAndSay(target, slot) {
    // The check leaves the picker only if it still shows this slice, so a screen the user has
    // since moved to is not replaced.
    if (controller.screen == Screen.PieSlice(slot, fromEditor)) backFromSlice(controller, fromEditor)
}
