package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.PetalUse
import dev.localtype.launcher.core.TileTarget
import dev.localtype.launcher.system.Apps
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.RoseUseStore
import dev.localtype.launcher.system.TodayReader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Usage counts per app. A fresh reading can be shown at once or held in [next]
 * until [settle] swaps it in.
 */
internal class RoseUse {
    /** The counts currently shown. */
    var steps: Map<String, Int> by mutableStateOf(emptyMap())
        private set

    /** How many asks have come in. */
    var asked: Int by mutableIntStateOf(0)
        private set

    private var next: Map<String, Int>? = null
    private var taken = 0

    /** Starts over from [kept], dropping any held reading. */
    fun start(kept: Map<String, Int>) { steps = kept; next = null }
    /**
     * Several asks before one [takeAsk] still yield a single true.
     */
    fun ask() { asked++ }

    /** True if an ask came in since the last call. */
    fun takeAsk(): Boolean { val keep = asked != taken; taken = asked; return keep }

    /** Shows [read] right away if [now], otherwise holds it until [settle]. */
    fun read(read: Map<String, Int>, now: Boolean) { if (now) { steps = read; next = null } else next = read }

    /** Carries the count of [from] over to [to], in the shown and the held counts alike. */
    fun rename(from: String, to: String) {
        // renameMoved takes the destination key first, so [to] and [from] are swapped here.
        steps = renameMoved(steps, to, from)
        // The held reading is renamed too, so [settle] cannot bring back [from].
        next = next?.let { renameMoved(it, to, from) }
    }

    /** Shows the held reading, if there is one. */
    fun settle() { next?.let { steps = it; next = null } }

    /**
     * Drops the key matching [to] (ignoring case) and stores the larger of its count and
     * the count under [from] under [from]. Returns [map] unchanged if [to] is absent.
     */
    private fun renameMoved(map: Map<String, Int>, from: String, to: String): Map<String, Int> {
        // Only the first case-insensitive match gives its count, but every match is dropped.
        val entry = map.entries.find { it.key.equals(to, true) } ?: return map
        val seat = entry.value
        val kept = map.filterKeys { !it.equals(to, true) }
        // Counts are not summed: renaming A to B in {A=3, B=5} gives {B=5}.
        val onto = maxOf(seat, map[from] ?: 0)
        return kept + (from to onto)
    }
}

val petalSizeNames = listOf(
    HomeSettings.PetalSize.BY_COUNT to "By apps",
    HomeSettings.PetalSize.BY_USE to "By use",
)

val HomeController.hasPetals: Boolean
    get() = variant == HomeSettings.Variant.ROSE &&
        roseStyle == HomeSettings.RoseStyle.PETALS

// Keeps usage sizes current while the home shows petals sized by use:
// reads opens when a sizing was asked for or the saved sizes are due,
// then saves and applies them.
@Composable
fun KeepRoseUse(c: HomeController) {
    val context = LocalContext.current
    val today = rememberToday()
    // Remembered so the store and readers are built once, not on every recomposition.
    val usageStore = remember { RoseUseStore(context) }
    val readers = remember { Apps(context) to TodayReader(context) }
    val keeping = c.hasPetals &&
        c.petalSize == HomeSettings.PetalSize.BY_USE
    // Any key change cancels a running read and starts over; a new ask, resume, forget or load
    // each re-check whether sizing is due.
    LaunchedEffect(
        c.resumes,
        c.roseUse.asked,
        keeping,
        today.rememberHabits,
        today.forgets,
        c.loaded,
    ) {
        if (!keeping || !today.rememberHabits || !c.loaded) return@LaunchedEffect
        c.roseUse.settle()
        val shown = c.roseUse.takeAsk()
        val now = System.currentTimeMillis()
        // Runs only when a sizing was asked for or the saved sizes are due; otherwise the saved
        // sizes stand.
        if (!shown && !PetalUse.due(usageStore.at, now)) return@LaunchedEffect
        // Snapshot of the forget counter, compared after the read to spot a forget that landed
        // meanwhile.
        val version = today.forgets
        try {
            val (apps, reader) = readers
            val reading = withContext(Dispatchers.IO) {
                // A failed read keeps the previous sizes.
                runCatching { readOpens(context, apps, reader) }.getOrNull()
            }
            // Only a kept read is saved, and not when a forget landed
            // mid-read or habits were turned off meanwhile.
            if (reading?.kept == true &&
                today.forgets == version &&
                today.rememberHabits
            ) {
                // Read once so names and targets stay index-aligned; non-app tiles are dropped, so
                // a group with no apps gets an empty target list.
                val lines = c.lines
                val names = lines.map { it.first }
                val targets = lines.map { (_, cells) ->
                    cells.mapNotNull { (it.target as? TileTarget.App)?.packageName }
                }
                val sizes = PetalUse.sizing(names, targets, reading.byPackage)
                withContext(Dispatchers.IO) {
                    // An empty sizing is saved with time 0 instead of now, so it carries no fresh
                    // stamp for the due check.
                    usageStore.save(sizes, if (sizes.isEmpty()) 0L else now)
                }
                // An answered question applies at once, and so does a
                // re-stamp made away from the home screen.
                c.roseUse.read(
                    sizes,
                    shown || c.screen != Screen.Home,
                )
                if (shown) {
                    c.say(
                        if (sizes.isEmpty()) "No opens counted yet, so the petals " +
                            "stay sized by apps."
                        else "Petals sized by use. They keep these sizes for a week.",
                    )
                }
            }
        } catch (e: CancellationException) {
            // Put the request back so the next run still answers it.
            if (shown) c.roseUse.ask()
            // Rethrown so the coroutine still ends as cancelled.
            throw e
        }
    }
}

// Petal size choice for settings, with a note on what sizing by use
// currently does and a way to size again.
@Composable
internal fun PetalSizeSettings(c: HomeController) {
    ChoiceRow(
        "Petals", petalSizeNames, c.petalSize,
        c::choosePetalSize,
    )
    if (c.petalSize != HomeSettings.PetalSize.BY_USE) return
    // Without habit memory no opens are read, so the use note and the size-again action are
    // withheld.
    if (!rememberToday().rememberHabits) {
        Note(
            "By use needs Remember my app habits, in Privacy and data. " +
                "Until then, by apps.",
            Modifier.padding(vertical = 8.dp),
        )
        return
    }
    Note(
        if (c.roseUse.steps.isEmpty()) "No opens counted yet, " +
            "so by apps for now."
        else "Three sizes by how often you open each group's apps, " +
            "kept a week at a time. Petals keep their places.",
        Modifier.padding(top = 8.dp),
    )
    Actions(Modifier.padding(bottom = 4.dp)) {
        QuietAction(
            "Size petals again now",
        ) {
            c.sizePetalsAgain()
        }
    }
}

// Compact petal size choice, with a note when sizing by use can't apply.
@Composable
internal fun PetalSizeLine(c: HomeController) {
    ChoiceLine(
        "Petals", petalSizeNames, c.petalSize,
        c::choosePetalSize,
    )
    if (
        c.petalSize == HomeSettings.PetalSize.BY_USE &&
        !rememberToday().rememberHabits
    ) {
        Note(
            "By use needs Remember my app habits, in Settings, " +
                "Privacy and data. Until then, by apps.",
            Modifier.padding(bottom = 8.dp),
        )
    }
}
