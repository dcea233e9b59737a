package dev.localtype.launcher.core

/** Tiles currently held by callers, each under its own lease. */
class ShortcutLeases {
    private val held = linkedMapOf<Any, Tile>()

    /** Holds a tile until the returned function is called. */
    @Synchronized
    fun hold(tile: Tile): () -> Unit {
        // Each call gets its own token, so a tile held twice stays listed until both leases are
        // released.
        val token = Any(); held[token] = tile
        return { release(token) }
    }

    @Synchronized
    private fun release(token: Any) { held.remove(token) }

    @Synchronized
    fun tiles(): List<Tile> = held.values.distinctBy { it.key }
}
