package dev.localtype.launcher.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp

// Draws a labelled row of toggle chips, each with its own accessibility state.
@Composable
fun ToggleRow(label: String, items: List<Triple<String, Boolean, (Boolean) -> Unit>>) {
    val palette = LocalPalette.current
    val outlines = LocalOutlines.current
    Column(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            BasicText(label, modifier = Modifier.padding(bottom = 2.dp), style = Type.row.copy(color = palette.text))
            // Without outlines the chips have no horizontal padding, so the wider 20dp gap keeps
            // their labels apart.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(if (outlines) 4.dp else 20.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The row holds no state: a tap passes the inverse of sel to onToggle, and the
                // chip only changes when the caller supplies new items.
                items.forEach { (text, sel, onToggle) ->
                    // With outlines on, a selected chip gets a border and every chip gets horizontal
                    // padding; otherwise a selected chip is underlined. Both keep a 48dp minimum size.
                    val sized =
                        Modifier.heightIn(min = 48.dp).widthIn(min = 48.dp)
                            .then(if (sel && outlines) Modifier.border(1.dp, palette.accent) else Modifier)
                    Box(
                        modifier =
                            sized.semantics(mergeDescendants = false) {
                                // The row label is included so each chip is announced with the row
                                // it belongs to.
                                contentDescription = "$label: $text"
                                toggleableState = ToggleableState(sel)
                                stateDescription = if (sel) "On" else "Off"
                            }
                                .tappable(
                                    onClick = { onToggle(!sel) },
                                    clickLabel = if (sel) "turn off" else "turn on",
                                    role = Role.Checkbox,
                                )
                                .padding(horizontal = if (outlines) 10.dp else 0.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        BasicText(
                            text,
                            modifier =
                                Modifier.then(
                                    if (sel && !outlines) {
                                        // drawBehind comes before the bottom padding, so its size
                                        // includes those 6dp and the bar sits below the text.
                                        Modifier.drawBehind {
                                            // Half of w is the left inset that centres the 20dp
                                            // bar. For a 60dp chip w is 40dp and the bar spans
                                            // 20dp to 40dp. A chip narrower than 20dp gives a
                                            // negative inset, and the bar overhangs both sides
                                            // equally.
                                            val w = size.width - 20.dp.toPx()
                                            drawRect(palette.accent, topLeft = Offset(w / 2f, size.height - 2.dp.toPx()), size = Size(20.dp.toPx(), 2.dp.toPx()))
                                        }
                                    } else {
                                        Modifier
                                    }
                                ).padding(bottom = 6.dp),
                            style = Type.label.copy(color = if (sel) palette.accent else palette.secondary),
                        )
                    }
                }
            }
        }
        Hairline()
    }
}
