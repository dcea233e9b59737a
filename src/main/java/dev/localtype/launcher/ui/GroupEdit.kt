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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.AppSearch
import dev.localtype.launcher.core.GroupAction
import dev.localtype.launcher.core.GroupSheet

/** The edit action a group tile offers; none once the group is no longer
    tracked. */
internal fun HomeController.editGroupActions(
    name: String,
): List<CustomAccessibilityAction> =
    if (groupNamed(name) == null) emptyList()
    else listOf(CustomAccessibilityAction("Edit group") { editGroup(name) })

/** A group tile's tap target: a click, plus a hold and a custom
    accessibility action that open the group's edit sheet while the group
    is tracked. */
@Composable
internal fun Modifier.groupTappable(
    c: HomeController,
    name: String,
    onClick: () -> Unit,
    onClickLabel: String,
    extra: List<CustomAccessibilityAction> = emptyList(),
    role: Role = Role.Button,
    holds: Boolean = true,
): Modifier {
    // The hold and the edit action share one gate, so a group that is no longer tracked offers
    // neither, and a caller can switch both off with holds = false.
    val showEdit = holds && c.groupNamed(name) != null
    // Caller actions come first and the edit action, when offered, comes last.
    val actions = extra + if (showEdit) c.editGroupActions(name) else emptyList()
    return then(
        if (actions.isEmpty()) Modifier else Modifier.semantics { customActions = actions },
    ).tappable(
        onClick, onClickLabel,
        onLongClick = if (showEdit) {{ c.editGroup(name) }} else null,
        longClickLabel = "edit group",
        role = role,
    )
}

/** The group sheet: an identity header, then the group's actions from
    [GroupSheet.actions]. Rename and Remove swap in their panes on this
    same sheet. */
@Composable
internal fun GroupEditSheet(c: HomeController, name: String) {
    val group = c.groupNamed(name)
    // Clearing the sheet runs in an effect, not during composition, and only once per name.
    if (group == null) {
        // The group is gone: nothing left to edit.
        LaunchedEffect(name) { c.sheet = null }
        return
    }

    // The open pane is keyed on the group name, so opening another group starts on the action
    // list, while rotation keeps the pane.
    var editing by rememberSaveable(name) { mutableStateOf<GroupAction?>(null) }
    Heading(name)
    Note(groupDetail(group, c.groupCounts[name] ?: 0))
    // The group's place is announced politely when it changes.
    GroupSheet.place(c.layout, name)?.let {
        Note(it, Modifier.semantics { liveRegion = LiveRegionMode.Polite })
    }
    Spacer(Modifier.height(8.dp))
    Hairline()

    // A rename can leave this name untracked, so the sheet closes rather than showing the action
    // list under a stale name; otherwise it returns to that list.
    fun done() {
        if (c.groupNamed(name) == null) c.sheet = null else editing = null
    }
    when (editing) {
        GroupAction.RENAME -> RenameGroup(c, group, onDone = ::done)
        GroupAction.REMOVE -> RemoveGroup(c, group, onDone = ::done)
        else -> GroupSheet.actions(c.layout, name).forEach { mapped ->
            SheetAction(mapped.label) {
                when (mapped) {
                    GroupAction.SHOW -> {
                        c.sheet = null
                        c.screen = Screen.GroupApps(name)
                    }
                    GroupAction.RENAME, GroupAction.REMOVE -> editing = mapped
                    // Moving is one place at a time: -1 for earlier, +1 for later.
                    GroupAction.EARLIER -> c.moveGroup(name, -1)
                    GroupAction.LATER -> c.moveGroup(name, +1)
                    GroupAction.ADD -> {
                        c.sheet = null
                        c.screen = Screen.AddToGroup(name)
                    }
                    GroupAction.DEFAULT -> {
                        c.sheet = null
                        c.groupBackToDefault(name)
                    }
                    GroupAction.ALL -> {
                        c.sheet = null
                        c.screen = Screen.GroupList
                    }
                }
            }
        }
    }
}

/** The group's Add surface: a searchable list of the shown apps that are
    not yet in the group; a pick returns home and moves the app into it.
    Each row names where the app lives now ([HomeController.lineOf]). */
@Composable
internal fun AddToGroupScreen(c: HomeController, name: String) {
    // As with the sheet, the screen is reset in an effect rather than during composition.
    if (c.groupNamed(name) == null) {
        LaunchedEffect(name) { c.screen = Screen.Home }    // the group is gone
        return
    }
    val query = rememberSaveable { mutableStateOf("") }
    val palette = LocalPalette.current
    // The list is rebuilt when the query, the shown apps or the layout changes, since the layout
    // decides which group each app is in.
    val addable = remember(query.value, c.shownApps, c.layout) {
        GroupSheet.addable(AppSearch.filter(c.shownApps, query.value), name) {
            c.lineOf(c.tileOf(it))
        }
    }

    fun add(app: AppEntry) {
        c.screen = Screen.Home
        c.setGroup(c.tileOf(app), name)
    }

    Column(
        Modifier.fillMaxSize().imePadding().padding(horizontal = 24.dp),
    ) {
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Heading("Add to $name", Modifier.weight(1f))
            QuietAction("Cancel") { c.screen = Screen.Home }
        }
        // Go acts only when AppSearch.onGo picks an entry from the filtered list; a null pick does
        // nothing.
        SearchField(
            query = query.value,
            onChange = { query.value = it },
            hint = "Search apps",
            onGo = { AppSearch.onGo(query.value, addable)?.let { add(it) } },
            modifier = Modifier.fillMaxWidth(),
        )
        Hairline()
        // Empty state: every app is already in this group, or none matches
        // the search.
        if (addable.isEmpty()) {
            // A blank query means the group already holds every shown app; otherwise the search
            // just found nothing.
            Note(
                if (query.value.isBlank()) "Every app is in $name already."
                else "No app outside $name matches.",
                Modifier.padding(vertical = 16.dp),
            )
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Rows are keyed by target.key, which LazyColumn requires to be unique within the
            // list.
            items(addable, key = { it.target.key }) { entry ->
                val line = c.lineOf(c.tileOf(entry))
                Column(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .tappable({ add(entry) }, "add to $name")
                        .padding(vertical = 6.dp),
                ) {
                    Lines(entry.label, Type.row.copy(color = palette.text))
                    BasicText("In $line", style = Type.readout.copy(color = palette.secondary))
                }
                Hairline()
            }
        }
    }
}
