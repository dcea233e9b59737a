package dev.localtype.launcher.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.ReleaseInfo
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.UpdateChecker
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Release-check state in one object, so callers don't each re-derive
 * whether the seen release is newer than this install.
 *
 * Gating lives HERE, not in a caller: the compare against the installed and
 * dismissed codes plus `installable` decide "show the notice", [checkIfDue]
 * applies the setting and `due`, and `check` latches [inFlight] so two
 * checks can't run at once.
 */
class Updates(
    private val settings: HomeSettings,
    val installedCode: Long,
    val installedName: String,
    val path: ReleaseInfo.Path = ReleaseInfo.Path.UNKNOWN,
) {
    /**
     * The seen release and the switches are STATE, not freshly read
     * properties, so Compose re-runs reads of them when they change.
     */
    var seen by mutableStateOf(settings.seenRelease)
        private set
    var auto by mutableStateOf(settings.autoUpdateCheck)
        private set
    var dismissed by mutableStateOf(settings.updateDismissedCode)
        private set

    /** A check is in flight. */
    var checking by mutableStateOf(false)
        private set

    /** One human-readable status line. Null = none. */
    var status by mutableStateOf<String?>(null)
        private set

    /** The last check could not reach the network. */
    var unreachable by mutableStateOf(false)
        private set

    /** A newer installable release is known. */
    val newer: Boolean get() = seen.installable && seen.code > installedCode

    /** The same, and not declined with "Not now". */
    val notice: Boolean get() = newer && seen.code > dismissed

    /**
     * Writes the setting only; [auto] changes through the [observe] callback, not here.
     */
    fun chooseAuto(on: Boolean) { settings.autoUpdateCheck = on }
    /**
     * Hides [notice] until a release with a higher code than the current one is seen.
     */
    fun notNow() { settings.updateDismissedCode = seen.code }

    /**
     * Live follow of the settings these read, so a change made elsewhere
     * shows up here too. Returns the function that stops observing.
     */
    fun observe(): () -> Unit = settings.observeChanges {
        seen = settings.seenRelease
        auto = settings.autoUpdateCheck
        dismissed = settings.updateDismissedCode
    }

    /**
     * One check. Manual presses always fetch (asking is supposed to answer);
     * the automatic path is gated by [checkIfDue].
     */
    suspend fun check(quiet: Boolean, now: Long = System.currentTimeMillis()) {
        // One fetch at a time. The flag is shared by every instance, so a
        // second concurrent check can't overwrite whatever the first found.
        if (!inFlight.compareAndSet(false, true)) return
        // Set only after winning the latch, so a call that loses never touches the spinner.
        checking = true
        if (!quiet) status = "Checking…"
        // Record the attempt before the network call, so a failed check
        // still counts toward the next `due`.
        settings.setChecked(null, false, now)
        try {
            val got = withContext(Dispatchers.IO) { UpdateChecker.latest() }
            // Whether the fetched release installs on one of this device's supported ABIs, newer
            // or not.
            val fresh = got != null && got.installable(Build.SUPPORTED_ABIS)
            // Commit the seen release before reporting it.
            if (got != null) settings.setChecked(got, fresh, now)
            unreachable = got == null
            // Quiet checks leave any earlier status line as it was.
            if (!quiet) status = when {
                got == null -> "The download page couldn't be reached."
                // This branch must stay before the plain newer one, or the processor message never
                // shows.
                got.isNewerThan(installedCode) && !fresh ->
                    "Version ${got.versionName} is out, but not for this phone's processor."
                got.isNewerThan(installedCode) -> "Version ${got.versionName} is out."
                else -> "This is the newest version."
            }
        } finally {
            // ALWAYS clear the spinner and release the latch.
            checking = false
            // Runs on failure and cancellation too; a latch left set would make every later check
            // return at once.
            inFlight.set(false)
        }
    }

    /**
     * Launch-path call: obeys the setting and the clock. Rate-limited at the
     * source so a caller can't forget.
     */
    suspend fun checkIfDue(now: Long = System.currentTimeMillis()) {
        // Reads the setting itself, not [auto], so this holds even while nothing calls [observe].
        if (!settings.autoUpdateCheck) return
        if (ReleaseInfo.due(settings.seenRelease.checkedAt, now)) check(quiet = true, now)
    }

    companion object {
        /**
         * A check is in flight, device-wide. Kept on the companion so that
         * separate instances share it.
         */
        private val inFlight = AtomicBoolean(false)
    }
}

