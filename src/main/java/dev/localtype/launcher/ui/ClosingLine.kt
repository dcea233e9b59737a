/*
 * Builds the Settings rows for the Brief's closing line and for the on-device Gemma model, plus a
 * one-line status string for the model. ClosingLineSettings and gemmaSummary read TodayState
 * directly. GemmaSettings copies the OwnModel's state into remembered snapshots, refreshes them
 * from a loop that runs while the screen is resumed, and re-reads them right after each action it
 * starts. A download goes through a consent sheet, then the network choice, then on Android 13 and
 * later the notification permission request, before OwnModel.startDownload is called. Removal,
 * partial-file deletion and sharing changes run on Dispatchers.IO and report failures through one
 * shared error note.
 */
package dev.localtype.launcher.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.today.SharedModel
import dev.localtype.launcher.core.today.Tone
import dev.localtype.modelkit.GemmaArtifact
import dev.localtype.modelkit.ModelDownloadProgress
import dev.localtype.modelkit.ModelImportRules
import dev.localtype.launcher.system.OwnModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/* ── closing line from Gemma on the phone ── */

/** Tone of the Brief's closing line, and the user's own words for the model
 *  once a tone other than None is chosen. */
@Composable
fun ClosingLineSettings(today: TodayState) {
    // The choice labelled None stores Tone.PLAIN, and the words field below is shown only for the
    // other tones.
    ChoiceRow(
        label = "Closing line",
        choices = listOf(
            Tone.PLAIN to "None",
            Tone.WARM to "Warm",
            Tone.CALM to "Calm",
            Tone.PLAYFUL to "Playful",
        ),
        selected = today.tone,
        onSelect = today::chooseTone,
    )
    Note(
        "Gemma, on the phone, adds one line in italic, checked against the note. Facts never come from it.",
        Modifier.padding(vertical = 8.dp),
    )
    // Nothing here changes today.custom when the field hides; it only stops being shown.
    if (today.tone != Tone.PLAIN) {
        LabeledField(
            label = "Your words for the model, such as \"Call me Luke.\"",
            value = today.custom,
            onChange = today::chooseCustom,
        )
    }
}

/** Short status of the model for the Settings row. */
fun gemmaSummary(today: TodayState): String {
    val model = today.ownModel
    // Branch order sets precedence. The Android version check beats everything, so a downloaded
    // copy still reads Needs Android 12 or later on older Android. This app's own copy beats
    // LocalType's. READY is tested before hasOwnCopy, so a ready shared copy gets the more
    // specific label.
    return when {
        !SharedModel.ownDownloadOffered(Build.VERSION.SDK_INT) ->
            "Needs Android 12 or later"
        model.downloaded() -> "LocalLauncher's own copy"
        // This is reached only when no own copy is downloaded, so an active download is reported
        // even if LocalType's copy exists.
        model.progress().isActive -> "Downloading"
        today.modelState == SharedModel.State.READY -> "LocalType's copy, ready"
        SharedModel.hasOwnCopy(today.modelState) -> "LocalType's copy"
        // This matches the OFF note in GemmaSettings, which points to the sharing switch in
        // LocalType. Every other state without a copy falls to None yet.
        today.modelState == SharedModel.State.OFF -> "None yet; LocalType can lend its own"
        else -> "None yet"
    }
}

/** The model rows: LocalType's shared copy, LocalLauncher's own download,
 *  its removal and sharing it back with LocalType. */
