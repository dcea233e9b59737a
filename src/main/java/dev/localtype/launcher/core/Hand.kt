package dev.localtype.launcher.core

import dev.localtype.launcher.system.HomeSettings

object Hand {

    /**
     * Every home the choice offers, and whether its automatic side follows a right-to-left
     * script onto the left.
     */
    val HOMES: Map<HomeSettings.Variant, Boolean> = mapOf(
        HomeSettings.Variant.FAN to true,
        HomeSettings.Variant.PATERNOSTER to true,
        HomeSettings.Variant.GEAR to false,
    )

    /**
     * Only the variants keyed in HOMES offer a choice of hand.
     */
    fun offered(variant: HomeSettings.Variant) = variant in HOMES

    /**
     * An explicit choice wins; with none, the left is used only for a right-to-left script
     * and only when `follows` allows it.
     */
    fun onLeft(hand: HomeSettings.Hand?, rtl: Boolean, follows: Boolean = true): Boolean =
        hand?.let { it == HomeSettings.Hand.LEFT } ?: (follows && rtl)

    /**
     * Resolves the menu's own null ("Automatic") into the side actually used.
     */
    fun shown(hand: HomeSettings.Hand?, rtl: Boolean, follows: Boolean = true): HomeSettings.Hand =
        if (onLeft(hand, rtl, follows)) HomeSettings.Hand.LEFT else HomeSettings.Hand.RIGHT

    /**
     * A variant missing from HOMES follows the script as if mapped to true; only GEAR keeps
     * Automatic on the right for a right-to-left script.
     */
    fun onLeft(hand: HomeSettings.Hand?, rtl: Boolean, variant: HomeSettings.Variant): Boolean =
        onLeft(hand, rtl, HOMES[variant] ?: true)

    fun shown(hand: HomeSettings.Hand?, rtl: Boolean, variant: HomeSettings.Variant): HomeSettings.Hand =
        shown(hand, rtl, HOMES[variant] ?: true)
}
