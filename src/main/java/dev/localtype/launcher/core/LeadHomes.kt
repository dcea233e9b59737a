package dev.localtype.launcher.core

import dev.localtype.launcher.system.HomeSettings

object LeadHomes {
  /** The leads offered, in order: checker else accordion, then draw. Variants that do not
   * pass [fits] drop out. */
  fun offered(fits: (HomeSettings.Variant) -> Boolean): List<HomeSettings.Variant> {
    // Accordion is offered only when checker does not fit; draw is judged on its own.
    val first = listOf(HomeSettings.Variant.CHECKER, HomeSettings.Variant.ACCORDION)
      .firstOrNull(fits)
    return listOfNotNull(first, HomeSettings.Variant.DRAW.takeIf(fits))
  }
}
