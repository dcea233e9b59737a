/*
 * Runs until its coroutine is cancelled. It calls today.checkModel() once, then on each pass
 * copies five OwnModel readings into the given states before sleeping.
 */
package dev.localtype.launcher.ui

import androidx.compose.runtime.MutableState
import dev.localtype.launcher.system.OwnModel
import dev.localtype.modelkit.ModelDownloadProgress
import kotlinx.coroutines.delay

/** Refreshes the Gemma install state, polling faster while a download is active. */
internal suspend fun gemmaSettingsPollLoop(
    today: TodayState,
    own: OwnModel,
    downloaded: MutableState<Boolean>,
    hasFiles: MutableState<Boolean>,
    progress: MutableState<ModelDownloadProgress>,
    sharing: MutableState<Boolean>,
    partial: MutableState<Long>,
) {
    today.checkModel()
    while (true) {
        downloaded.value = own.downloaded()
        hasFiles.value = own.hasFiles()
        progress.value = own.progress()
        sharing.value = own.sharing
        partial.value = own.partialBytes()
        // The progress read on this pass picks the next wait: 1 second if it is active, otherwise
        // 5 seconds.
        delay(if (progress.value.isActive) 1_000 else 5_000)
    }
}
