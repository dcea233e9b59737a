package dev.localtype.launcher.ui

/** Which stage the turn is in. */
internal enum class TurnStage { RING, DISC, DONE }
