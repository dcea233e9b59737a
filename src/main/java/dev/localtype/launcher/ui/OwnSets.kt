package dev.localtype.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.AppSearch
import dev.localtype.launcher.core.AppSets
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.TileTarget

/**
 * The three homes built from sets you fill in yourself, and the screens that edit them.
 *
 *  - Filter: tags on apps; two tags together show the apps that have both.
 *  - Trail: your tiles, following the links from one app to others and back.
 *  - People: names you type, each with the apps you use with that person.
 */

// An app as a row: a tap opens it, a long tap opens its actions, and any extra actions sit at
// the end of the row.
@Composable
private fun TargetRow(c: HomeController, target: TileTarget, large: Boolean = false,
                      extra: @Composable () -> Unit = {}) {
    val p = LocalPalette.current
    // Kept across recompositions and made again only when the target changes, so the open and
    // sheet actions always refer to the same Tile for a row.
    val tile = remember(target) { Tile(target) }
    val style = (if (large) Type.tile else Type.row).copy(color = p.text)
    Row(Modifier.fillMaxWidth().heightIn(min = if (large) 56.dp else 52.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.weight(1f).heightIn(min = 48.dp)
                .tappable({ c.open(tile) }, "open", { c.sheet = Sheet.ForTile(tile) }, "more actions"),
            contentAlignment = Alignment.CenterStart) {
            Row(Modifier.padding(vertical = 6.dp)) {
                // The marks are drawn only when list icons or colours are turned on.
                if (c.listIcons || c.listColors) {
                    ListMarks(c, tile, c.lineOf(tile), nameMarkHeight(style))
                }
                Lines(c.label(tile), style)
            }
        }
        extra()
    }
}

// The shared frame for the three set homes: the usual home frame around a scrolling column of
// the home's own content, with a pull past either end of the scroll handled by pastEnds.
@Composable
private fun OwnSetsFrame(c: HomeController, host: HomeHost, home: HomeSwipes.Home,
                         screen: @Composable () -> Unit) {
    val scroll = rememberScrollState()
    // 96dp worked out in pixels for this screen's density, e.g. 288px at a density of 3.
    val swipe = with(LocalDensity.current) { 96.dp.toPx() }
    HomeFrame(c, host, home) {
        Box(Modifier.fillMaxSize().padding(horizontal = 24.dp)
            .pastEnds(scroll, swipe) { c.swipe(it) }) {
            // The scroll is turned off while everything fits, so short content does not take up
            // drags.
            Column(Modifier.widthIn(max = 560.dp).fillMaxWidth()
                .verticalScroll(scroll, enabled = scroll.maxValue > 0)
                .padding(top = 8.dp, bottom = 16.dp)) { screen() }
        }
    }
}

// A tag you can tap to narrow by and tap again to drop. A short line marks the tags you are on,
// and a quieter colour the ones that are off and would not narrow the apps shown.
@Composable
private fun TagWord(s: String, on: Boolean, useful: Boolean, onClick: () -> Unit) {
    val p = LocalPalette.current
    Column(horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
        modifier = Modifier.heightIn(min = 48.dp).widthIn(min = 48.dp)
            .semantics {
                contentDescription = "Tag: $s"
                this.selected = on
                stateDescription = if (on) "On" else "Off"
            }
            .tappable(onClick, if (on) "turn off" else "turn on", role = Role.Checkbox)) {
        BasicText(s, style = Type.row.copy(
            color = if (on || useful) p.text else p.secondary))
        // The line carries the state too, because colour alone would not for everyone.
        Box(Modifier.padding(top = 2.dp).height(2.dp).width(20.dp)
            .background(if (on) p.accent else Color.Transparent))
    }
}

