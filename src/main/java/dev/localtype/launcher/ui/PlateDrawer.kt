package dev.localtype.launcher.ui

import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

// Binds the drawer's draw handler to its state so it can be called with just the two drawer values.
internal fun plateDrawer(
    s: PlatesState, haptics: HapticFeedback, scope: CoroutineScope,
    reduced: State<Boolean>, density: Density,
): (Int, Float) -> Unit = { drawerW, drawerH -> drawPlates(s, haptics, scope, reduced, density, drawerW, drawerH) }
