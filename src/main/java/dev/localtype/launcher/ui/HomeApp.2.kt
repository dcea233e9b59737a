package dev.localtype.launcher.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.system.HomeSettings

/** Gap between bar items that [BarFit] allows for when fitting. */
internal val BAR_GAP = 12.dp

const val TILES_UNDER_WORDS = 0.78f

/**
 * Display names for the turning-ring styles, each paired with the setting it names.
 */
private val bezelNames = listOf(
    HomeSettings.TurningRing.PLAIN to "Plain",
    HomeSettings.TurningRing.GRAY to "Gray",
    HomeSettings.TurningRing.BRASS to "Brass",
    HomeSettings.TurningRing.STEEL to "Steel",
)

/** Display names for the rose styles. */
private val roseNames = listOf(
    HomeSettings.RoseStyle.PETALS to "Petals",
    HomeSettings.RoseStyle.CIRCLE to "Circle",
    HomeSettings.RoseStyle.TURNING to "Turning",
)

/** Display names for every layout variant, retired ones included. */
internal val allHomeNames = listOf(
    HomeSettings.Variant.LIST to "List",
    HomeSettings.Variant.HEX to "Hex",
    HomeSettings.Variant.RADIAL to "Radial",
    HomeSettings.Variant.DRAW to "Draw",
    HomeSettings.Variant.ARRIVALS to "Arrivals",
    HomeSettings.Variant.ROSE to "Rose",
    HomeSettings.Variant.PATHS to "Pie",
    HomeSettings.Variant.MARGIN to "Margin",
    HomeSettings.Variant.PARTING to "Parting",
    HomeSettings.Variant.INDEX to "Index",
    HomeSettings.Variant.CHECKER to "Checker",
    HomeSettings.Variant.MANDAZA to "Mandaza",
    HomeSettings.Variant.REELS to "Reels",
    HomeSettings.Variant.ALMANAC to "Almanac",
    HomeSettings.Variant.DUST to "Dust",
    HomeSettings.Variant.SHATTER to "Shatter",
    HomeSettings.Variant.ROTOR to "Rotor",
    HomeSettings.Variant.MOBILE to "Mobile",
    HomeSettings.Variant.FILTER to "Filter",
    HomeSettings.Variant.TRAIL to "Trail",
    HomeSettings.Variant.PEOPLE to "People",
    HomeSettings.Variant.PATERNOSTER to "Paternoster",
    HomeSettings.Variant.MARBLES to "Marbles",
    HomeSettings.Variant.LENS to "Lens",
    HomeSettings.Variant.ACCORDION to "Accordion",
    HomeSettings.Variant.PLATES to "Plates",
    HomeSettings.Variant.GEAR to "Gear",
    HomeSettings.Variant.FAN to "Fan",
    HomeSettings.Variant.WELL to "Well",
    HomeSettings.Variant.CORD to "Cord",
    HomeSettings.Variant.FLAPS to "Flaps",
)

/** The non-retired layouts that head their own family, in row order. */
private val homeNames = allHomeNames.filter { !it.first.retired && it.first.family == it.first }

/** The retired layouts. */
private val experimentNames = allHomeNames.filter { it.first.retired }

/**
 * Display names for the color modes; By group and By app stand for KINDS and APPS.
 */
private val colorNames = listOf(
    HomeSettings.Colors.OFF to "Off",
    HomeSettings.Colors.KINDS to "By group",
    HomeSettings.Colors.APPS to "By app",
)
