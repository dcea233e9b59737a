package dev.localtype.launcher.core

import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.HomeSettings.Direction
import dev.localtype.launcher.system.HomeSettings.SwipeAction
import dev.localtype.launcher.system.HomeSettings.Variant

/**
 * The hints the home screen shows, one at a time and in a fixed order: what tapping does on
 * this home, how to open the menu, other homes, what each configured swipe does, and finally
 * the tile menu. A hint stops showing once its key is in the caller's set of done keys.
 */
object Hints {

    data class Hint(val key: String, val text: String)

    /** Hint keys that are not tied to a home or a swipe direction. */
    const val OTHER_HOMES = "other_homes"
    const val HOLD_CLOCK = "hold_clock"
    const val HOLD_TILE = "hold_tile"

    private val holdTile = Hint(HOLD_TILE, "Hold an app to rename, move or hide it.")

    /** The next hint whose key is not yet in [done], or null when none is left. */
    fun next(
        variant: Variant,
        done: Set<String>,
        swipes: Map<HomeSettings.Direction, HomeSettings.SwipeAction>,
        clockShown: Boolean = true,
        dial: Boolean = false,
        // Whether swipes work anywhere on this home; by default what HomeSwipes says.
        swipesAnywhere: Boolean = HomeSwipes.of(variant, dial = dial).anywhere,
        // Whether another home can be chosen at all.
        otherHomes: Boolean = false,
        swipeApp: (HomeSettings.Direction) -> String?
    ): Hint? {
        // 1. What tapping does on this home.
        homeMove(variant, dial)?.let { move ->
            val key = homeKey(variant)
            // The key is per home, so each home's tapping hint shows once. Switching to a new home
            // teaches that home.
            if (key !in done) return Hint(key, move)
        }
        // 2. How to open the menu and Settings.
        if (HOLD_CLOCK !in done) {
            // This has no else branch. With no clock, on a home outside holdEmptyForMenu, the menu
            // hint is skipped and later hints can show instead.
            when {
                clockShown -> return Hint(HOLD_CLOCK, "Hold the clock for the menu and Settings.")
                // No clock shown: on some homes an empty spot opens the menu instead.
                holdEmptyForMenu(variant) ->
                    return Hint(HOLD_CLOCK, "Hold an empty spot for the menu and Settings.")
            }
        }
        // 2b. Other homes, taught only on the list home.
        if (otherHomes && variant == Variant.LIST && OTHER_HOMES !in done)
            return Hint(OTHER_HOMES, "Other homes")
        // 3. What each configured swipe does, up, right, then left. Where swipes work
        //    anywhere the place is left out; otherwise it is the clock or the top.
        val place = if (swipesAnywhere) "" else if (clockShown) " on the clock" else " at the top"
        // Only these three directions are taught, in this order. A DOWN swipe never gets a hint.
        for (d in listOf(Direction.UP, Direction.RIGHT, Direction.LEFT)) {
            val what = when (swipes[d]) {
                SwipeAction.ALL_APPS -> "all apps"
                SwipeAction.BRIEFING -> "the Brief"
                // An app swipe with no app name gets no hint; `continue` skips to the next
                // direction, and the key stays out of the caller's done set.
                SwipeAction.APP -> swipeApp(d) ?: continue
                else -> continue
            }
            // The key depends only on the direction, so once a swipe hint is done it stays done
            // even if that direction is later set to a different action.
            if (swipeKey(d) !in done)
                return Hint(swipeKey(d), "Swipe ${d.name.lowercase()}$place for $what.")
        }
        // 4. The tile menu.
        if (HOLD_TILE !in done)
            // The same instance is returned every time; its key is HOLD_TILE.
            return holdTile
        return null
    }

    /**
     * The done set matches these strings exactly. Changing a key's format makes already-done hints
     * show again.
     */
    fun swipeKey(d: Direction) = "swipe_${d.name.lowercase()}"
    fun homeKey(v: Variant) = "home_${v.name.lowercase()}"

    /** Whether this home opens the menu by holding an empty spot when no clock is shown. */
    fun holdEmptyForMenu(v: Variant): Boolean = v in setOf(
        Variant.PLANE, Variant.DRAW, Variant.PATHS, Variant.ROTOR, Variant.PATERNOSTER,
        Variant.LENS, Variant.GEAR, Variant.WELL, Variant.CORD
    )

    /**
     * What tapping does on each home, or null where there is nothing to teach.
     * `dial` picks the wording for the radial home in dial mode.
     */
    fun homeMove(v: Variant, dial: Boolean = false): String? = when (v) {
        // This `when` has no else, so every Variant needs a branch. Null means step 1 is skipped
        // for that home.
        Variant.LIST, Variant.ARRIVALS -> null
        Variant.PLANE -> "Tap a group's name to bring its apps into view."
        Variant.HEX -> "Tap a group to fold out its apps."
        Variant.RADIAL -> if (dial)
            "Aim the line at a group, slide up past the wheel, and let go on an app."
        else
            "Slide out from the middle to a kind, then along its apps; let go on one."
        Variant.DRAW -> "Draw a shape to open its app. To teach your own, hold a tile and choose Teach a drawing."
        Variant.ROSE -> "Tap a group for its apps."
        Variant.PATHS -> "Tap a name, or slide toward it and let go. Return to the middle to cancel."
        Variant.MARGIN -> "Slide your thumb along the ruler, then onto a name."
        Variant.PARTING -> "Tap a group to jump to its apps."
        Variant.INDEX -> "Press on a name, check it in the band above, and lift."
        Variant.CHECKER -> "Tap a group heading for all its apps, or an app name to open it."
        Variant.MANDAZA -> "Tap a petal of the mandala for its apps."
        Variant.REELS -> "Turn the groups to the line, then tap an app."
        Variant.ALMANAC -> "Tap a group's name for all its apps."
        Variant.DUST -> "Tap an app to dust it off."
        Variant.SHATTER -> "Tap a petal to break it open."
        Variant.ROTOR -> "Turn a ring with your thumb. Tap the middle to open."
        Variant.MOBILE -> "Tap a group to hang its apps."
        Variant.FILTER -> "Tap a tag for its apps; a second for the apps with both."
        Variant.TRAIL -> "Tap a name to open it, or Related for what you linked to it."
        Variant.PEOPLE -> "Tap a name for the apps you use with them."
        Variant.PATERNOSTER -> "Drag the lift, or tap a letter at the side. Tap any name to open it."
        Variant.MARBLES -> "Tap a marble to open its app."
        Variant.LENS -> "Rest a finger on the page to bring the lens, then slide to read names larger."
        Variant.ACCORDION -> "Tap a group to open it; tap it again, or Back, to close."
        Variant.PLATES -> "Tap a plate's tab, or slide the front plate aside."
        Variant.GEAR -> "Turn the gear with your thumb. Tap any name, or the one at the foot."
        Variant.FAN -> "Tap a group on the edge, or drag it in, to fan out its apps."
        Variant.WELL -> "Turn the field, or rest a finger to read names. Tap the well to open."
        Variant.CORD -> "Slide the cord sideways to bring an app to the sag; tap any name to open it."
        Variant.FLAPS -> "Tap a flap for its group's next app; tap open beside it to open that app."
    }
}
