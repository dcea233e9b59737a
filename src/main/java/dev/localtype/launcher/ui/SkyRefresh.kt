package dev.localtype.launcher.ui

import kotlinx.coroutines.delay

/**
 * Refreshes the clock line's sky for the given place once a minute, for as long as the calling coroutine runs.
 */
internal suspend fun rememberSkyFetch(state: ClockLineState, placeText: String, weather: Boolean) {
    // The first refresh runs at once, and only cancellation or an exception ends the loop.
    while (true) {
        state.refresh(placeText, weather)
        delay(60_000)
    }
}
