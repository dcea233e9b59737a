package dev.localtype.launcher.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Matches the finished strokes against the templates in the background, opens the matched tile or
// reports a miss, fades the ink out, and then clears it.
private fun drawHomeDrawn(
    ink: Ink,
    scope: CoroutineScope,
    c: HomeController,
    reduceMotion: Boolean,
    latestTemplates: State<Lazy<Templates>>,
    latestReady: State<Boolean>,
    latestPlay: State<InPlay>,
    latestAny: State<Boolean>,
    alpha: MutableFloatState,
    work: MutableState<Job?>,
) {
    val strokes = ink.points()
    // Captured before launching, so later checks can tell whether a newer stroke replaced this
    // ink.
    val generation = ink.generation
    setWork(work, scope.launch {
        try {
            val match = withContext(Dispatchers.Default) {
                // The lazy templates are first built here, on the background dispatcher.
                latestTemplates.value.value.match(strokes)
            }
            // Stops a job cancelled during matching from opening a tile or speaking.
            coroutineContext.ensureActive()
            // The result is dropped if a newer stroke started, a sheet is open, or the home is not
            // ready.
            if (generation == ink.generation && c.sheet == null && latestReady(latestReady)) {
                val tile = latestPlay(latestPlay).tile(match)
                if (tile != null) {
                    if (c.open(tile)) {
                        c.drawOpenedNow()
                    }
                } else if (!latestAny(latestAny)) {
                    c.say("No tile has a drawing yet. Tap the three lines at the foot of the page, hold a tile and choose Teach a drawing.")
                } else {
                    c.say("No drawing matched. Draw it again, or tap the three lines at the foot of the page.")
                }
                // With reduced motion there is no fade; the ink is cleared directly in finally.
                if (!reduceMotion) {
                    animate(1f, 0f, animationSpec = tween(280)) { value, _ ->
                        setAlpha(alpha, value)
                    }
                }
            }
        } finally {
            // Only reset when no newer stroke has started since this job was launched.
            if (generation == ink.generation) {
                ink.clear()
                setAlpha(alpha, 1f)
                setWork(work, null)
            }
        }
    })
}
