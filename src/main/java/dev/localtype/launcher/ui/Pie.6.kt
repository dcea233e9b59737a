package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Pie
import dev.localtype.launcher.core.PieContents
import dev.localtype.launcher.core.TileTarget

@Composable
private fun PieSliceRow(
    controller: HomeController,
    index: Int,
    count: Int,
    target: TileTarget?,
) {
    fun choose() {
        controller.chooseSlice(index)
    }

    val palette = localPalette.current
    val place = Pie.place(index, count)
    val tile = pieTile(controller, target)
    val empty = "Empty"
    val notThisPhone = ", not on this phone"
    val hidden = ", hidden"
    // Order matters. A tile found on this phone wins, and "hidden" is checked before "not on this
    // phone" because both cases have a target.
    val spoken = when {
        tile != null -> controller.label(tile)
        target != null && PieContents.hidden(target, controller.layout, controller.appList) -> {
            pieName(controller, target) + hidden
        }
        target != null -> pieName(controller, target) + notThisPhone
        else -> empty
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
    ) {
        // This inner column carries the row's single speech node, and its 48 dp minimum height
        // sets the touch target.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .semantics { placeSemantics(place, spoken, index, count, target, controller) }
                .tappable(::choose, "choose what it opens"),
            verticalArrangement = Arrangement.Center,
        ) {
            BasicText(text = place, style = Type.readout.copy(color = palette.secondary))
            // Secondary colour marks every row without a tile here, including hidden and missing
            // targets, not only empty ones.
            Lines(spoken, Type.row.copy(color = if (tile == null) palette.secondary else palette.text))
        }
        Actions(modifier = Modifier.padding(bottom = 4.dp)) {
            QuietAction(
                label = if (target == null) "Choose" else "Change",
                modifier = Modifier.semantics {
                    contentDescription = "Choose what the $place slice opens"
                },
                onClick = { choose() },
            )
            // A row may always change what it holds, empty or not. Clearing only applies to a
            // slice that holds a tile.
            val sliceName = if (target == null) "the empty slice" else spoken
            // Earlier appears only after the first slice and Later only before the last, so
            // movePieSlice never gets a step past either end.
            if (index > 0) {
                QuietAction(
                    label = "Earlier",
                    modifier = Modifier.semantics { sliceMoveSemantics(sliceName, index, count) },
                    onClick = { controller.movePieSlice(index, -1) },
                )
            }
            if (index < count - 1) {
                QuietAction(
                    label = "Later",
                    modifier = Modifier.semantics { sliceMoveSemantics(sliceName, index, count) },
                    onClick = { controller.movePieSlice(index, +1) },
                )
            }
            if (target != null) {
                QuietAction(
                    "Clear",
                    Modifier.semantics {
                        contentDescription = "Clear the $place slice"
                    },
                ) { controller.clearSlice(index, target) }
            }
        }
        Hairline()
    }
}

/** Describes a move action for the slice at [index] of [count]. */
private fun SemanticsPropertyReceiver.sliceMoveSemantics(
    sliceName: String,
    index: Int,
    count: Int,
) {
    val place = Pie.place(index, count)
    // Index 0 is matched first, so a ring of one slice reads "Later".
    val direction = when (index) {
        0 -> "Later"
        count - 1 -> "Earlier"
        else -> "Earlier or Later"
    }
    // A slice counts as dominant in the first or last quarter of the ring. With count 8, that is
    // indices 0, 1 and 7, since 6 * 4 = 24 is not above 3 * 8.
    val dominant = index * 4 < count || index * 4 > 3 * count
    contentDescription = if (dominant) {
        "$direction, moves $sliceName, the $place slice, so it comes sooner or later in reading " +
            "order and may cross from the dominant side to the quiet side. The slices keep one " +
            "arc either way."
    } else {
        "$direction, moves $sliceName, the $place slice, so it comes sooner or later in reading order"
    }
}

/** One speech node for the whole row: its place, what it opens, and how to reach it. */
private fun SemanticsPropertyReceiver.placeSemantics(
    place: String,
    spoken: String,
    index: Int,
    count: Int,
    target: TileTarget?,
    controller: HomeController,
) {
    // Only a filled slice in a ring of more than one can be moved.
    val hasMove = target != null && count > 1
    contentDescription = if (hasMove) {
        "$place, $spoken, drag toward dominant or quiet to move " +
            "${Pie.place(Pie.lifted(index, count, 1), count)}"
    } else {
        "$place, $spoken"
    }
    if (hasMove) {
        // Spoken position is 1-based, while index is 0-based.
        stateDescription = "slice ${index + 1} of $count"
        // Returns true only when placeTurn reports a nonzero turn, so a drag that crosses no
        // boundary stays silent and unhandled.
        setProgress { direction ->
            val crossed = controller.placeTurn(index, direction)
            // Announces the place the slice lands on after the turn, not the place it started
            // from.
            if (crossed != 0) announcePlace(Pie.lifted(index, count, crossed), count, controller)
            crossed != 0
        }
    }
    onClick(
        label = if (target == null) "Choose what the $place slice opens" else "Change what the $place slice opens",
    ) {
        controller.chooseSlice(index)
        // Returning true reports the click as handled.
        true
    }
}
