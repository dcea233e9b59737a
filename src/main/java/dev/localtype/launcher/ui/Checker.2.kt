package dev.localtype.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.HomeSwipes
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private val TALL = 760.dp

@Composable
fun CheckerHome(
    controller: HomeController,
    host: HomeHost,
    reduceMotion: Boolean,
) {
    val lines = controller.lines
    var openKind by remember { mutableStateOf<String?>(null) }
    // 0 is closed and 1 is fully open.
    val zoom = remember { Animatable(0f) }
    val linesScroll = rememberScrollState()
    val appsScroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    var moving by remember { mutableStateOf<Job?>(null) }

    fun close(instant: Boolean = false) {
        scope.launch {
            // Cancelling the previous motion stops an earlier zoom animation from competing with
            // this one on the same Animatable.
            moving?.cancel()
            openKind = null
            appsScroll.scrollTo(0)    // the open app list always starts reading at its top
            moving = launch {
                if (instant) {
                    zoom.snapTo(0f)
                } else {
                    zoom.animateTo(0f, spring(
                        stiffness = if (reduceMotion) Spring.StiffnessMediumLow
                                    else Spring.StiffnessMediumLow * 10f,
                        dampingRatio = if (reduceMotion) Spring.DampingRatioNoBouncy
                                       else Spring.DampingRatioNoBouncy,
                    ))
                }
            }
        }
    }
    // Coming back to home closes an open panel at once.
    val resumes = controller.resumes
    // Keyed on resumes, so this reruns on each new value and also on first composition, where the
    // zoom is already 0.
    LaunchedEffect(resumes) { close(true) }
    // An open kind that is no longer among the lines closes its panel.
    val openIndex = lines.indexOfFirst { it.first == openKind }
    LaunchedEffect(openIndex, openKind) {
        when {
            openKind == null -> Unit
            // indexOfFirst gives -1 when no line has openKind as its first.
            openIndex < 0   -> close(true)
            else            -> {}
        }
    }
    if (openKind != null) {
        // Back is only intercepted while a panel is open.
        BackHandler { close() }
    }

    // The open app list is shown once the zoom has settled fully open.
    val showList = openKind != null && !zoom.isRunning && zoom.targetValue == 1f

    // Windows shorter than TALL.
    val fitsRows = with(LocalDensity.current) {
        // containerSize is in pixels, so it is converted with the current density before comparing
        // with TALL; for example, 1600 px at density 2.5 is 640 dp, which is below 760 dp.
        LocalWindowInfo.current.containerSize.height.toDp()
    } < TALL

    HomeFrame(
        controller = controller,
        host = host,
        face = HomeSwipes.Home.CHECKER,
        onFast = if (fitsRows) 2 else null,
        fillsScreen = true,
    ) {
        
    }
}
