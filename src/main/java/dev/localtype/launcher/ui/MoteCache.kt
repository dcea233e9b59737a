/*
 * Caches motes for one seed and rebuilds them only when the requested count changes. Landing times
 * are rebuilt when the thickness or the mote count changes.
 */
package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Dust

/**
 * Keeps motes across frames: the motes by count, and their landing times
 * by thickness.
 */
internal class MoteCache(private val seed: Int) {
    private var count = -1
    private var motes = emptyList<Dust.Mote>()
    private var landsFor = -1f
    private var lands = LongArray(0)

    fun of(count: Int): List<Dust.Mote> {
        // Resetting landsFor makes the next lands call rebuild even at an unchanged thickness.
        if (count != this.count) { this.motes = Dust.motes(seed, count); this.count = count; landsFor = -1f }
        return motes
    }
    fun lands(thickness: Float): LongArray {
        if (thickness != landsFor || lands.size != motes.size)
            lands = LongArray(motes.size) { i ->
                val rank = motes[i].rank
                // Rank 1 at thickness 4 gives landsAt(0.25). Ranks at or above the thickness get
                // Long.MAX_VALUE.
                if (rank < thickness) Dust.landsAt(rank / thickness) else Long.MAX_VALUE
            }.also { landsFor = thickness }
        return lands
    }
}