@Composable
fun GemmaSettings(
    today: TodayState,
    appList: List<AppEntry>,
    open: (AppEntry) -> Unit,
) {
    val palette = LocalPalette.current
    /* Scrolls the download offer into view when it opens. */
    val sheetFound = remember { BringIntoViewRequester() }
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val model = today.ownModel
    val scope = rememberCoroutineScope()
    // These snapshots are re-read while the screen is resumed (gemmaSettingsPollLoop) and after an
    // action on this screen.
    val downloaded = remember { mutableStateOf(model.downloaded()) }
    val modelFiles = remember { mutableStateOf(model.hasFiles()) }
    /* Set while Gemma or a partial download is being deleted. */
    val deletingModel = remember { mutableStateOf(false) }
    // When set, this turns the Remove Gemma button into a Remove and Cancel confirmation.
    val confirmingDelete = remember { mutableStateOf(false) }
    /* Set while the sharing choice is being applied. */
    val changingSharing = remember { mutableStateOf(false) }
    // This one error line is shared by removal, partial deletion and the sharing toggle, and each
    // of them clears it before starting.
    val operationError = remember { mutableStateOf<String?>(null) }
    // The isActive flag and the state of this progress snapshot pick which download notes and
    // buttons show.
    val download = remember { mutableStateOf(model.progress()) }
    val sharing = remember { mutableStateOf(model.sharing) }
    /* Disclosure first, then the network choice, then Android's own
     * permission. */
    val consenting = remember { mutableStateOf(false) }
    // It defaults to true, so the consent sheet preselects Unmetered network and startDownload
    // passes true unless the user changes it.
    val unmetered = remember { mutableStateOf(true) }
    // This error is shown only inside the consent sheet. It is set when startDownload fails and
    // cleared when it succeeds.
    val downloadError = remember { mutableStateOf<String?>(null) }
    // A positive value means a stopped download left bytes behind, which adds the resume note and
    // the Delete the part button.
    val partialBytes = remember { mutableStateOf(model.partialBytes()) }
    /* Refreshes the model rows while the screen is resumed. */
    LaunchedEffect(lifecycleOwner) {
        // The block runs again each time the screen reaches RESUMED and polls until it pauses. This
        // picks up a download that moves, finishes, fails or is cancelled while the page is open.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // The snapshots are handed over as their MutableState holders, the same ones this
            // screen reads while composing.
            gemmaSettingsPollLoop(today, model, downloaded, modelFiles, download, sharing, partialBytes)
        }
    }

    // A failure keeps the consent sheet open with the error message, or with a fallback when the
    // error has none. A success clears the error and closes the sheet. Progress is re-read in both
    // cases, so the row can switch to the download notes without waiting for the next poll.
    fun startDownload() {
        model.startDownload(unmetered.value)
            .onFailure { errorValue ->
                downloadError.value =
                    errorValue.message ?: "Android wouldn't start the download."
            }
            .onSuccess {
                downloadError.value = null
                consenting.value = false
            }
        download.value = model.progress()
    }

    /* The download starts whatever the answer; the permission only decides
     * whether its notification shows. */
    val downloadNotificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { startDownload() }
    val otherState = today.modelState
    val otherHas = SharedModel.hasOwnCopy(otherState)
    // This is the model's full size, read from GemmaArtifact and quoted by every note that
    // mentions the size.
    val sizeText = ModelImportRules.formatBytes(GemmaArtifact.MODEL.bytes)

    // This shares the deletingModel flag with removeModel. discardPartial returns early while the
    // flag is set, and the removal confirmation is hidden while it is set, so only one delete runs
    // at a time.
    fun deletePartial() = discardPartial(scope, deletingModel, operationError, model, partialBytes)

    // The confirmation closes first and the busy flag is set, so the button reads Removing Gemma
    // and the confirmation stays hidden until the work ends.
    fun removeModel() {
        confirmingDelete.value = false
        deletingModel.value = true
        operationError.value = null
        scope.launch {
            // The snapshots are re-read after removeOwnCopy whatever its result. If files remain
            // and no download is active, the screen then shows the leftover-files note.
            val result = withContext(Dispatchers.IO) {
                model.removeOwnCopy()
            }
            downloaded.value = model.downloaded()
            modelFiles.value = model.hasFiles()
            download.value = model.progress()
            deletingModel.value = false
            if (result.isFailure) {
                operationError.value = "Gemma couldn't be removed. Try again."
            }
        }
    }

    Spacer(Modifier.height(8.dp))
    // Each listed SharedModel state gets its own note, and any other state shows nothing here.
    when (otherState) {
        SharedModel.State.READY -> Note(
            "LocalType's Gemma is ready.",
            Modifier.padding(vertical = 4.dp),
        )
        SharedModel.State.NOT_LOADED -> Note(
            "LocalType's Gemma isn't loaded now. It loads while you type, and when you open the Brief (up to a minute).",
            Modifier.padding(vertical = 4.dp),
        )
        SharedModel.State.CANT_RUN -> Note(
            "LocalType's Gemma can't run on this phone now.",
            Modifier.padding(vertical = 4.dp),
        )
        SharedModel.State.OFF -> Note(
            "LocalType can lend its Gemma: turn on Share Gemma with LocalLauncher in its settings, under Extra suggestions and proofreading.",
            Modifier.padding(vertical = 4.dp),
        )
        SharedModel.State.NO_SHARING -> Note(
            "This LocalType is too old to share its Gemma; update it.",
            Modifier.padding(vertical = 4.dp),
        )
        SharedModel.State.NOT_ALLOWED -> Note(
            "This LocalType doesn't share with this copy. Released copies pair with released ones, test with test.",
            Modifier.padding(vertical = 4.dp),
        )
        SharedModel.State.NO_ANSWER -> Note(
            "LocalType didn't answer just now.",
            Modifier.padding(vertical = 4.dp),
        )
        else -> Unit
    }
    // This takes the first package in SharedModel.PACKAGES order that has a matching entry in
    // appList, skipping entries marked work. With two matches the earlier package in PACKAGES
    // wins, and the result is null when none matches.
    val app = SharedModel.PACKAGES.firstNotNullOfOrNull { pkg ->
        appList.firstOrNull { it.target.packageName == pkg && !it.work }
    }
    // The button is offered only for OFF and NO_SHARING, where the next step (turning sharing on,
    // or updating) happens in LocalType itself.
    if (app != null && (otherState == SharedModel.State.OFF || otherState == SharedModel.State.NO_SHARING)) {
        Actions { TextAction("Open LocalType") { open(app) } }
    }
    // The polite live region makes accessibility services announce the error when it appears.
    operationError.value?.let { errorText ->
        Note(
            errorText,
            Modifier.padding(vertical = 4.dp).semantics { liveRegion = LiveRegionMode.Polite },
        )
    }
    // This branch covers having no own copy yet: either no files at all, or an active download.
    // The else branch covers a finished copy, or leftover files with no active download. For
    // example, downloaded false, modelFiles true and inactive progress shows Some Gemma files
    // remain and the Remove Gemma button.
    if (!downloaded.value && (!modelFiles.value || download.value.isActive)) {
        val current = download.value
        if (current.isActive) {
            val done = ModelImportRules.formatBytes(current.bytes)
            Note(
                when (current.state) {
                    // Any active state other than VERIFYING and DOWNLOADING is worded as waiting
                    // for a network, with the bytes so far out of the full size.
                    ModelDownloadProgress.State.VERIFYING ->
                        "Checking Gemma's size and SHA-256."
                    ModelDownloadProgress.State.DOWNLOADING ->
                        "Downloading Gemma: $done of $sizeText."
                    else ->
                        "Waiting for a network ($done of $sizeText)."
                },
                Modifier.padding(vertical = 4.dp),
            )
            // Progress is re-read right after cancelling so the row leaves the active state
            // without waiting for the next poll.
            Actions { TextAction("Cancel download") {
                model.cancelDownload()
                download.value = model.progress()
            } }
        } else if (!SharedModel.ownDownloadOffered(Build.VERSION.SDK_INT)) {
            Note(
                "Gemma needs Android 12 or later. No model can be downloaded on this Android version.",
                Modifier.padding(vertical = 4.dp),
            )
            if (partialBytes.value > 0) Actions { TextAction("Delete the part") { deletePartial() } }
        } else {
            // When LocalType holds a copy, no download is offered here at all, not even the
            // partial delete.
            if (otherHas) {
                Note(
                    "LocalLauncher uses LocalType's copy.",
                    Modifier.padding(vertical = 4.dp),
                )
            } else {
            if (consenting.value) {
                /* Scrolls the consent sheet into view when it opens. */
                Column(
                    Modifier.bringIntoViewRequester(sheetFound),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The Unit key runs this once each time the sheet enters composition.
                    // Reopening the sheet scrolls it into view again, but recompositions while it
                    // stays open do not.
                    LaunchedEffect(Unit) { sheetFound.bringIntoView() }
                    BasicText(
                        text = "Download Gemma?",
                        style = Type.row.copy(color = palette.text),
                        modifier = Modifier.padding(start = 0.dp, end = 0.dp, top = 8.dp, bottom = 2.dp),
                    )
                    Note(
                        "${GemmaArtifact.MODEL.displayName}, Google's on-device model: $sizeText from Hugging Face " +
                            "(litert-community, Apache 2.0 license), checked against its SHA-256. " +
                            "Cancel or remove it any time. Loaded, it uses about 2 GB of memory. " +
                            "Besides this, LocalLauncher goes online only for the update " +
                            "check and, if you turn them on, the clock's weather and the Brief's markets.",
                        Modifier.padding(vertical = 4.dp),
                    )
                    ChoiceRow(
                        label = "Download over",
                        choices = listOf(
                            true to "Unmetered network",
                            false to "Any network",
                        ),
                        selected = unmetered.value,
                        onSelect = { unmetered.value = it },
                    )
                    downloadError.value?.let { Note(it, Modifier.padding(vertical = 4.dp)) }
                    Actions {
                        TextAction("Download") {
                            // POST_NOTIFICATIONS is a runtime permission only from Android 13
                            // (TIRAMISU). On earlier versions, or when it is already granted, the
                            // download starts directly; otherwise the request's callback starts it
                            // whatever the answer.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                context.checkSelfPermission(
                                    Manifest.permission.POST_NOTIFICATIONS,
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                downloadNotificationPermission.launch(
                                    Manifest.permission.POST_NOTIFICATIONS,
                                )
                            } else {
                                startDownload()
                            }
                        }
                        // This leaves downloadError as it is, so an earlier failure message shows
                        // again if the sheet is reopened.
                        TextAction("Not now") { consenting.value = false }
                    }
                }
            } else {
                /* The download only starts from the consent sheet. */
                if (download.value.state == ModelDownloadProgress.State.FAILED) {
                    // A FAILED download is not active, so it lands here. The message comes from
                    // the progress snapshot, with Try again. when the snapshot has none.
                    Note(
                        "The download stopped. " + (download.value.message ?: "Try again."),
                        Modifier.padding(vertical = 4.dp),
                    )
                }
                // With OFF, the note above already suggested that LocalType could lend its copy,
                // so this line is worded as the alternative.
                Note(
                    if (otherState == SharedModel.State.OFF)
                        "Or LocalLauncher can download its own copy ($sizeText)."
                    else "LocalLauncher can download its own Gemma ($sizeText).",
                    Modifier.padding(vertical = 4.dp),
                )
                if (partialBytes.value > 0)
                    Note(
                        "${ModelImportRules.formatBytes(partialBytes.value)} is here from a stopped download; downloading picks up from there.",
                        Modifier.padding(vertical = 4.dp),
                    )
                Actions {
                    TextAction("Download Gemma") { consenting.value = true }
                    if (partialBytes.value > 0) TextAction("Delete the part") { deletePartial() }
                }
            }
            }
        }
    } else {
        // Three cases are checked in order: leftover files without a finished copy, then a
        // finished copy on an Android version that can't use it, then a usable copy.
        Note(
            if (!downloaded.value)
                "Some Gemma files remain on this phone. Remove Gemma retries deleting them."
            else if (!SharedModel.ownDownloadOffered(Build.VERSION.SDK_INT))
            "LocalLauncher has its own Gemma ($sizeText), but using it needs Android 12 or later. You can remove it here."
            else "LocalLauncher has its own Gemma ($sizeText). It loads when you open the Brief: up to a minute, and about 2 GB of memory.",
            Modifier.padding(vertical = 4.dp),
        )
        // This note shows only when both apps hold a copy. Its advice depends on sharingOffered
        // and the current sharing value. For example, with sharing offered but off, it asks the
        // user to turn on Share Gemma with LocalType below before removing LocalType's copy.
        if (downloaded.value && otherHas) Note(
            "LocalType has a Gemma too, so the phone keeps two of $sizeText. " +
                if (!model.sharingOffered())
                    "Remove this one, and the Brief loads LocalType's Gemma for its closing lines."
                else if (sharing.value)
                    "Remove this one, or keep it and use Remove Gemma in LocalType."
                else
                    "Remove this one, or keep it, turn on Share Gemma with LocalType below " +
                        "and use Remove Gemma in LocalType.",
            Modifier.padding(vertical = 4.dp),
        )
        // The confirmation hides while a delete runs, and the button below ignores taps while
        // deleting, so removeModel can't be started twice.
        if (confirmingDelete.value && !deletingModel.value) {
            Note(
                if (!downloaded.value)
                    "Remove Gemma? This deletes the Gemma files left on this phone."
                else
                    "Remove Gemma? This deletes LocalLauncher's own Gemma ($sizeText) from this phone. " +
                    "Getting it back means downloading it again.",
                Modifier.padding(vertical = 4.dp).semantics { liveRegion = LiveRegionMode.Polite },
            )
            Actions {
                TextAction("Remove") { removeModel() }
                QuietAction("Cancel") { confirmingDelete.value = false }
            }
        } else {
            Actions {
                TextAction(if (deletingModel.value) "Removing Gemma" else "Remove Gemma") {
                    if (!deletingModel.value) confirmingDelete.value = true
                }
                // Here Open LocalType appears when both apps hold a copy, so the user can remove
                // LocalType's copy there.
                if (otherHas && app != null) TextAction("Open LocalType") { open(app) }
            }
        }
        // The sharing row sits only in this branch, so it appears only when this app has a copy or
        // leftover files and no active download.
        if (model.sharingOffered()) {
            ChoiceRow(
                label = "Share Gemma with LocalType",
                choices = listOf(true to "On", false to "Off"),
                selected = sharing.value,
                onSelect = { on ->
                    if (!changingSharing.value) {
                        changingSharing.value = true
                        operationError.value = null
                        scope.launch {
                            val result = withContext(Dispatchers.IO) {
                                model.shareWithLocalType(on)
                            }
                            // The value is read back from model.sharing rather than taken from on,
                            // so after a failure the row shows what the model holds.
                            sharing.value = model.sharing
                            if (result.isFailure) {
                                operationError.value = "Sharing couldn't be changed. Try again."
                            }
                            changingSharing.value = false
                        }
                    }
                },
            )
            Note(
                "LocalType may use this copy when it has none. It stays on the phone.",
                Modifier.padding(vertical = 4.dp),
            )
        }
    }
    Spacer(Modifier.height(8.dp))
}

/** Deletes the part of a stopped download off the main thread, showing a failure in [operationError]. */
internal fun discardPartial(
    scope: CoroutineScope,
    deletingModel: MutableState<Boolean>,
    operationError: MutableState<String?>,
    model: OwnModel,
    partialBytes: MutableState<Long>,
) {
    // This returns at once when a removal or another partial delete is running, since both use
    // this flag.
    if (deletingModel.value) return
    deletingModel.value = true
    operationError.value = null
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            // The delete runs on Dispatchers.IO, and its failure is read from the Result it
            // returns.
            discardPartialResult(model)
        }
        // partialBytes is re-read either way, so after a partly failed delete the remaining bytes
        // still show and Delete the part stays available.
        partialBytes.value = model.partialBytes()
        if (result.isFailure) {
            operationError.value = "The partial download couldn't be deleted. Try again."
        }
        // The flag clears last, after any error is set, so a new delete can't start before this
        // one's outcome is on screen.
        deletingModel.value = false
    }
}
