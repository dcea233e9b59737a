/*
 * Serializable record pairing a before and a target home, each with its undo manifest, in phase
 * PREPARED or COMMITTED.
 */
package dev.localtype.launcher.core

import kotlinx.serialization.Serializable

@Serializable
internal data class HomeIntent(
    val version: Int = 1,
    val id: String,
    val phase: Phase,
    val before: StoredHome,
    val target: StoredHome,
    val beforeUndo: UndoManifest,
    val targetUndo: UndoManifest
) {
    enum class Phase { PREPARED, COMMITTED }
}
