/*
 * Restores earlier drawings from the store, then clears the working flag even if that throws.
 */
package dev.localtype.launcher.ui

import androidx.compose.runtime.MutableState
import dev.localtype.launcher.system.Drawings

private suspend fun restorePreviousDrawings(store: Drawings, working: MutableState<Boolean>) {
    try {
        store.restorePrevious()
    } finally {
        working.value = false
    }
}
