package dev.localtype.launcher.ui

import dev.localtype.launcher.system.HomeSettings

/**
 * The homes on offer, grouped into titled rows, each home paired with the
 * name it is shown under.
 */
object HomeRows {
  /**
   * Row order matters. lead is the first row, and titleOf takes the first row holding a name, so a
   * name repeated in two rows resolves to the earlier row. For example, choice("Pie") gives "A few
   * you pick: Pie", and an unlisted name gives null. Some variants in HomeText, such as PLANE,
   * REELS and MARBLES, have no row here.
   */
  val all: List<HomeRow> = listOf(
    HomeRow("Start here", listOf(
      HomeSettings.Variant.LIST to "List",
      HomeSettings.Variant.CHECKER to "Checker",
      HomeSettings.Variant.DRAW to "Draw")),
    HomeRow("A few you pick", listOf(HomeSettings.Variant.PATHS to "Pie")),
    HomeRow("Groups, then apps", listOf(
      HomeSettings.Variant.HEX to "Hex",
      HomeSettings.Variant.ROSE to "Rose",
      HomeSettings.Variant.ACCORDION to "Accordion",
      HomeSettings.Variant.PLATES to "Plates")),
    HomeRow("Groups beside apps", listOf(
      HomeSettings.Variant.PARTING to "Parting",
      HomeSettings.Variant.ROTOR to "Rotor",
      HomeSettings.Variant.FAN to "Fan")),
    HomeRow("Every app at once", listOf(
      HomeSettings.Variant.INDEX to "Index",
      HomeSettings.Variant.MARGIN to "Margin",
      HomeSettings.Variant.ARRIVALS to "Arrivals",
      HomeSettings.Variant.PATERNOSTER to "Paternoster")),
    HomeRow("Sets you make", listOf(
      HomeSettings.Variant.FILTER to "Filter",
      HomeSettings.Variant.TRAIL to "Trail",
      HomeSettings.Variant.PEOPLE to "People")),
    HomeRow("Still in study", listOf(
      HomeSettings.Variant.GEAR to "Gear",
      HomeSettings.Variant.WELL to "Well",
      HomeSettings.Variant.CORD to "Cord",
      HomeSettings.Variant.FLAPS to "Flaps")),
  )

  /** The first row. */
  val lead: HomeRow get() = all.first()

  /** Every row after the first. */
  val more: List<HomeRow> get() = all.drop(1)

  /** The title of the row holding the home shown under [name], or null
   * when no row has it. */
  fun titleOf(name: String): String? =
    all.firstOrNull { row -> row.homes.any { it.second == name } }?.title

  /** The name prefixed with its row's title, as "Title: name". */
  fun choice(name: String): String? = titleOf(name)?.let { "$it: $name" }
}