/**
 * Update UI shared between the home screen's notice and the settings
 * section, and the [rememberUpdates] wiring.
 */

/** Open the download page in a browser. Returns whether anything opened. */
fun openDownloadPage(context: Context): Boolean =
    openInBrowser(context, "https://releases.example/downloads/apps/locallauncher/")

/** Open [url] in a browsable activity. Returns false when none can handle it. */
fun openInBrowser(context: Context, url: String): Boolean =
    try {
        // The browsable category limits the match to activities that accept links; only
        // ActivityNotFoundException is caught, so other failures propagate.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        )
        true
    } catch (e: ActivityNotFoundException) {
        false
    }

@Composable
fun UpdateNotice(u: Updates, say: (String) -> Unit) {
    // A true notice implies seen is set; the !! below throws otherwise.
    if (!u.notice) return
    val context = LocalContext.current
    // Polite live region so the notice is announced when it appears.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 8.dp).semantics {
            liveRegion = LiveRegionMode.Polite
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Heading("Update available")
        Note(
            ReleaseInfo.notice(u.seen!!.name, u.path),
            modifier = Modifier.padding(vertical = 4.dp),
        )
        Actions {
            TextAction("Open download page", onClick = {
                // Say so when no browser opened, rather than leaving the
                // row looking dead.
                if (!openDownloadPage(context)) say("No browser could open the download page.")
            })
            QuietAction("Not now", onClick = { u.notNow() })
        }
    }
    Hairline()
}

@Composable
fun UpdateSection(u: Updates, say: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Without a status this reads, for example, "Version 1.2 (12)."
    val status = u.status ?: "Version ${u.installedName} (${u.installedCode})."
    Note(
        status,
        Modifier.padding(vertical = 4.dp).semantics {
            liveRegion = LiveRegionMode.Polite
        },
    )
    Actions {
        if (u.newer || u.unreachable) TextAction(
            "Open download page",
            onClick = {
                if (!openDownloadPage(context)) {
                    say("No browser could open the download page.")
                }
            },
        )
        // Once a newer build is known only the download link shows; after an unreachable check
        // both the link and a retry show.
        if (!u.newer) {
            val label = when {
                u.checking -> "Checking…"
                u.unreachable -> "Check again"
                else -> "Check for updates"
            }
            // Taps while a check is running do nothing, so checks never overlap; the trailing Unit
            // makes the lambda fit onClick.
            val checkNow = {
                if (!u.checking) scope.launch { u.check(false) }
                Unit
            }
            // A quiet action after an unreachable check, a full one otherwise.
            if (u.unreachable) QuietAction(label, onClick = checkNow)
            else TextAction(label, onClick = checkNow)
        }
    }
    ChoiceRow(
        label = "Check for updates automatically",
        choices = listOf(true to "On", false to "Off"),
        selected = u.auto,
        onSelect = { u.chooseAuto(it) },
    )
    Note(
        "Opening Settings reads one small file on the download page, at most every six hours, " +
            "and sends nothing about you. The server sees your connection's address, as any " +
            "website does.",
        Modifier.padding(vertical = 8.dp),
    )
    Spacer(Modifier.height(8.dp))
}

/**
 * Remembers one [Updates] per settings, installed build and signer set,
 * observes it while composed, and runs the automatic check when due once
 * storage is ready.
 */
@Composable
fun rememberUpdates(
    settings: HomeSettings,
    installedCode: Long,
    installedName: String,
    // Signing certificates of the installed build, used to pick the release path.
    signingCerts: List<String>? = null,
    // Automatic checks wait until this is true.
    storageReady: Boolean = false,
): Updates {
    // Keyed on settings, build code and signers only, so a change to installedName alone keeps the
    // existing Updates and its path.
    val updates = remember(settings, installedCode, signingCerts) {
        Updates(settings, installedCode, installedName, ReleaseInfo.path(signingCerts))
    }
    DisposableEffect(updates) {
        // observe returns its own stop function, called when this leaves composition or updates is
        // replaced.
        val stop = updates.observe()
        onDispose { stop() }
    }
    // Re-run when the auto setting or storage readiness changes.
    LaunchedEffect(updates, updates.auto, storageReady) {
        // Nothing runs until storage is ready; checkIfDue decides whether a check is due, and
        // turning auto back on re-runs it.
        if (storageReady) updates.checkIfDue()
    }
    return updates
}
