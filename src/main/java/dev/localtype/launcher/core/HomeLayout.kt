package dev.localtype.launcher.core

import kotlinx.serialization.Serializable

/**
 * HomeLayout ─ the single serializable record of the home screen.
 *
 *   - tiles:    ORDERED position ↔ TileTarget  (the carousel order)
 *   - plane:    stable key ↔ hex Axial cell
 *   - unpinned: apps kept out of the carousel with the names/lines the user
 *               gave them
 *   - hidden:   keys the user hid
 *
 * Layout values are never mutated; modifiers return changed copies.
 */
@Serializable
data class HomeLayout(
    val version: Int = VERSION,
    /** Ordered position ↔ TileTarget. Index order is render order. */
    val tiles: List<Tile> = emptyList(),
    /** Stable per-tile key ↔ cell. */
    val plane: Map<String, Axial> = emptyMap(),
    /**
     * Apps kept off the carousel, each with the name and line the user gave
     * it.
     */
    val unpinned: List<Tile> = emptyList(),
    /** Keys the user hid. */
    val hidden: List<String> = emptyList(),
    /** The set of tile groups and their order. */
    val groups: List<Group> = Groups.DEFAULT,
    /** Whether the carousel order was set by the user. */
    val orderSet: Boolean = false,
    /** Whether the group kinds were set by the user. */
    val kindsSet: Boolean = false,
) {
    /** The pinned tile for [key], if any. */
    fun tile(key: String): Tile? = tiles.firstOrNull { it.key == key }

    /**
     * Only pinned tiles count, so a kept off-carousel entry does not block pin or putBack.
     */
    operator fun contains(key: String): Boolean =
        tiles.any { it.key == key }

    /** The entry for [key] whether pinned or kept out of the carousel. */
    fun entry(key: String): Tile? = tile(key) ?: unpinned.firstOrNull { it.key == key }

    /** Whether [key] is in the hidden list. */
    fun isHidden(key: String): Boolean = key in hidden

    /**
     * Pin [tile] at the end of the carousel on the first free spiral cell.
     * If the app was [unpinned] keeping a custom entry, that entry's name and
     * line carry forward; if a name or line arrives on [tile] it wins.
     */
    fun pin(tile: Tile): HomeLayout {
        // A duplicate key or a full carousel returns this same instance unchanged.
        if (tile.key in this || tiles.size >= MAX_TILES) return this
        val kept = unpinned.firstOrNull { it.key == tile.key }
        // Shadows the parameter. A name or line on the argument beats the kept one.
        val tile =
            tile.copy(
                name = tile.name ?: kept?.name,
                line = tile.line ?: kept?.line,
            )
        val used = plane.values.toSet()
        val cell = Axial.spiral().first { it !in used }
        return copy(
            tiles = tiles + tile,
            plane = plane + (tile.key to cell),
            unpinned = unpinned.filterNot { it.key == tile.key },
        )
    }

    /**
     * Move a tile off the carousel.
     * App tiles with a custom name or line are kept in [unpinned] while there
     * is room; other tiles are dropped.
     */
    fun unpin(key: String): HomeLayout {
        val tile = tile(key) ?: return this
        // Only customized app tiles survive. When the kept list is full, their name and line are
        // lost.
        val keep =
            tile.target is TileTarget.App &&
                (tile.name != null || tile.line != null) &&
                unpinned.size < MAX_KEPT
        return copy(
            tiles = tiles.filterNot { it.key == key },
            plane = plane - key,
            unpinned = if (keep) unpinned + tile else unpinned,
        )
    }

    /**
     * Put a tile back at [index] in the carousel and, when that cell is still
     * free, at [cell]. Removes any kept `unpinned` entry for it.
     */
    fun putBack(
        tile: Tile,
        index: Int,
        cell: Axial?,
    ): HomeLayout {
        if (tile.key in this || tiles.size >= MAX_TILES) return this
        // Its old cell if nothing came to hold it, otherwise the next free spiral
        // cell, so the tile always lands somewhere and never collides.
        val used = plane.values.toSet()
        val spot = if (cell != null && cell !in used) cell else Axial.spiral().first { it !in used }
        // An index past the end appends, and a negative index prepends.
        val at = index.coerceIn(0, tiles.size)
        val inserted = ArrayList(tiles).apply { add(at, tile) }
        return copy(
            tiles = inserted,
            plane = plane + (tile.key to spot),
            unpinned = unpinned.filterNot { it.key == tile.key },
        )
    }

    fun move(
        key: String,
        by: Int,
    ): HomeLayout {
        val from = tiles.indexOfFirst { it.key == key }
        if (from < 0) return this
        val to = (from + by).coerceIn(0, tiles.lastIndex)
        if (to == from) return this
        // After removeAt the list is one shorter, and the clamped index is still valid. Example:
        // [a,b,c] moving a by 5 gives to=2, then [b,c] becomes [b,c,a].
        val moved = tiles.toMutableList().apply { add(to, removeAt(from)) }
        return copy(tiles = moved)
    }

    /**
     * Reaches pinned tiles only. The overload taking a Tile also edits kept entries.
     */
    fun rename(
        key: String,
        name: String?,
    ): HomeLayout =
        copy(tiles = tiles.map { if (it.key == key) it.copy(name = name.cleanName()) else it })

    fun rename(
        tile: Tile,
        name: String?,
    ): HomeLayout = edit(tile) { it.copy(name = name.cleanName()) }

    /** Set or clear the custom line of the pinned tile for [key]. */
    fun setLine(
        key: String,
        line: String?,
    ): HomeLayout {
        val tile = tile(key) ?: return this
        return setLine(tile, line)
    }

    /**
     * Set or clear the custom line for [tile], whether it is in the carousel
     * or a kept off-carousel application entry.
     */
    fun setLine(
        tile: Tile,
        line: String?,
    ): HomeLayout {
        val phrase = TileLines.normalize(line) ?: return edit(tile) { it.copy(line = null) }
        // The line's group goes through the canonical set first.
        val ensured = Groups.ensure(this, phrase) ?: return this
        val (edited, group) = ensured
        val next = edited.edit(tile) { it.copy(line = group) }
        // Identity check: when edit could not apply the line, the layout from Groups.ensure is
        // dropped too, so no group is added for a line that landed nowhere.
        return if (next !== edited) next else this
    }

    /** Add [key] to the hidden list while there is room. */
    fun hide(key: String): HomeLayout =
        if (key in hidden || hidden.size >= MAX_KEPT) {
            this
        } else {
            copy(hidden = hidden + key)
        }

    /** Remove [key] from the hidden list. */
    fun show(key: String): HomeLayout = copy(hidden = hidden - key)

    /** Update the entry for [tile] in the carousel, or its kept entry in `unpinned` for an app off the carousel. */
    private fun edit(
        tile: Tile,
        change: (Tile) -> Tile,
    ): HomeLayout {
        if (tile.key in this) return copy(tiles = tiles.map { if (it.key == tile.key) change(it) else it })
        if (tile.target !is TileTarget.App) return this
        val existing = unpinned.firstOrNull { it.key == tile.key }
        // With no kept entry, the change starts from a fresh Tile built from the target alone, so
        // other fields of the passed tile are not carried over.
        val changed = change(existing ?: Tile(tile.target))
        val withoutExisting = unpinned.filterNot { it.key == tile.key }
        // Clearing both name and line removes the kept entry instead of storing an empty one.
        if (changed.name == null && changed.line == null) return copy(unpinned = withoutExisting)
        // Checked after removing any existing entry, so an app that already has a kept entry can
        // still be edited when the list is at MAX_KEPT; only new entries are refused.
        if (withoutExisting.size >= MAX_KEPT) return this
        return copy(unpinned = withoutExisting + changed)
    }

    /**
     * Trims, turns blank into null and caps at MAX_NAME. For example, "  Mail  " becomes "Mail".
     */
    private fun String?.cleanName(): String? =
        this?.trim()?.takeIf { it.isNotEmpty() }?.take(MAX_NAME)

    /** Move [key] onto [cell], swapping with whatever already sits there. */
    fun place(
        key: String,
        cell: Axial,
    ): HomeLayout {
        val from = plane[key] ?: return this
        val occupant = plane.entries.firstOrNull { it.value == cell && it.key != key }?.key
        val moved =
            plane.toMutableMap().apply {
                put(key, cell)
                // The occupant takes the mover's old cell, so no two keys ever share a cell.
                // Placing a key on its own cell leaves the plane unchanged.
                if (occupant != null) put(occupant, from)
            }
        return copy(plane = moved)
    }

    /** The tile standing on [cell], if any. */
    fun at(cell: Axial): Tile? {
        // A key on the plane with no pinned tile yields null.
        val key = plane.entries.firstOrNull { it.value == cell }?.key ?: return null
        return tile(key)
    }

    companion object {
        /** Format version. */
        const val VERSION = 2

        /** Upper bound on carousel tiles. */
        const val MAX_TILES = 256
        const val MAX_KEY = 2200
        const val MAX_NAME = 80

        /** User-owned name and line entries that can be kept for off-carousel apps. */
        const val MAX_KEPT = 1024
    }
}
