package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Group
import dev.localtype.launcher.core.Groups
import dev.localtype.launcher.core.Tile

// The groups the apps are filed in: the list, one group's apps, a tile's group, and the group
// sheet's Rename and Remove panes.

/** The list of groups, each with its apps' count; a tap shows its apps, a hold edits it. */
@Composable
fun GroupsScreen(c: HomeController) {
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp)) {
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Heading("Groups", Modifier.weight(1f))
            QuietAction("Done") { c.screen = Screen.Settings }
        }
        Note("Hold a group to rename, move or remove it.")
        Hairline()
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            items(c.layout.groups.size, key = { c.layout.groups[it].name }) { i ->
                val group = c.layout.groups[i]
                Column(
                    Modifier.fillMaxWidth().heightIn(min = 56.dp)
                        .groupTappable(c, group.name, { c.screen = Screen.GroupApps(group.name) }, "show its apps")
                        .padding(vertical = 10.dp),
                ) {
                    Lines(group.name, Type.row.copy(color = LocalPalette.current.text))
                    Note(groupDetail(group, c.groupCounts[group.name] ?: 0))
                }
                Hairline()
            }
            item(key = "hidden-apps") {
                EntryRow("Hidden apps", if (c.hiddenCount == 0) "None" else "${c.hiddenCount}") {
                    c.screen = Screen.HiddenApps()
                }
            }
        }
    }
}

/** The apps filed in the group [name]; a tap opens one, a hold moves it to another group. */
@Composable
fun GroupAppsScreen(c: HomeController, name: String) {
    val tiles = c.arranged.firstOrNull { it.first == name }?.second.orEmpty()
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp)) {
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Heading(name, Modifier.weight(1f))
            if (c.groupNamed(name) != null) QuietAction("Edit") { c.editGroup(name) }
            QuietAction("Back") { c.screen = Screen.GroupList }
        }
        Hairline()
        if (tiles.isEmpty()) Note("No app is in $name.", Modifier.padding(vertical = 16.dp))
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            items(tiles.size, key = GroupAppsKeySelector({ it.key }, tiles), itemContent = { GroupAppsItemContent(tiles, c)(this, it) })
        }
    }
}

/** One app of a group: its name and what it is, opened by a tap. */
@Composable
fun GroupAppRow(c: HomeController, tile: Tile) {
    val palette = LocalPalette.current
    Column(
        Modifier.fillMaxWidth().heightIn(min = 52.dp)
            .tappable({ c.open(tile) }, "open", onLongClick = { c.sheet = Sheet.Group(tile) }, longClickLabel = "move to group")
            .padding(vertical = 6.dp),
    ) {
        Lines(c.label(tile), Type.row.copy(color = palette.text))
        c.kind(tile)?.let { BasicText(it, style = Type.readout.copy(color = palette.secondary)) }
    }
    Hairline()
}

/** A tile's group: the groups to choose from, or a new one by name. */
@Composable
fun GroupSheet(c: HomeController, tile: Tile) = MoveAppsSheet(c, listOf(tile.key))

/** What a group holds, in words: its apps' count and how it files them. */
internal fun groupDetail(group: Group, count: Int): String {
    val apps = if (count == 1) "1 app" else "$count apps"
    return when {
        group.other -> "$apps, everything no other group takes"
        group.byKind -> "$apps, filed by kind"
        else -> "$apps, filed by hand"
    }
}

/** The group sheet's Rename pane: a new name, kept unless another group has it. */
@Composable
internal fun RenameGroup(c: HomeController, group: Group, onDone: () -> Unit) {
    var name by rememberSaveable(group.name) { mutableStateOf(group.name) }
    var problem by rememberSaveable(group.name) { mutableStateOf<String?>(null) }
    val save = {
        when (val named = c.renameGroup(group.name, name)) {
            is Groups.Named.Done -> onDone()
            is Groups.Named.Taken -> problem = "${named.name} is taken by another group."
            else -> problem = "A group needs a name."
        }
    }
    Column(Modifier.imePadding()) {
        LabeledField("Name", name, { name = it; problem = null }, onDone = save)
        problem?.let { Note(it) }
        Actions {
            TextAction("Save", onClick = save)
            QuietAction("Cancel", onClick = onDone)
        }
    }
}

/** The group sheet's Remove pane: its apps go back to being filed by kind. */
@Composable
internal fun RemoveGroup(c: HomeController, group: Group, onDone: () -> Unit) {
    Note("Remove ${group.name}? Its apps go back to the groups of their kind.")
    Actions {
        TextAction("Remove") {
            c.removeGroup(group.name)
            onDone()
        }
        QuietAction("Cancel", onClick = onDone)
    }
}
