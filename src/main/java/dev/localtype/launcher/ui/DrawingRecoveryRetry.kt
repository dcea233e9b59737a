package dev.localtype.launcher.ui

import androidx.compose.runtime.MutableState
import dev.localtype.launcher.system.Drawings

/** Retries the drawings store, clearing the working flag when done, even on failure. */
private suspend fun retryDrawings(store: Drawings, working: MutableState<Boolean>) {
    try {
        store.retry()
    } finally {
        // Runs even when retry throws or is cancelled, so the flag never stays set.
        working.value = false
    }
}
