package dev.localtype.launcher.core

/**
 * A shortcut shown in search. [manifest] marks a shortcut declared in the app's
 * manifest; [activity] is the component it launches, when known.
 */
data class SearchShortcut(val target: TileTarget.Shortcut, val manifest: Boolean, val activity: String? = null)
