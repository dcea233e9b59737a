package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import androidx.compose.ui.unit.dp

import dev.localtype.launcher.core.Pull
import dev.localtype.launcher.system.HomeSettings

/** The briefing pull that drag gestures may drive; null where no surface provides one. */
val LocalBriefingPull = staticCompositionLocalOf<BriefingPull?> { null }

val Pull.Way.direction: HomeSettings.Direction
    get() = when (this) {
        Pull.Way.LEFT -> HomeSettings.Direction.LEFT
        Pull.Way.RIGHT -> HomeSettings.Direction.RIGHT
        Pull.Way.UP -> HomeSettings.Direction.UP
        Pull.Way.DOWN -> HomeSettings.Direction.DOWN
    }

/** Drives [pull] from drag gestures. The first move picks a way through [pulls], then the pull follows the drag along it. On release the fling speed and the travel decide whether it opens; a drag that held no way is handed to [swiped] as its total offset. A gesture that ends without release lets go in the [wasOpen] state. */
suspend fun PointerInputScope.detectBriefingDrags(pull: BriefingPull?, wasOpen: Boolean, pulls: (Pull.Way) -> Pull.Way?, letGo: (Pull.Way, Boolean) -> Unit, swiped: (Offset) -> Unit) {
    // Converted to pixels once per gesture detection; hold() and fraction() get the same distance,
    // so the pull and the drag travel share one scale.
    val hold = 216.dp.toPx()
    // Passed to Pull.opens together with the fling speed, which VelocityTracker reports in pixels
    // per second.
    val turn = 500.dp.toPx()
    val tracked = VelocityTracker()
    var away = Offset.Zero
    var first = true
    // Non-null only while a way is held; end, cancel and the finally block each clear it or let
    // go.
    var facing: Pull.Way? = null
    // The pull's progress when the way was taken; on release the travel is measured from here.
    var started = 0f
    try {
        detectDragGestures(onDragStart = {
            away = Offset.Zero
            first = true
            facing = null
            tracked.resetTracking()
        }, onDragEnd = {
            val holding = facing
            facing = null
            if (holding != null && pull != null) {
                // Covers the whole drag, since tracking is reset in onDragStart.
                val flung = tracked.calculateVelocity()
                letGo(holding, Pull.opens(wasOpen, pull.progress - started, holding.along(flung.x, flung.y), turn))
            } else swiped(away)
        }, onDragCancel = {
            facing?.let { letGo(it, wasOpen) }
            facing = null
        }, onDrag = { change, delta ->
            if (first) {
                // Only the first move picks the way. If it picks none, the gesture stays unheld
                // and ends as a swipe.
                first = false
                // A pull that does not follow holds no way, so the drag goes to swiped.
                if (pull != null && pull.follows) Pull.way(delta.x, delta.y)?.let { wards ->
                    pulls(wards)?.let {
                        facing = it
                        started = pull.hold(it, hold)
                    }
                }
            }
            away += delta
            tracked.addPointerInputChange(change)
            facing?.let { pull?.follow(Pull.fraction(started, it.along(away.x, away.y), hold)) }
            change.consume()
        })
    } finally {
        // A gesture still holding a way when detection stops lets go unchanged.
        facing?.let { letGo(it, wasOpen) }
    }
}