@Composable
fun FilterHome(c: HomeController, host: HomeHost) {
    val tags = c.filterTags
    // Tags that no longer exist are dropped from the saved selection here, so a removed or renamed
    // tag neither narrows the apps nor counts as on.
    val active = c.filterOn.filter { name -> tags.any { it.name == name } }
    // Back only clears the tags while one is on. With none on, back is left to whatever handles it
    // outside this home.
    BackHandler(enabled = active.isNotEmpty()) { c.filterOn = emptyList() }
    OwnSetsFrame(c, host, HomeSwipes.Home.FILTER) {
        if (tags.isEmpty()) {
            Note("No tags yet. A tag is a word of your own, such as Maps, Offline or Work, that " +
                "you give to any apps you like.", Modifier.padding(vertical = 12.dp))
            Actions { TextAction("Add tags") { c.screen = Screen.EditSets(SetKind.TAGS) } }
        } else {
            // Every tag that would still narrow the apps shown, worked out once for the lot.
            val useful = AppSets.stillUseful(tags, active)
            // Wrapping the tags, rather than scrolling them, means they show when you have a lot.
            FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)) {
                for (tag in tags) {
                    // Keyed on the tag name, so each word keeps its own state when tags are added,
                    // removed or reordered.
                    key(tag.name) {
                        TagWord(tag.name, tag.name in active, tag.name in useful) {
                            // Built from active rather than c.filterOn, so any stale names still
                            // held there are cleared by the next tap.
                            c.filterOn = if (tag.name in active) active - tag.name
                                         else active + tag.name
                        }
                    }
                }
            }
            Hairline(Modifier.padding(vertical = 8.dp))
            val apps = AppSets.inAll(tags, active)
            // With no tag on, the note takes the place of the list, whatever inAll gives for an
            // empty selection.
            if (active.isEmpty()) {
                Note("Tap a tag for its apps. Tap a second for the apps that have both.",
                    Modifier.padding(vertical = 8.dp))
            } else if (apps.isEmpty()) {
                // One tag with no apps is a tag nobody has used yet. Several with no apps is an
                // empty overlap, so the message says to drop one.
                Note(if (active.size == 1) "No apps have this tag yet."
                     else "No app has all of these. Tap one again to take it off.",
                    Modifier.padding(vertical = 8.dp))
            } else {
                for (target in apps) key(target.key) { TargetRow(c, target) }
            }
            if (active.isNotEmpty()) {
                Actions(Modifier.padding(top = 8.dp)) {
                    QuietAction("Clear") { c.filterOn = emptyList() }
                    // The pick screen edits a single named set, so the shortcut only appears with
                    // exactly one tag on, which is also what makes single() safe.
                    if (active.size == 1) {
                        QuietAction("Tag more apps") {
                            c.screen = Screen.PickForSet(SetKind.TAGS, active.single(),
                                "Apps tagged ${active.single()}", fromHome = true)
                        }
                    }
                }
            }
        }
    }
}

// Home that starts from your own tiles and follows their links one step at a time. Going back
// goes up a step rather than leaving the home.
@Composable
fun TrailHome(c: HomeController, host: HomeHost) {
    val links = c.trailLinks
    // trailPath is a stack of the apps followed. Back pops one step, and only while there is a
    // step to pop, so back at the start leaves the home as usual.
    BackHandler(enabled = c.trailPath.isNotEmpty()) { c.trailPath = c.trailPath.dropLast(1) }
    val p = LocalPalette.current
    OwnSetsFrame(c, host, HomeSwipes.Home.TRAIL) {
        // Opens a tile's linked apps, or offers to link some when it has none.
        @Composable
        fun related(target: TileTarget) {
            // The label and the action both hang on whether the app has any links yet: Related
            // follows them, and Link opens the picker to add the first.
            val on = AppSets.appsOf(links, target.key).isNotEmpty()
            QuietAction(if (on) "Related" else "Link",
                Modifier.semantics {
                    val named = c.label(Tile(target))
                    contentDescription = if (on) "Related to $named" else "Link an app to $named"
                }) {
                // Related pushes the app even when it is already on the stack, so following links
                // round in a circle keeps adding steps, and each Back removes one.
                if (on) c.trailPath = c.trailPath + target
                else c.screen = Screen.PickForSet(SetKind.LINKS, target.key,
                    "Linked to ${c.label(Tile(target))}", fromHome = true)
            }
        }

        // The last app on the stack is the one whose links are shown. An empty stack means the
        // start, listing your tiles.
        val path = c.trailPath.lastOrNull()
        if (path == null) {
            val tiles = c.visibleTiles
            // Waiting for loaded keeps the empty-home note from flashing up before the tiles
            // arrive.
            if (c.loaded && tiles.isEmpty()) {
                Note("Nothing here yet. The Trail starts from your own tiles: start with a set " +
                    "of apps, or open All apps and hold an app to add it.",
                    Modifier.padding(vertical = 12.dp))
                StarterActions(c, host)
            }
            for (tile in tiles) key(tile.key) {
                TargetRow(c, tile.target, large = true) { related(tile.target) }
            }
        } else {
            val label = c.label(Tile(path))
            // Marked as a heading so a screen reader can jump to the step being shown.
            BasicText("From $label", Modifier.padding(vertical = 8.dp).semantics { heading() },
                style = Type.title.copy(color = p.text))
            val apps = AppSets.appsOf(links, path.key)
            if (apps.isEmpty()) {
                Note("Nothing is linked to $label now.", Modifier.padding(vertical = 8.dp))
            }
            for (target in apps) key(target.key) { TargetRow(c, target) { related(target) } }
            Actions(Modifier.padding(top = 8.dp)) {
                TextAction("Back") { c.trailPath = c.trailPath.dropLast(1) }
                QuietAction("Change links") {
                    c.screen = Screen.PickForSet(SetKind.LINKS, path.key, "Linked to $label",
                        fromHome = true)
                }
            }
        }
    }
}

