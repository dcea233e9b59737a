/*
 * Builds fixed lists that pair home-setting enum values with their display labels, kept in enum
 * declaration order.
 */
package dev.localtype.launcher.ui

import android.content.Context
import android.content.Intent
import dev.localtype.launcher.core.ClockSetup
import dev.localtype.launcher.system.HomeSettings
import java.util.Locale

val bezelNames: List<Pair<HomeSettings.TurningRing, String>> = listOf(
    HomeSettings.TurningRing.SETTINGS to "Settings",
    HomeSettings.TurningRing.OFF to "Off",
)

val roseNames: List<Pair<HomeSettings.RoseStyle, String>> =
    HomeSettings.RoseStyle.entries.map { it to it.label }

val allHomeNames: List<Pair<HomeSettings.Variant, String>> =
    HomeSettings.Variant.entries.map { it to it.label }

/**
 * Same as allHomeNames, minus FEED.
 */
val homeNames: List<Pair<HomeSettings.Variant, String>> =
    allHomeNames.filterNot { it.first == HomeSettings.Variant.FEED }

/**
 * Keeps the first declared variant, skips the second, then takes the rest minus ROT, so reordering
 * Variant entries changes this list; slice(0..0) throws if Variant has no entries.
 */
val experimentNames: List<Pair<HomeSettings.Variant, String>> =
    allHomeNames.slice(0..0) +
        allHomeNames.drop(2).filterNot { it.first == HomeSettings.Variant.ROT }

val colorNames: List<Pair<HomeSettings.Colors, String>> =
    HomeSettings.Colors.entries.map { it to it.label }
