/*
 * Runs remove() on the IO dispatcher. Afterwards it re-reads the download, file and progress
 * states whatever the outcome, sets an error only on failure, and clears the removing flag last.
 */
package dev.localtype.launcher.ui

import androidx.compose.runtime.MutableState
import dev.localtype.launcher.system.OwnModel
import dev.localtype.modelkit.ModelDownloadProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun gemmaRemove(
    own: OwnModel,
    downloaded: MutableState<Boolean>,
    hasFiles: MutableState<Boolean>,
    progress: MutableState<ModelDownloadProgress>,
    operationError: MutableState<String?>,
    removing: MutableState<Boolean>,
) {
    val removeResult = withContext(Dispatchers.IO) {
        runCatching { own.remove() }
    }
    // These reads run back on the caller's context. They reflect whatever state remove() left,
    // even after it failed.
    downloaded.value = own.downloaded()
    hasFiles.value = own.hasFiles()
    progress.value = own.progress()
    if (removeResult.isFailure) {
        operationError.value = "Gemma couldn't be removed. Try Remove Gemma again."
    }
    removing.value = false
}
