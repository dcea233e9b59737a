package dev.localtype.launcher.ui

import dev.localtype.launcher.core.ShapePreset
import dev.localtype.launcher.core.StarterDrawing
import dev.localtype.launcher.core.Tile

internal class InPlay(
    val onHome: List<Tile>,
    val offHome: List<Tile>,
    val chosen: Map<String, ShapePreset>,
    val starters: Map<String, StarterDrawing>,
) {
    val all = onHome + offHome
    /**
     * On a duplicate key the later tile wins, so an offHome tile shadows an onHome one.
     */
    private val byKey = all.associateBy { it.key }

    // A tile by its key, from either list; null for a null or unknown key.
    fun tile(key: String?): Tile? = key?.let { byKey[it] }

    companion object {
        val EMPTY = InPlay(emptyList(), emptyList(), emptyMap(), emptyMap())
    }
}
