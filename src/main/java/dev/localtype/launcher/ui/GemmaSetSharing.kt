/*
 * Saves the sharing choice on the IO dispatcher, then reads the stored value back. On failure it
 * reports that value, and it clears changingSharing last.
 */
package dev.localtype.launcher.ui

import androidx.compose.runtime.MutableState
import dev.localtype.launcher.system.OwnModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun gemmaSetSharing(
    own: OwnModel,
    wanted: Boolean,
    sharing: MutableState<Boolean>,
    operationError: MutableState<String?>,
    changingSharing: MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching { own.sharing = wanted }
    }
    // Taken from own rather than from wanted, so after a failed save the toggle and the message
    // show the value that was kept.
    sharing.value = own.sharing
    if (result.isFailure) {
        val kept = if (sharing.value) "on" else "off"
        operationError.value = "Couldn't save sharing. Sharing is $kept. Try again."
    }
    changingSharing.value = false
}
