/*
 * Collects a web address and an optional name for a new link tile. The typed address goes through
 * Links.normalize, and only a non-null result reaches the controller's addLink, together with the
 * name and the optional cell, after which the controller's screen goes back to Home. An address
 * that fails leaves the user on this screen with a note.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Axial
import dev.localtype.launcher.core.Links

/** A web link tile: its address and an optional name; with a [cell] it lands there on the field. */
@Composable
fun AddLinkScreen(c: HomeController, cell: Axial?) {
    // rememberSaveable keeps the typed text and the problem flag through recreation, such as a
    // rotation.
    var address by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var problem by rememberSaveable { mutableStateOf(false) }
    // Both the Add button and the name field's done action call add, so each takes the same
    // check-then-add path.
    val add = {
        val url = Links.normalize(address)
        if (url == null) problem = true
        else {
            c.addLink(url, name, cell)
            c.screen = Screen.Home
        }
    }
    // imePadding keeps the fields and actions above the on-screen keyboard.
    Column(Modifier.fillMaxSize().imePadding().padding(horizontal = 24.dp)) {
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Heading("Add a link", Modifier.weight(1f))
            QuietAction("Cancel") { c.screen = Screen.Home }
        }
        Hairline()
        // Editing the address clears problem, so the note shows only until the address is changed.
        LabeledField("Address", address, { address = it; problem = false }, KeyboardType.Uri)
        if (problem) Note("That isn't a web address. Try one like example.org.")
        LabeledField("Name (optional)", name, { name = it }, onDone = add)
        Actions { TextAction("Add", onClick = add) }
    }
}
