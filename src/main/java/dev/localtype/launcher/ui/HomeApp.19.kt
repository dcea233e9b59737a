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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.localtype.launcher.core.AppSearch
import dev.localtype.launcher.system.HomeSettings

// App picker for a swipe direction: heading with a cancel action, a search field and the filtered app list.
@Composable
fun PickAppScreen(c: HomeController, direction: HomeSettings.Direction) {
    // The query survives rotation and activity recreation.
    var query by rememberSaveable { mutableStateOf("") }
    val all = c.shownApps
    // Filtering reruns only when the query or the shownApps list changes, not on every
    // recomposition.
    val visible = remember(query, all) { AppSearch.filter(all, query) }
    val p = LocalPalette.current
    Column(
        modifier = Modifier.fillMaxSize().imePadding().padding(horizontal = 24.dp),
    ) {
        Spacer(Modifier.height(16.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Heading("Swipe ${direction.name.lowercase()} opens", modifier = Modifier.weight(1f))
            // Cancel returns to the touch settings section without assigning an app.
            QuietAction(label = "Cancel",) {
                c.screen = Screen.SettingsPage(SettingsSection.TOUCH)
            }
        }

        // Submitting picks whatever AppSearch.onGo returns for the current query and visible list.
        // A null result leaves the screen unchanged.
        SearchField(
            query = query,
            onValueChange = { query = it },
            placeholder = "Search apps",
            onSubmit = { AppSearch.onGo(query, visible)?.let { app -> c.pickSwipeApp(direction, app) } },
            modifier = Modifier.fillMaxWidth(),
        )
        Hairline()

        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Keys must be unique within the list, so two entries sharing a target key would make
            // the LazyColumn throw. Keying by target also keeps each row's identity stable as the
            // filter changes.
            items(visible, key = { it.target.key }) { app ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .pressable { c.pickSwipeApp(direction, app) }
                        .padding(vertical = 14.dp),
                ) {
                    Text(app.label, color = p.ink, fontSize = 17.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                }
                Hairline()
            }
        }
    }
}
