package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Pie
import dev.localtype.launcher.core.PieChange
import dev.localtype.launcher.core.PieContents
import dev.localtype.launcher.core.PieSlices
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.TileTarget
import kotlin.math.roundToInt

// Invisible tap targets centred on each pie slice, at least 48dp on each side.
@Composable
private fun PieTargets(
    controller: HomeController,
    touch: PieTouch,
    ring: Ring,
    shown: List<Tile>,
    contentDescriptions: List<String>,
    reportChoice: (Int) -> Unit,
) {
    val density = LocalDensity.current
    val minSide = with(density) { 48.dp.toPx() }.toDouble()
    for (slot in 0 until ring.n) {
        val (x, y) = Pie.point(touch.cx, touch.cy, ring.fit.radius, slot, ring.n)
        // A missing width becomes 0, so the 48dp floor applies. At density 2, a 60px slice grows
        // to 96px.
        val px = maxOf(ring.widths.getOrElse(slot) { 0.0 }, minSide)
        val py = maxOf(ring.block, minSide)
        val tile = shown.getOrNull(slot)
        val target = controller.pieTargets().getOrNull(slot)
        // Slice actions exist only when the slot has both a tile and a target; otherwise onAction
        // is null.
        Box(
            modifier = Modifier
                .offset { IntOffset((x - px / 2).roundToInt(), (y - py / 2).roundToInt()) }
                .size(with(density) { px.toFloat().toDp() }, with(density) { py.toFloat().toDp() })
                .semantics { contentDescription = contentDescriptions.getOrElse(slot) { "Empty" } }
                .tappable(
                    clickLabel = if (tile == null) "choose what it opens" else "open",
                    onClick = { reportChoice(slot) },
                    longClickLabel = "slice actions",
                    onLongClick = tile?.let { target?.let { { controller.sheet = Sheet.ForPieSlice(slot, it) } } },
                ),
        )
    }
}

/**
 * Until loading finishes there are no defaults.
 */
fun HomeController.pieDefaults(): List<TileTarget> =
    if (loaded) PieContents.defaults(layout, appList) else emptyList()

fun HomeController.pieTargets(): List<TileTarget> = PieSlices.shown(pieChosen, pieDefaults(), pieCount)

fun HomeController.pieTile(target: TileTarget): Tile? = PieContents.tile(target, layout, appList)

private fun HomeController.pieName(target: TileTarget): String = label(layout.entry(target.key) ?: Tile(target))

private fun HomeController.changePie(
    command: PieChange,
    message: String,
    done: () -> Unit = {},
) {
    // Nothing is held or written while storage isn't ready.
    if (!storageReady) {
        say("Home storage needs another try. Your pie is kept.")
        return
    }
    // Shortcuts that a Put adds or an Undo restores are held before the write starts. Each hold
    // returns a callback, and the finally block runs it after success and failure alike.
    val retainedShortcuts = ((command as? PieChange.Put)?.let { listOf(it.target) }
        ?: (command as? PieChange.Undo)?.before.orEmpty())
        .filterIsInstance<TileTarget.Shortcut>()
        .map { persistence.holdShortcut(Tile(it)) }
    // This is set inside the mutation lambda so the success branch can read the receipt. It is
    // non-null there only because the mutation ran first.
    var change: PieChange.Receipt? = null
    persistence.mutateState({ snapshot ->
        val result = command.apply(snapshot, appList)
        change = result
        result.home
    }) {
        try {
            // No undo is offered for an undo itself, or for a change that left the pie as it was.
            it.fold(
                onSuccess = {
                    val result = requireNotNull(change)
                    val undo = if (command is PieChange.Undo || result.before == result.after) null
                    else ({ changePie(PieChange.Undo(result.before, result.after), "Your earlier pie is back.") })
                    say(message, undo); keepStatusShortcuts(result.before.orEmpty().filterNotNull().map(::Tile)); done()
                },
                onFailure = {
                    say(if (command is PieChange.Undo) "The pie couldn't be restored. Your saved choices are kept." else "The pie couldn't be changed. Your saved choices are kept.")
                },
            )
        } finally {
            retainedShortcuts.forEach { it() }
        }
    }
}

fun HomeController.clearPieSlice(
    slot: Int,
    expectedKey: String? = null,
    done: () -> Unit = {},
) = changePie(
    PieChange.Clear(slot, expectedKey),
    "The ${Pie.place(slot, pieCount).lowercase()} slice is empty.",
    done,
)

fun HomeController.movePieSlice(
    slot: Int,
    by: Int,
    expectedKey: String? = pieTargets().getOrNull(slot)?.key,
    done: () -> Unit = {},
) = changePie(
    PieChange.Move(slot, by, expectedKey),
    "The slice moved ${if (by < 0) "earlier" else "later"}.",
    done,
)

fun HomeController.putOnPieAndSay(
    target: TileTarget,
    slot: Int,
    done: () -> Unit = {},
) = changePie(
    PieChange.Put(slot, target),
    "${pieName(target)} is on the pie's ${Pie.place(slot, pieCount).lowercase()} slice.",
    done,
)

fun HomeController.pieSummary(): String {
    // Empty slots and targets with no tile are left out, so six slices naming A to D read "6
    // slices: A, B and 2 more".
    val names = pieTargets().mapNotNull { pieTile(it)?.let { tile -> label(tile) } }
    val head = "$pieCount slices"
    return when {
        names.isEmpty() -> "$head, all empty"
        names.size <= 2 -> "$head: ${and(names)}"
        else -> "$head: ${names.take(2).joinToString(", ")} and ${names.size - 2} more"
    }
}
