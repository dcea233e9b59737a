package dev.localtype.launcher.ui

/** Which stage the turn is in. */
private enum class TurnStage { RING, DISC, DONE }
