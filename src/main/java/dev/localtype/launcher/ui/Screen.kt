package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Axial
import dev.localtype.launcher.system.HomeSettings

/**
 * Every take-over panel the launcher can show above Home, one at a time.
 * The payloads are what the panel IS: an edit's world cell, an opened group.
 */
sealed interface Screen {
    /** No take-over at all — the home canvas. */
    data object Home : Screen

    /**
     * The full app list. Being a data object, every reference is the same single value.
     */
    data object AllApps : Screen

    /**
     * The settings root, with no section chosen; one chosen section opens as [SettingsPage]
     * instead.
     */
    data object Settings : Screen

    /** The list of app groups. */
    data object GroupList : Screen

    /** The apps of the group [name]. */
    data class GroupApps(val name: String) : Screen

    /** Add a link to the personal layer. A [cell] targets that home cell;
     *  null is the unplaced entry. */
    data class AddLink(val cell: Axial? = null) : Screen

    /**
     * Being a data class, two pages for the same [section] compare equal, so they count as the
     * same screen.
     */
    data class SettingsPage(val section: SettingsSection) : Screen

    /** Pick surface: choose which app a pie [direction] launches. */
    data class PickApp(val direction: HomeSettings.Direction) : Screen

    /** Place-an-app-on-[cell] take-over: an app search keyed to a world cell
     *  instead of a pie direction. */
    data class PlaceOnCell(val cell: Axial) : Screen

    /** Full-page editor for one shared-set kind. */
    data class EditSets(
        val kind: SetKind,
    ) : Screen

    /** Set pick-to-add: choose one app to add to the set group [name].
     *  [fromHome] marks an entry from the home canvas. */
    data class PickForSet(
        val kind: SetKind,
        val name: String,
        val title: String,
        val fromHome: Boolean = false,
    ) : Screen

    /**
     * Piemenu slice editor: choose an app for the outer [slot], or clear it.
     * [fromEditor] marks an entry from the editor rather than from [Home].
     */
    data class PieSlice(val slot: Int, val fromEditor: Boolean = false) : Screen

    /** Draw-to-typeface: draw the pattern for the tile named by [tileKey]. */
    data class TeachDrawing(val tileKey: String) : Screen

    /** Group membership: add one app to the open group [name]. */
    data class AddToGroup(val name: String) : Screen

    /** Hidden apps page. [fromAllApps] marks an entry from AllApps rather
     *  than from Settings. */
    data class HiddenApps(val fromAllApps: Boolean = false) : Screen
}
