package dev.localtype.launcher.core

import kotlinx.serialization.Serializable

/**
 * A pointer to one saved undo snapshot: its [id] and the [sha256] of its bytes.
 */
@Serializable
data class UndoReference(
    val id: String,
    val sha256: String,
)
