package dev.localtype.launcher.ui

import dev.localtype.launcher.system.HomeSettings

// The facts about one row each front reduces to its capabilities:
// which home is live, its pin and hidden state, whether it is a system
// app, whether it has shortcuts, and whether it sits on the field.
data class AppFacts(
    val home: HomeSettings.Variant,
    val pinned: Boolean,
    val hidden: Boolean,
    val system: Boolean,
    val shortcuts: Boolean,
    val onField: Boolean,
)
