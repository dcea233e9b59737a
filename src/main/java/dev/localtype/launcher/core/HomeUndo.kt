package dev.localtype.launcher.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

// An undo snapshot of the home: the layout, plus the settings when they
// were captured. `settings` is optional so a snapshot without it still
// reads.
@Serializable
data class HomeUndo(
    val version: Int = 1,
    val layout: HomeLayout,
    val settings: JsonObject? = null,
)
