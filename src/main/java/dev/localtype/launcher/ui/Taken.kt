package dev.localtype.launcher.ui

// One app name already in use, and whether it belongs to a starter.
internal data class Taken(val name: String, val starter: Boolean)
