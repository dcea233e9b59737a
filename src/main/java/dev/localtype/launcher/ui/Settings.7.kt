package dev.localtype.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

@Composable
private fun TodaySection(controller: HomeController) {
    val state = rememberToday()
    // Keyed on Unit, so the model check runs once per entry into composition, not on
    // recomposition.
    LaunchedEffect(Unit) { state.checkModel() }
    // Click lambdas are remembered per controller, so recompositions reuse the same instances.
    BriefSettingsSection(
        state = state,
        shownApps = controller.shownApps,
        onAppClick = remember(controller) { { controller.openApp(it) } },
        appList = controller.appList,
        onGemmaClick = remember(controller) {
            { controller.screen = Screen.SettingsPage(SettingsSection.GEMMA) }
        },
    )
}
