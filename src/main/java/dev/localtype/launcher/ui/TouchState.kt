package dev.localtype.launcher.ui

import android.view.ViewConfiguration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.localtype.launcher.core.Quiet
import dev.localtype.launcher.core.RepeatGate
import dev.localtype.launcher.core.Touch

// Touch behavior changed by the current accessibility context and the gesture stream.
class TouchState(private val repeats: RepeatGate = RepeatGate()) {
    // How a touch is confirmed and answered; state, so the hold ProvideTouch hands down follows a new choice.
    var timing: Touch.Timing by mutableStateOf(Touch.Timing())
    // The current touch is exploring by touch.
    var exploring: Boolean = false
    // Input comes from an assistive service.
    var assisted: Boolean = false

    /**
     * Readiness is first gated on this Quiet.
     */
    val quiet = Quiet()

    // Exploration or assistive input skips the extra hold time and the readiness checks.
    val bypass: Boolean
        get() = exploring || assisted

    // The platform's long-press timeout.
    val system: Long
        get() = ViewConfiguration.getLongPressTimeout().toLong()
    /**
     * Bypassing uses the platform timeout as is; otherwise timing derives the hold from it.
     */
    val hold: Long get() = if (bypass) system else timing.holdFor(system)

    // Ready once it is quiet and the repeat gate allows a gesture at this time,
    // or always when bypassing.
    fun ready(at: Long): Boolean =
        bypass || (quiet.isQuiet(at) && repeats.allows(at, timing.repeats.ms))
}
