package dev.localtype.launcher.core

import kotlinx.serialization.Serializable

@Serializable
data class Tile(
    val target: TileTarget,
    val name: String? = null,
    // Per-tile line override; when absent the line comes from the app category ([TileLines.of]).
    val line: String? = null,
) {
    /**
     * Pins and use ranking match tiles by this key, taken from the target.
     */
    val key: String get() = target.key
}
