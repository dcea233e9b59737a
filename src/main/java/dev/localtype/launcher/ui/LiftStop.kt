package dev.localtype.launcher.ui

import kotlinx.coroutines.CoroutineScope

/**
 * A lift that doesn't loop is halted and put back at its start.
 */
internal class LiftStop(
    private val loops: Boolean,
    private val st: LiftState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A looping lift is left as it is; nothing is stopped or reset.
        if (!loops) {
            st.stop()
            st.s = 0.0
        }
    }
}
