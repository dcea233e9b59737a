package dev.localtype.launcher.ui

import dev.localtype.launcher.system.HomeSettings

// What a front can run on an app, and which actions live on the side row.
// Pure, so the mapping is tested without a device.
object AppActions {

    // The side row holds at most three actions; the sheet has the rest.
    const val TRAY = 3

    // Fronts that keep a home of their own get the pin action.
    private val pinning = setOf(
        HomeSettings.Variant.LIST,
        HomeSettings.Variant.DRAW,
        HomeSettings.Variant.RADIAL,
    )

    // Everything a front can run on a row: what the sheet lists, and the
    // ceiling the tray draws from.
    fun of(f: AppFacts): List<AppAction> = buildList {
        add(AppAction.OPEN)
        // Only fronts with their own home offer ADD or REMOVE, picked by pin state.
        if (f.home in pinning) add(if (f.pinned) AppAction.REMOVE else AppAction.ADD)
        if (f.home == HomeSettings.Variant.DRAW) add(AppAction.TEACH)
        if (f.home == HomeSettings.Variant.PATHS) add(AppAction.PIE)
        if (f.home == HomeSettings.Variant.PLANE && f.onField) add(AppAction.PLACE)
        add(AppAction.GROUP)
        // Exactly one of HIDE and SHOW is always present.
        add(if (f.hidden) AppAction.SHOW else AppAction.HIDE)
        if (f.shortcuts) add(AppAction.SHORTCUTS)
        add(AppAction.NOTIFICATIONS)
        add(AppAction.APP_INFO)
        // System apps never get UNINSTALL.
        if (!f.system) add(AppAction.UNINSTALL)
    }

    // The actions worth one tap, per front, in the order each surface
    // wants them, kept to what of() allows.
    // Shortcuts, launches and the rest keep the sheet.
    fun tray(f: AppFacts): List<AppAction> {
        val display = if (f.hidden) AppAction.SHOW else AppAction.HIDE
        val saved = if (f.pinned) AppAction.REMOVE else AppAction.ADD
        val ranked = when (f.home) {
            // Each ranking lists four, so one dropped by of() still leaves three; a PLANE row off
            // the field loses PLACE and keeps GROUP, display, NOTIFICATIONS.
            HomeSettings.Variant.LIST -> listOf(saved, display, AppAction.NOTIFICATIONS, AppAction.GROUP)
            HomeSettings.Variant.RADIAL -> listOf(saved, AppAction.GROUP, display, AppAction.NOTIFICATIONS)
            HomeSettings.Variant.DRAW -> listOf(AppAction.TEACH, saved, display, AppAction.NOTIFICATIONS)
            HomeSettings.Variant.PLANE -> listOf(AppAction.PLACE, AppAction.GROUP, display, AppAction.NOTIFICATIONS)
            HomeSettings.Variant.PATHS -> listOf(AppAction.PIE, display, AppAction.GROUP, AppAction.NOTIFICATIONS)
            else -> listOf(display, AppAction.GROUP, AppAction.NOTIFICATIONS, AppAction.APP_INFO)
        }
        val allowed = of(f)
        // Filtering keeps the tray inside what of() allows; take() caps it at TRAY.
        return ranked.filter { it in allowed }.take(TRAY)
    }
}
