package dev.localtype.launcher.core

import kotlinx.serialization.Serializable

/**
 * The undo history. Every field is defaulted so a manifest written before a field
 * existed still reads — an absent [steps] is an empty chain.
 */
@Serializable
data class UndoManifest(
    val version: Int = 1,
    val revision: Long = 0,
    val steps: List<UndoReference> = emptyList(),
    val initialized: Boolean = true,
    val lastExternalAdd: String? = null,
)
