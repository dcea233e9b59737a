package dev.localtype.launcher.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Lay out the drawer's pile: on a genuine reshuffle every shown plate animates to its resting
// pose (the tucked one with the draw easing, clearing the tuck when it lands); otherwise, or
// with reduced motion, plates snap into place.
internal fun CoroutineScope.layOutPlates(
    s: PlatesState,
    order: List<String>,
    shown: List<String>,
    depths: Map<String, Int>,
    fan: Float,
    step: Float,
    turnOf: Map<String, Float>,
    sign: Float,
    reduced: State<Boolean>,
) {
    // The first layout, with laid still null, counts as no reshuffle, so plates snap rather than
    // animate.
    val reshuffle = s.laid != null && s.laid != order
    // Read once so every plate in this pass is judged against the same tuck.
    val tucking = s.tucking
    for (slug in shown) {
        val pose = platePose(depths, fan, step, turnOf, sign, slug)
        // A plate with no motion is skipped.
        val m = s.motions[slug] ?: continue
        when {
            !reshuffle || reduced.value -> {
                // Without reduced motion the tucked plate is left where it is.
                if (slug != tucking || reduced.value) {
                    launch { snapPlate(m, pose) }
                }
            }
            slug == tucking -> launch { goAndUntuck(m, pose, s, slug) }
            else -> launch { goPlate(m, pose) }
        }
    }
    // With reduced motion every plate was snapped, so no tuck remains.
    if (reduced.value) s.tucking = null
    // Recorded so a later call with the same order snaps instead of reshuffling.
    s.laid = order
}
