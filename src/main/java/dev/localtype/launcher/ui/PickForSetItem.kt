/*
 * Draws one row of the set picker's lazy list for the entry at index i. It reads membership from
 * the sets list it was built with. A tap only asks the controller to toggle, so the mark changes
 * once a row is drawn from updated sets.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.AppSet
import dev.localtype.launcher.core.AppSets

/**
 * One app in the set picker, marked "Chosen" when the set being edited holds it; tapping the
 * row, which reads as a checkbox, puts the app in or takes it out.
 */
class PickForSetItem(
    private val items: List<AppEntry>,
    private val sets: List<AppSet>,
    private val pick: Screen.PickForSet,
    private val c: HomeController,
    private val p: Palette,
) :
    @Composable
    ((LazyItemScope, Int) -> Unit) {
    @Composable
    override fun invoke(p1: LazyItemScope, i: Int) {
        val it = items[i]
        val joined = AppSets.holds(sets, pick.name, it.target)
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .semantics {
                    selected = joined
                    // The spoken state matches the visible Chosen label below.
                    stateDescription = if (joined) "Chosen" else "Not chosen"
                }
                .tappable(
                    { c.toggleInSet(pick.kind, pick.name, it.target) },
                    if (joined) "take out" else "put in", role = Role.Checkbox,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Lines(
                it.label, Type.row.copy(color = p.text),
                Modifier
                    .weight(1f)
                    .padding(vertical = 6.dp),
            )
            // A row outside the set shows only its label.
            if (joined) {
                BasicText(
                    "Chosen", Modifier.padding(start = 12.dp),
                    style = Type.label.copy(color = p.secondary),
                )
            }
        }
    }
}
