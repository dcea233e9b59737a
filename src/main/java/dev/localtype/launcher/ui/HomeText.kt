package dev.localtype.launcher.ui

import dev.localtype.launcher.system.HomeSettings

/**
 * The text scale each home variant can still lay out, and what stands in
 * for the chosen home when it can't.
 */
object HomeText {
  /**
   * ANY equals the highest finite limit in largest, and BEFORE equals the lowest.
   */
  const val ANY = 2.0f
  const val BEFORE = 1.65f

  /** The largest text scale at which the variant can still show names
   * (unbounded for the list). */
  fun largest(variant: HomeSettings.Variant): Float = when (variant) {
    // Infinity makes fits true for the list at any scale.
    HomeSettings.Variant.LIST -> Float.POSITIVE_INFINITY
    HomeSettings.Variant.DRAW,
    HomeSettings.Variant.HEX,
    HomeSettings.Variant.ACCORDION,
    HomeSettings.Variant.PLATES,
    HomeSettings.Variant.PARTING,
    HomeSettings.Variant.INDEX,
    HomeSettings.Variant.ARRIVALS,
    HomeSettings.Variant.PATERNOSTER,
    HomeSettings.Variant.MARBLES,
    HomeSettings.Variant.FILTER,
    HomeSettings.Variant.TRAIL,
    HomeSettings.Variant.PEOPLE,
    HomeSettings.Variant.FLAPS -> 2.0f
    HomeSettings.Variant.ROSE,
    HomeSettings.Variant.FAN,
    HomeSettings.Variant.GEAR,
    HomeSettings.Variant.WELL,
    HomeSettings.Variant.CORD -> 1.8f
    // At 1.655 these still fit, through the 0.01 tolerance in fits; at 1.7 they don't.
    HomeSettings.Variant.PATHS,
    HomeSettings.Variant.CHECKER,
    HomeSettings.Variant.PLANE,
    HomeSettings.Variant.ROTOR,
    HomeSettings.Variant.MARGIN -> 1.65f
    // REELS and ALMANAC follow another variant's limit, so changing PARTING's or CHECKER's limit
    // moves theirs too.
    HomeSettings.Variant.REELS -> largest(HomeSettings.Variant.PARTING)
    HomeSettings.Variant.ALMANAC -> largest(HomeSettings.Variant.CHECKER)
    HomeSettings.Variant.RADIAL,
    HomeSettings.Variant.MANDAZA,
    HomeSettings.Variant.DUST,
    HomeSettings.Variant.SHATTER,
    HomeSettings.Variant.MOBILE,
    HomeSettings.Variant.LENS -> 1.65f
  }

  /** A hex that shows every app is judged as PLANE; anything else as itself. */
  fun judged(variant: HomeSettings.Variant, hexShows: HomeSettings.HexShows): HomeSettings.Variant =
    if (variant == HomeSettings.Variant.HEX && hexShows == HomeSettings.HexShows.EVERY_APP) HomeSettings.Variant.PLANE else variant

  /** Whether the text scale is within the variant's limit, with a small
   * tolerance. */
  fun fits(variant: HomeSettings.Variant, text: Float): Boolean = text <= largest(variant) + 0.01f

  /** What stands in for the chosen home: nothing for the list; TALKBACK
   * while touch exploration is on; TEXT when the text scale doesn't fit.
   * Null keeps the chosen home. */
  fun standIn(chosen: HomeSettings.Variant, exploring: Boolean, text: Float): StandIn? = when {
    // The list check comes first, so the list is never replaced, even while touch exploration is
    // on. Exploring outranks a text scale that doesn't fit.
    chosen == HomeSettings.Variant.LIST -> null
    exploring -> StandIn.TALKBACK
    !fits(chosen, text) -> StandIn.TEXT
    else -> null
  }

  /**
   * TALKBACK stands in while touch exploration is on; TEXT stands in when the text scale is past
   * the variant's limit.
   */
  enum class StandIn { TALKBACK, TEXT }
}
