package dev.localtype.launcher.ui

// One app name already in use, and whether it belongs to a starter.
private data class Taken(val name: String, val starter: Boolean)
