package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.AppSearch
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.TileTarget

@Composable private fun PickHeading(text: String) {
    // Heading semantics let screen readers jump between sections.
    BasicText(
        text,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp).semantics { heading() },
        style = Type.readout.copy(color = LocalPalette.current.secondary),
    )
}

@Composable
private fun PickRow(label: String, kind: String?, mark: String?, onClick: () -> Unit) {
    val palette = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).tappable(onClick, clickLabel = "put it here"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the text column take all leftover width, keeping the mark at the row's
        // end.
        Column(
            Modifier.weight(1f).padding(vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Lines(label, style = Type.row.copy(color = palette.text))
            if (kind != null) BasicText(kind, style = Type.readout.copy(color = palette.secondary))
        }
        if (mark != null)
            BasicText(
                mark,
                modifier = Modifier.padding(start = 8.dp),
                style = Type.readout.copy(color = palette.secondary),
            )
    }
}

private fun MutableState<PieTouch>.set(value: PieTouch) { this.value = value }
private fun MutableIntState.set(value: Int) { this.intValue = value }
private fun MutableState<String>.set(value: String) { this.value = value }
private fun State<Ring>.current(): Ring = value

// Picks the best match for the typed query among the saved tiles and the installed apps.
private fun onSearchGo(
    savedTiles: List<Tile>,
    apps: List<AppEntry>,
    queryState: MutableState<String>,
    controller: HomeController,
    slice: Int,
    isOuter: Boolean,
) {
    val onFirst: () -> TileTarget? = {
        val candidates = savedTiles.map { it.target } + apps.map { it.target }
        AppSearch.onGo(queryState.value, candidates)
    }
    // A null match means nothing fits the query, so no slice is assigned.
    onFirst()?.let { PieSliceScreenChoose(controller, slice, isOuter, it) }
}

// Saved tiles come first under their own heading, followed by all apps.
private fun LazyListScope.searchResults(
    savedTiles: List<Tile>,
    apps: List<AppEntry>,
    controller: HomeController,
    slice: Int,
    isOuter: Boolean,
    marks: Map<String, String>,
    count: Int,
) {
    if (savedTiles.isNotEmpty()) {
        item(key = "saved") { SavedHeader() }
        // Saved keys get a "saved:" prefix so a saved tile and an installed app with the same
        // target key still get distinct lazy-list keys, since duplicate keys make the list throw.
        items(savedTiles.size, key = { idx -> "saved:${savedTiles[idx].key}" }) { idx ->
            SavedTileRow(savedTiles, controller, slice, isOuter, marks, count, idx)
        }
        // The apps heading appears only after a saved section; with no saved tiles the app rows
        // stand alone without a heading.
        item(key = "apps") { AppsHeader() }
    }
    items(apps.size, key = { idx -> apps[idx].target.key }) { idx ->
        AppEntryRow(apps, controller, slice, isOuter, marks, count, idx)
    }
}
