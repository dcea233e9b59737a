/*
 * Holds one titled row of homes, each variant paired with its display name.
 */
package dev.localtype.launcher.ui

import dev.localtype.launcher.system.HomeSettings

data class HomeRow(val title: String, val homes: List<Pair<HomeSettings.Variant, String>>)
