/*
 * Builds the launcher's home body from a HomeController and a briefing pull. The controller's
 * screen value picks which composable fills the main area. Its sheet, moving and screen values
 * also decide what a back press undoes, always one layer at a time. The pull's progress fades the
 * whole foreground, while the briefing host is drawn outside that layer. applyBriefingFlags writes
 * two Boolean fields on a BriefingPull; in the shown code nothing here calls it.
 */
package dev.localtype.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Pull
import dev.localtype.launcher.system.HomeSettings

/** The briefing pull only follows the finger when neither flag is set; the first flag makes it jump instantly. */
internal fun applyBriefingFlags(pull: BriefingPull, scrimOnly: Boolean, instant: Boolean) {
    // Truth table: false/false gives follows true; scrimOnly true gives follows false whatever
    // instant is; scrimOnly false with instant true gives follows false and pull.instant false.
    pull.follows = !scrimOnly && !instant
    // The instant field copies only scrimOnly, so the instant argument changes follows alone.
    pull.instant = scrimOnly
}

/** The home body: back handling, the current screen, the status line, the sheet and the briefing. */
@Composable internal fun HomeAppContent(
    state: TouchState,
    controller: HomeController,
    scrimOnHome: Boolean,
    palette: Palette,
    clearSemantics: Boolean,
    pull: BriefingPull,
    standIn: HomeText.StandIn?,
    host: HomeHost,
    flag: Boolean,
    updates: Updates?,
) {
    // Everything below, back handling included, is composed inside ProvideTouch with the given
    // state.
    ProvideTouch(state) {
        // The checks run from the top layer down, and each press clears only the first match. An
        // open sheet closes before a pending move is dropped, and both go before the screen
        // changes.
        BackHandler {
            when {
                controller.sheet != null -> controller.sheet = null
                controller.moving != null -> controller.moving = null
                // An AddLink screen goes home here when it has a cell. With no cell it reaches the
                // inner else, which also goes home.
                controller.screen is Screen.AddLink && (controller.screen as Screen.AddLink).cell != null -> controller.screen = Screen.Home
                else -> when (val s = controller.screen) {
                    is Screen.PickApp -> controller.screen = Screen.SettingsPage(SettingsSection.TOUCH)
                    is Screen.PickForSet -> controller.screen = if (s.fromHome) Screen.Home else Screen.EditSets(s.kind)
                    is Screen.EditSets -> controller.screen = Screen.SettingsPage(SettingsSection.HOME)
                    is Screen.SettingsPage -> controller.screen = s.section.back()
                    // Hidden apps return to the app drawer or to the group list they came from.
                    is Screen.HiddenApps -> if (s.fromAllApps) controller.backToAllApps() else controller.screen = Screen.GroupList
                    is Screen.GroupApps -> controller.screen = Screen.GroupList
                    // The group list steps back to the settings root rather than to home.
                    Screen.GroupList -> controller.screen = Screen.Settings
                    // On home the handler still consumes the press and does nothing, so back never
                    // reaches the system from here.
                    Screen.Home -> Unit
                    else -> controller.screen = Screen.Home
                }
            }
        }
        // The scrim shows as the board only when scrimOnHome is set and the current screen is
        // home. Every other case uses the plain background.
        val board = if (scrimOnHome && controller.screen == Screen.Home) palette.scrim else palette.background
        // The outer box fills the window with no insets, so the board colour reaches behind the
        // system bars.
        Box(
            modifier = Modifier.fillMaxSize().background(board).navigationBackground(palette.background).marksMotion(state),
            contentAlignment = Alignment.TopStart,
        ) {
            // This is read once per composition and decides where the status line goes further
            // down.
            val onHome = controller.screen == Screen.Home
            // The foreground fades with the briefing pull's progress.
            val foreground = Modifier.fillMaxSize().graphicsLayer { alpha = Pull.under(pull.progress) }
                .then(if (clearSemantics) Modifier.clearAndSetSemantics {} else Modifier)
            // Only the column is inset by the safe-drawing area, so screen content stays clear of
            // the system bars and cutouts.
            Column(
                modifier = foreground.windowInsetsPadding(WindowInsets.safeDrawing),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The weight gives the screen all height the column has left. Off home, the status
                // line then keeps its own height below it.
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // The key of the inner when is LIST whenever standIn is non-null, whatever
                    // controller.variant holds.
                    when (val screen = controller.screen) {
                        // A stand-in text always shows the list home.
                        Screen.Home -> when (if (standIn != null) HomeSettings.Variant.LIST else controller.variant) {
                            // LIST, ARRIVALS, FILTER, TRAIL and PEOPLE are the only variants here
                            // that are not passed flag.
                            HomeSettings.Variant.LIST -> ListHome(controller, host)
                            HomeSettings.Variant.HEX -> HexHome(controller, host, flag)
                            // PLANE maps to HexFieldHome, not HexHome. PLANE is also the variant
                            // that the sheet call below checks against shownVariant.
                            HomeSettings.Variant.PLANE -> HexFieldHome(controller, host, flag)
                            HomeSettings.Variant.RADIAL -> RadialHome(controller, host, flag)
                            HomeSettings.Variant.DRAW -> DrawHome(controller, host, flag)
                            HomeSettings.Variant.ARRIVALS -> ArrivalsHome(controller, host)
                            HomeSettings.Variant.ROSE -> RoseHome(controller, host, flag)
                            HomeSettings.Variant.PATHS -> PieHome(controller, host, flag)
                            HomeSettings.Variant.MARGIN -> MarginHome(controller, host, flag)
                            HomeSettings.Variant.PARTING -> PartingHome(controller, host, flag)
                            HomeSettings.Variant.INDEX -> IndexHome(controller, host, flag)
                            HomeSettings.Variant.CHECKER -> CheckerHome(controller, host, flag)
                            HomeSettings.Variant.MANDAZA -> MandazaHome(controller, host, flag)
                            // REELS reuses the PARTING composable with the same arguments.
                            HomeSettings.Variant.REELS -> PartingHome(controller, host, flag)
                            // ALMANAC reuses the CHECKER composable with the same arguments.
                            HomeSettings.Variant.ALMANAC -> CheckerHome(controller, host, flag)
                            HomeSettings.Variant.DUST -> DustHome(controller, host, flag)
                            HomeSettings.Variant.SHATTER -> ShatterHome(controller, host, flag)
                            HomeSettings.Variant.ROTOR -> RotorHome(controller, host, flag)
                            HomeSettings.Variant.FILTER -> FilterHome(controller, host)
                            HomeSettings.Variant.TRAIL -> TrailHome(controller, host)
                            HomeSettings.Variant.PEOPLE -> PeopleHome(controller, host)
                            HomeSettings.Variant.MOBILE -> MobileHome(controller, host, flag)
                            HomeSettings.Variant.PATERNOSTER -> PaternosterHome(controller, host, flag)
                            HomeSettings.Variant.MARBLES -> MarblesHome(controller, host, flag)
                            HomeSettings.Variant.LENS -> LensHome(controller, host, flag)
                            HomeSettings.Variant.ACCORDION -> AccordionHome(controller, host, flag)
                            HomeSettings.Variant.PLATES -> PlatesHome(controller, host, flag)
                            HomeSettings.Variant.GEAR -> GearHome(controller, host, flag)
                            HomeSettings.Variant.FAN -> FanHome(controller, host, flag)
                            HomeSettings.Variant.WELL -> WellHome(controller, host, flag)
                            HomeSettings.Variant.CORD -> CordHome(controller, host, flag)
                            HomeSettings.Variant.FLAPS -> FlapsHome(controller, host, flag)
                        }
                        // The app drawer receives only the controller.
                        Screen.AllApps -> AllAppsScreen(controller)
                        // Settings are only shown once updates are available.
                        Screen.Settings, is Screen.SettingsPage -> updates?.let { SettingsScreen(controller, host, it, (screen as? Screen.SettingsPage)?.section) }
                        is Screen.AddLink -> AddLinkScreen(controller, screen.cell)
                        is Screen.PlaceOnCell -> PlaceOnCellScreen(controller, screen.cell)
                        is Screen.PickApp -> PickAppScreen(controller, screen.direction)
                        is Screen.AddToGroup -> AddToGroupScreen(controller, screen.name)
                        is Screen.TeachDrawing -> TeachDrawingScreen(controller, screen.tileKey)
                        is Screen.PieSlice -> PieSliceScreen(controller, screen.slot, screen.fromEditor)
                        is Screen.EditSets -> EditSetsScreen(controller, screen.kind)
                        is Screen.PickForSet -> PickForSetScreen(controller, screen)
                        // The group list gets no name. GroupApps carries the name of the group to
                        // show.
                        Screen.GroupList -> GroupsScreen(controller)
                        is Screen.GroupApps -> GroupAppsScreen(controller, screen.name)
                        is Screen.HiddenApps -> HiddenAppsScreen(controller, screen.fromAllApps)
                    }
                    // On the home the status line overlays the bottom edge, over the scrim when a wallpaper shows.
                    if (onHome) controller.status?.let {
                        // Here the status line aligns to the bottom of the weighted box, so it
                        // draws over the home screen. It is given at least 56dp of height.
                        StatusLine(
                            controller, it,
                            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                                .background(if (controller.wallpaper) palette.scrim else palette.background)
                                .heightIn(min = 56.dp)
                                .padding(horizontal = 24.dp, vertical = 4.dp),
                        )
                    }
                }
                // Off the home the status line sits below the screen in the column.
                if (!onHome) controller.status?.let {
                    // Off home, no background or minimum height is set, unlike the home overlay
                    // above.
                    StatusLine(
                        controller, it,
                        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 4.dp),
                    )
                }
            }
            // The sheet and the briefing draw over the screen.
            controller.sheet?.let { SheetHost(controller, it, controller.shownVariant == HomeSettings.Variant.PLANE && standIn == null) }
            // The briefing host is composed last inside the outer box, so it draws above the sheet
            // and the screen. It sits outside the foreground modifier, so the pull's alpha, the
            // cleared semantics and the insets do not reach it.
            BriefingHost(controller, pull)
        }
    }
}
