package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Tile

@Composable
fun MoveAppsSheet(c: HomeController, keys: List<String>) {
    // Keys missing from the layout fall back to a fresh tile for the matching app.
    val entries = keys.mapNotNull { key ->
        c.layout.entry(key) ?: c.appList.firstOrNull { it.target.key == key }?.let { Tile(it.target) }
    }
    // Saveable, so a typed name survives recreation.
    var newGroup by rememberSaveable { mutableStateOf("") }
    val groups = c.layout.groups.map { it.name }
    // When every selected app shares one line, that line is preselected; mixed lines give "", so
    // the row marks no group.
    val currentLine = entries.map { it.line }.toSet().let { if (it.size == 1) it.first() else "" }
    Heading("Move to group")
    val selectedLabels = entries.map(c::label)
    // More than three labels show the first two plus a count, e.g. five apps give "A, B and 3
    // more".
    Note(
        if (selectedLabels.size <= 3) selectedLabels.joinToString(", ")
        else "${selectedLabels.take(2).joinToString(", ")} and ${selectedLabels.size - 2} more",
    )
    ChoiceRow(
        label = "Group",
        choices = listOf<Pair<String?, String>>(null to "Automatic") + groups.map { it to it },
        selected = currentLine,
    ) { group ->
        c.moveApps(entries, group)
        c.sheet = null
        c.selection = null
    }
    val createSelectedGroup = {
        if (newGroup.isNotBlank()) {
            c.moveApps(entries, newGroup)
            c.sheet = null
            c.selection = null
        }
    }
    LabeledField(
        label = "New group",
        value = newGroup,
        onValueChange = { newGroup = it },
        onImeAction = createSelectedGroup,
    )
    Spacer(Modifier.height(12.dp))
    Actions {
        // With a blank name, Save only closes the sheet and keeps the selection, unlike a move,
        // which also clears it.
        TextAction("Save", onClick = { if (newGroup.isNotBlank()) createSelectedGroup() else { c.sheet = null } })
        QuietAction("Cancel", onClick = { c.sheet = null })
    }
}
