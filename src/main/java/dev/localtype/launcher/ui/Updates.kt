package dev.localtype.launcher.ui

import android.os.Build

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import dev.localtype.launcher.core.ReleaseInfo
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.UpdateChecker

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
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
