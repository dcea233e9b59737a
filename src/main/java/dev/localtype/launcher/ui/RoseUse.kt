package dev.localtype.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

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
