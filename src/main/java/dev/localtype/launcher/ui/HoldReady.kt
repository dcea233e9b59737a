package dev.localtype.launcher.ui

import android.os.SystemClock
import kotlin.jvm.internal.Ref

// Records whether the touch counts as ready at the current uptime.
private fun holdReady(ready: Ref.BooleanRef, touch: TouchState) {
    // The result goes through the shared ref; callers read ready.element afterward.
    ready.element = touch.ready(SystemClock.uptimeMillis())
}
