package dev.localtype.launcher.ui

/** The state text under the seam; [usageAccess] marks a note about usage access. */
internal data class SeamNote(val text: String, val usageAccess: Boolean)
