package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Dollar

// The named templates in three groups: the user's own, the chosen ones, and the starters.
internal class Templates(
    val own: List<Pair<String, Dollar.Cloud>>,
    val chosen: List<Pair<String, Dollar.Cloud>>,
    val starters: List<Pair<String, Dollar.Cloud>>,
)
