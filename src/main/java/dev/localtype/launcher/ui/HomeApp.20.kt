package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.AppSearch
import dev.localtype.launcher.core.Axial

@Composable
fun PlaceOnCellScreen(c: HomeController, cell: Axial) {
    // rememberSaveable keeps the typed query across configuration changes such as rotation.
    var q by rememberSaveable { mutableStateOf("") }
    val all = c.shownApps
    // Filtering reruns only when the query or the shown app list changes, not on every
    // recomposition.
    val results = remember(q, all) { AppSearch.filter(all, q) }
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .padding(horizontal = 24.dp),
    ) {
        Spacer(Modifier.height(16.dp))
        Heading("Add to this place")
        Row(verticalAlignment = Alignment.CenterVertically) {
            SearchField(
                q,
                { q = it },
                "Search apps",
                {
                    // Going from the field pins the match chosen by the search.
                    (AppSearch.onGo(q, results) as AppEntry?)?.let {
                        // When onGo yields null, nothing is pinned and this screen stays open with
                        // the query intact.
                        c.pin(it.target, cell)
                        c.screen = Screen.Home
                    }
                },
                Modifier.weight(1f),
            )
            QuietAction("Link") { c.screen = Screen.AddLink(cell) }
        }
        Hairline()

        LazyColumn(Modifier.fillMaxSize()) {
            // Keys must be unique within the list, or LazyColumn throws; they also keep each row's
            // identity stable as the results change.
            items(results, key = { it.target.key }) { app ->
                QuietAction(
                    app.label,
                    Modifier.fillMaxWidth(),
                ) { c.pin(app.target, cell); c.screen = Screen.Home }
            }
        }
    }
}
