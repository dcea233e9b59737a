package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.system.HomeSettings

// The home menu's contents: quick actions on top, then the options that
// change how the home looks, which can be folded away.
@Composable
fun HomeMenuSheet(controller: HomeController) {
    val ctx = LocalContext.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // The appearance as it stood when the menu opened, so "Put back"
    // appears only once something has changed.
    val pristine = remember { controller.homeAppearance }
    // Folds away every option below the actions row; they start open.
    val hidden = rememberSaveable { mutableStateOf(false) }
    // This starts on the home in use and stays on the full list across recreation once asked for.
    val showHomeChoice = rememberSaveable { mutableStateOf(false) }
    Actions(Modifier.fillMaxWidth()) {
        // The sheet is cleared first so the menu closes before the settings screen takes over.
        QuietAction("Settings", onClick = {
            controller.sheet = null
            controller.screen = Screen.Settings
        })
        // The menu is closed before the wallpaper change starts.
        QuietAction("Wallpaper", onClick = {
            controller.sheet = null
            changeWallpaper(ctx, controller)
        })
        // pristine is kept with remember, not rememberSaveable, so after the activity is recreated
        // it becomes the appearance at that moment, and any earlier changes no longer bring up Put
        // back.
        if (controller.homeAppearance != pristine) {
            // Restoring pristine makes the appearance equal to it again, so this action hides
            // itself on the next composition.
            QuietAction("Put back", onClick = { controller.restoreHomeAppearance(pristine) })
        }
        QuietAction(if (hidden.value) "Show" else "Hide", onClick = { hidden.value = !hidden.value })
    }
    // This early return skips every option below. hidden is saveable, so a folded menu stays
    // folded after recreation.
    if (hidden.value) return
    Hairline()
    SheetAction("Adjust the clock") {
        // Setting Sheet.Clock swaps this menu for the clock sheet rather than stacking on it.
        controller.sheet = Sheet.Clock
    }
    // Either the full list of homes to choose from, or the home in use
    // with a way to ask for that list.
    if (showHomeChoice.value) {
        Actions(Modifier.fillMaxWidth()) {
            QuietAction("Fewer homes", onClick = { showHomeChoice.value = false })
        }
        HomeChoiceList(controller, true)
    } else {
        HomeInUse(controller, onAll = { showHomeChoice.value = true })
    }
    // A note on where the home stands, if there is anything to say.
    standInWords(controller, full = true)?.let { Note(it, Modifier.padding(bottom = 8.dp)) }
    HomeSpecificOptions(controller, quick = true)
    // Color and Icons are offered only where the variant supports them and looks apply.
    if (controller.variant.colors && controller.looksApply) ChoiceLine("Color", colorNames, controller.colors, controller::chooseColors)
    if (controller.variant.icons && controller.looksApply) ChoiceLine("Icons", listOf(false to "Off", true to "On"), controller.icons, controller::chooseIcons)
    // The order of the app list, left out where the variant sets its own.
    if (controller.variant.everyApp && controller.variant !in setOf(HomeSettings.Variant.ARRIVALS, HomeSettings.Variant.DUST, HomeSettings.Variant.PATERNOSTER)) {
        ChoiceLine("Order", listOf(HomeSettings.LineOrder.A_TO_Z to "A to Z", HomeSettings.LineOrder.MOST_USED to "Most used", HomeSettings.LineOrder.NEWEST to "Newest"), controller.lineOrder, controller::chooseLineOrder)
        // Most used needs usage data from somewhere; say so when there is none.
        if (controller.lineOrder == HomeSettings.LineOrder.MOST_USED && rememberToday().rememberHabits.not() && controller.canReadUsage.not()) {
            Note("Most used needs usage access or Remember my app habits, in Settings, Privacy and data. Until then, A to Z.", Modifier.padding(bottom = 8.dp))
        }
    }
    Hairline()
    ChoiceLine("Clock", clockFaceNames(), controller.clockSetup.face, controller::chooseClockFace)
    Hairline()
    ChoiceLine("Type", listOf(HomeSettings.Face.SERIF to "Serif", HomeSettings.Face.SANS to "Sans", HomeSettings.Face.MONO to "Mono"), controller.face, controller::chooseFace)
    // Align names the edge, so its words follow the layout direction.
    ChoiceLine("Size", listOf(HomeSettings.Size.SMALL to "Small", HomeSettings.Size.MEDIUM to "Medium", HomeSettings.Size.LARGE to "Large"), controller.size, controller::chooseSize)
    ChoiceLine("Align", listOf(HomeSettings.Align.START to if (rtl) "Right" else "Left", HomeSettings.Align.CENTER to "Center", HomeSettings.Align.END to if (rtl) "Left" else "Right"), controller.align, controller::chooseAlign)
    Hairline()
    ChoiceLine("Theme", listOf(HomeSettings.Theme.SYSTEM to "System", HomeSettings.Theme.LIGHT to "Light", HomeSettings.Theme.DARK to "Dark"), controller.theme, controller::chooseTheme)
    ChoiceLine("Look", listOf(HomeSettings.Look.MINIMAL to "Minimal", HomeSettings.Look.LOCALTYPE to "LocalType"), controller.look, controller::chooseLook)
    ChoiceLine("Wallpaper", listOf(false to "Off", true to "On"), controller.wallpaper, controller::chooseWallpaper)
}
