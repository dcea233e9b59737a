package dev.localtype.launcher.core

import kotlinx.serialization.Serializable

/** A named collection of apps. */
@Serializable
data class AppSet(
    val name: String,
    val apps: List<TileTarget> = emptyList(),
)
