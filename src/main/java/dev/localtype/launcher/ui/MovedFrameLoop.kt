/*
 * Reports uptime timestamps to touch.quiet.moved, once per frame while scrolling and once more
 * when it stops, the last only if moved was already set.
 */
package dev.localtype.launcher.ui

import android.os.SystemClock
import androidx.compose.runtime.withFrameMillis
import kotlin.jvm.internal.Ref

internal class MovedFrameLoop(
    private val moved: Ref.BooleanRef,
    private val touch: TouchState,
) {
    suspend fun run(value: Boolean) {
        if (!value) {
            if (moved.element) {
                touch.quiet.moved(SystemClock.uptimeMillis())
            }
            return
        }
        moved.element = true
        // Runs until cancelled, which happens at withFrameMillis when collectLatest receives the
        // next value.
        while (true) {
            touch.quiet.moved(SystemClock.uptimeMillis())
            withFrameMillis { }
        }
    }
}
