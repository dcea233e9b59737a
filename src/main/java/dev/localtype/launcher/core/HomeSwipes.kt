/*
 * Maps each settings variant to a Home entry, and each Home carries a Where tag, ANYWHERE or
 * CLOCK. `of` is the way from a variant to its entry: RADIAL and ROSE split into several entries
 * chosen by the dial flag or the rose style, so the variant alone does not identify a Home. Both
 * `when` expressions have no else branch, so a new Variant or RoseStyle stops compilation until a
 * branch is added here.
 */
package dev.localtype.launcher.core

import dev.localtype.launcher.system.HomeSettings

object HomeSwipes {
    enum class Where { ANYWHERE, CLOCK }

    /**
     * Several entries share a variant (two RADIAL, three ROSE), so a lookup by variant is
     * ambiguous; go through of() instead. Where can differ within one variant: ROSE_TURNING is
     * CLOCK while the other two rose entries are ANYWHERE.
     */
    enum class Home(val variant: HomeSettings.Variant, val where: Where) {
        LIST(HomeSettings.Variant.LIST, Where.ANYWHERE),
        HEX(HomeSettings.Variant.HEX, Where.CLOCK),
        /**
         * Built from PLANE, not HEX; of() maps PLANE here.
         */
        HEX_EVERY_APP(HomeSettings.Variant.PLANE, Where.CLOCK),
        RADIAL_CIRCLE(HomeSettings.Variant.RADIAL, Where.CLOCK),
        RADIAL_DIAL(HomeSettings.Variant.RADIAL, Where.CLOCK),
        DRAW(HomeSettings.Variant.DRAW, Where.CLOCK),
        ARRIVALS(HomeSettings.Variant.ARRIVALS, Where.ANYWHERE),
        ROSE_PETALS(HomeSettings.Variant.ROSE, Where.ANYWHERE),
        ROSE_CIRCLE(HomeSettings.Variant.ROSE, Where.ANYWHERE),
        ROSE_TURNING(HomeSettings.Variant.ROSE, Where.CLOCK),
        /**
         * Comes from the PATHS variant; the entry name and the variant name differ.
         */
        PIE(HomeSettings.Variant.PATHS, Where.CLOCK),
        MARGIN(HomeSettings.Variant.MARGIN, Where.CLOCK),
        PARTING(HomeSettings.Variant.PARTING, Where.CLOCK),
        INDEX(HomeSettings.Variant.INDEX, Where.CLOCK),
        CHECKER(HomeSettings.Variant.CHECKER, Where.ANYWHERE),
        MANDAZA(HomeSettings.Variant.MANDAZA, Where.ANYWHERE),
        REELS(HomeSettings.Variant.REELS, Where.CLOCK),
        ALMANAC(HomeSettings.Variant.ALMANAC, Where.ANYWHERE),
        DUST(HomeSettings.Variant.DUST, Where.ANYWHERE),
        SHATTER(HomeSettings.Variant.SHATTER, Where.ANYWHERE),
        ROTOR(HomeSettings.Variant.ROTOR, Where.CLOCK),
        MOBILE(HomeSettings.Variant.MOBILE, Where.ANYWHERE),
        FILTER(HomeSettings.Variant.FILTER, Where.ANYWHERE),
        TRAIL(HomeSettings.Variant.TRAIL, Where.ANYWHERE),
        PEOPLE(HomeSettings.Variant.PEOPLE, Where.ANYWHERE),
        PATERNOSTER(HomeSettings.Variant.PATERNOSTER, Where.CLOCK),
        MARBLES(HomeSettings.Variant.MARBLES, Where.ANYWHERE),
        LENS(HomeSettings.Variant.LENS, Where.CLOCK),
        ACCORDION(HomeSettings.Variant.ACCORDION, Where.ANYWHERE),
        PLATES(HomeSettings.Variant.PLATES, Where.CLOCK),
        GEAR(HomeSettings.Variant.GEAR, Where.CLOCK),
        FAN(HomeSettings.Variant.FAN, Where.CLOCK),
        WELL(HomeSettings.Variant.WELL, Where.CLOCK),
        CORD(HomeSettings.Variant.CORD, Where.CLOCK),
        FLAPS(HomeSettings.Variant.FLAPS, Where.ANYWHERE);

        /**
         * Where has only two values, so false means CLOCK.
         */
        val anywhere: Boolean get() = where == Where.ANYWHERE
    }

    /**
     * The defaults make of(RADIAL) give RADIAL_CIRCLE and of(ROSE) give ROSE_PETALS; rose and dial
     * are ignored for every other variant. Example: of(ROSE, TURNING) gives ROSE_TURNING, whose
     * where is CLOCK, so anywhere is false.
     */
    fun of(
        variant: HomeSettings.Variant,
        rose: HomeSettings.RoseStyle = HomeSettings.RoseStyle.PETALS,
        dial: Boolean = false
    ): Home = when (variant) {
        HomeSettings.Variant.LIST -> Home.LIST
        HomeSettings.Variant.HEX -> Home.HEX
        HomeSettings.Variant.PLANE -> Home.HEX_EVERY_APP
        // Setting dial to true picks RADIAL_DIAL; both radial entries are CLOCK, so the flag does
        // not change where.
        HomeSettings.Variant.RADIAL -> if (dial) Home.RADIAL_DIAL else Home.RADIAL_CIRCLE
        HomeSettings.Variant.DRAW -> Home.DRAW
        HomeSettings.Variant.ARRIVALS -> Home.ARRIVALS
        HomeSettings.Variant.ROSE -> when (rose) {
            HomeSettings.RoseStyle.PETALS -> Home.ROSE_PETALS
            HomeSettings.RoseStyle.CIRCLE -> Home.ROSE_CIRCLE
            HomeSettings.RoseStyle.TURNING -> Home.ROSE_TURNING
        }
        HomeSettings.Variant.PATHS -> Home.PIE
        HomeSettings.Variant.MARGIN -> Home.MARGIN
        HomeSettings.Variant.PARTING -> Home.PARTING
        HomeSettings.Variant.INDEX -> Home.INDEX
        HomeSettings.Variant.CHECKER -> Home.CHECKER
        HomeSettings.Variant.MANDAZA -> Home.MANDAZA
        HomeSettings.Variant.REELS -> Home.REELS
        HomeSettings.Variant.ALMANAC -> Home.ALMANAC
        HomeSettings.Variant.DUST -> Home.DUST
        HomeSettings.Variant.SHATTER -> Home.SHATTER
        HomeSettings.Variant.ROTOR -> Home.ROTOR
        HomeSettings.Variant.MOBILE -> Home.MOBILE
        HomeSettings.Variant.FILTER -> Home.FILTER
        HomeSettings.Variant.TRAIL -> Home.TRAIL
        HomeSettings.Variant.PEOPLE -> Home.PEOPLE
        HomeSettings.Variant.PATERNOSTER -> Home.PATERNOSTER
        HomeSettings.Variant.MARBLES -> Home.MARBLES
        HomeSettings.Variant.LENS -> Home.LENS
        HomeSettings.Variant.ACCORDION -> Home.ACCORDION
        HomeSettings.Variant.PLATES -> Home.PLATES
        HomeSettings.Variant.GEAR -> Home.GEAR
        HomeSettings.Variant.FAN -> Home.FAN
        HomeSettings.Variant.WELL -> Home.WELL
        HomeSettings.Variant.CORD -> Home.CORD
        HomeSettings.Variant.FLAPS -> Home.FLAPS
    }

    const val BAND_DP = 120
}