// A row per person; tapping it opens the apps chosen for them just below.
@Composable
fun PeopleHome(c: HomeController, host: HomeHost) {
    val people = c.people
    // Back closes an open person first and only then falls through to the usual handling.
    BackHandler(enabled = c.personOpen != null) { c.personOpen = null }
    val p = LocalPalette.current
    OwnSetsFrame(c, host, HomeSwipes.Home.PEOPLE) {
        if (people.isEmpty()) {
            Note("No one here yet. Type a name, then choose the apps you use with that person. " +
                "Nothing is read from your contacts.", Modifier.padding(vertical = 12.dp))
            Actions { TextAction("Add people") { c.screen = Screen.EditSets(SetKind.PEOPLE) } }
        } else {
            for (person in people) {
                key(person.name) {
                    // personOpen holds a single name, so opening one person closes any other.
                    // Names are unique, since adding a duplicate is refused, which the key also
                    // relies on.
                    val open = c.personOpen == person.name
                    Box(
                        Modifier.fillMaxWidth().heightIn(min = 56.dp)
                            .semantics {
                                stateDescription = if (open) "Open" else "Closed"
                            }
                            .tappable({ c.personOpen = if (open) null else person.name },
                                if (open) "close" else "show apps"),
                        contentAlignment = Alignment.CenterStart) {
                        // The name in the same style as a large tile's.
                        Lines(person.name, Type.tile.copy(color = p.text),
                            Modifier.padding(vertical = 8.dp))
                    }
                    if (open) {
                        Column(
                            Modifier.fillMaxWidth()
                                .padding(start = 16.dp, bottom = 8.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start) {
                            if (person.apps.isEmpty()) {
                                Note("No apps chosen for ${person.name} yet.",
                                    Modifier.padding(vertical = 8.dp))
                            }
                            for (target in person.apps) key(target.key) { TargetRow(c, target) }
                            Actions {
                                QuietAction("Change apps") {
                                    c.screen = Screen.PickForSet(SetKind.PEOPLE, person.name,
                                        "Apps for ${person.name}", fromHome = true)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// Naming your own sets, the same way for tags and people: type a name, add it, then choose the
// apps.
@Composable
fun EditSetsScreen(c: HomeController, kind: SetKind) {
    val sets = c.sets(kind)
    var field by remember { mutableStateOf("") }
    var nameTaken by remember { mutableStateOf(false) }
    // Counts successful adds. It only has to change on each add to re-key the field below.
    var added by remember { mutableStateOf(0) }
    val p = LocalPalette.current
    Column(Modifier.fillMaxSize().imePadding().padding(horizontal = 24.dp)
        .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Heading(kind.title, Modifier.weight(1f))
            QuietAction("Home") { c.screen = Screen.SettingsPage(SettingsSection.HOME) }
        }
        Note(if (kind == SetKind.TAGS)
            "A tag is your own word for some apps. An app can have several, and on the Filter " +
                "home two tags together show the apps with both."
        else
            "A name you type, and the apps you use with that person. Nothing is read from your " +
                "contacts.", Modifier.padding(vertical = 8.dp))
        Hairline()
        for (set in sets) {
            key(set.name) {
                Column(Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start) {
                    BasicText(set.name, style = Type.row.copy(color = p.text))
                    Note(if (set.apps.isEmpty()) "No apps yet"
                         else set.apps.joinToString(", ") { c.label(Tile(it)) })
                    Actions {
                        // Spoken with the set's name, so each set's button can be told apart.
                        TextAction(if (set.apps.isEmpty()) "Choose apps" else "Change apps",
                            Modifier.semantics {
                                // The spoken label stays the same whether the button reads Choose
                                // or Change apps, so each set keeps one name for its button.
                                contentDescription = "Change apps for ${set.name}"
                            }) {
                            // No fromHome here, so Done on the pick screen returns to this list.
                            c.screen = Screen.PickForSet(kind, set.name,
                                if (kind == SetKind.TAGS) "Apps tagged ${set.name}" else "Apps for ${set.name}")
                        }
                        QuietAction("Remove",
                            Modifier.semantics { contentDescription = "Remove ${set.name}" }) {
                            c.removeSet(kind, set.name)
                        }
                    }
                }
                Hairline()
            }
        }
        // Keyed on the count added, so the field starts fresh after each add.
        key(added) {
            LabeledField(kind.field, field, { field = it; nameTaken = false })
        }
        Actions {
            TextAction("Add ${kind.one}") {
                // A refused name stays in the field so it can be corrected. Typing clears
                // nameTaken again.
                if (c.addSet(kind, field)) { field = ""; added++ } else nameTaken = true
            }
        }
        if (nameTaken) {
            // Says why the name was not added.
            Note(if (AppSets.name(field) == null) "Type a name first."
                 else if (sets.size >= 40) "That is as many as it holds."
                 else "There is one called that already.", Modifier.padding(vertical = 8.dp))
        }
        // The last change's status, with an undo beside it when there is one.
        c.status?.let { Note(it, Modifier.padding(vertical = 8.dp)); c.statusUndo?.let { undo -> Actions { TextAction("Undo") { undo() } } } }
        Spacer(Modifier.height(24.dp))
    }
}

// Choosing the apps in a set, by search. Done goes back to the home or to the list of sets,
// whichever it came from.
@Composable
fun PickForSetScreen(c: HomeController, pick: Screen.PickForSet) {
    // Saveable, so the search survives a configuration change. The filtered list is rebuilt only
    // when the query or the app list changes.
    var query by rememberSaveable { mutableStateOf("") }
    val apps = remember(query, c.shownApps) { AppSearch.filter(c.shownApps, query) }
    // Read on every composition, so the check marks follow each toggle without extra state.
    val saved = c.sets(pick.kind)
    val p = LocalPalette.current
    Column(Modifier.fillMaxSize().imePadding().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Heading(pick.title, Modifier.weight(1f))
            TextAction("Done") {
                // fromHome decides where Done lands: straight back to the home, or to the list of
                // sets the pick was opened from.
                c.screen = if (pick.fromHome) Screen.Home else Screen.EditSets(pick.kind)
            }
        }
        // The keyboard's go key adds or removes the app the search lands on.
        SearchField(query, { query = it }, "Search apps",
            { AppSearch.onGo(query, apps)?.let { c.toggleInSet(pick.kind, pick.name, it.target) } },
            Modifier.fillMaxWidth())
        Hairline()
        LazyColumn(Modifier.fillMaxSize()) {
            // LazyColumn needs each key to be unique within apps, so two entries with the same
            // target key cannot both be listed.
            items(apps, key = { it.target.key }) { entry ->
                val chosen = entry.target in saved.find { it.name == pick.name }?.apps.orEmpty()
                Row(Modifier.fillMaxWidth().heightIn(min = 52.dp)
                    .tappable({ c.toggleInSet(pick.kind, pick.name, entry.target) },
                        if (chosen) "remove" else "add"),
                    verticalAlignment = Alignment.CenterVertically) {
                    Lines(c.label(Tile(entry.target)), Type.row.copy(color = p.text),
                        Modifier.weight(1f))
                    if (chosen) BasicText("\u2713", style = Type.row.copy(color = p.accent))
                }
            }
        }
    }
}
