/*
 * Runs the launcher's home screen: it builds a HomeController from the app list, layout and
 * settings stores, launch habits and safety copies, and shows it through a Compose view together
 * with a HomeHost of callbacks into this activity. In onCreate, the safety-copy status is mirrored
 * into the controller, launch counts and Rose-use steps are loaded off the main thread, and app
 * and shortcut changes are watched. Later, key events seed type-to-search, onResume reloads the
 * layout and home-role state, and onStop asks for a safety copy. Layout export and import go
 * through system document pickers, guarded by the documentOperation flag that their completion
 * paths clear. Background work reaches the activity only through a WeakReference and skips it once
 * it is destroyed.
 */
package dev.localtype.launcher

import android.app.role.RoleManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.AbstractComposeView
import dev.localtype.launcher.core.Backup
import dev.localtype.launcher.core.HomeTransaction
import dev.localtype.launcher.core.TypeToSearch
import dev.localtype.launcher.system.Apps
import dev.localtype.launcher.system.DocumentTransfers
import dev.localtype.launcher.system.HabitBook
import dev.localtype.launcher.system.HomePersistence
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.LayoutStore
import dev.localtype.launcher.system.RoseUseStore
import dev.localtype.launcher.system.SafetyCopy
import dev.localtype.launcher.system.Signing
import dev.localtype.launcher.ui.HomeApp
import dev.localtype.launcher.ui.HomeController
import dev.localtype.launcher.ui.HomeHost
import dev.localtype.launcher.ui.Palette
import dev.localtype.launcher.ui.TodayState
import dev.localtype.launcher.ui.applyPaletteSystemBars
import java.lang.ref.WeakReference
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The home activity. */
class HomeActivity : ComponentActivity() {

    /**
     * Assigned in onCreate and used by every lifecycle callback and result handler, so none of
     * them may run before onCreate.
     */
    private lateinit var controller: HomeController
    /**
     * Shared by the status collector, writeSafetyCopy on each stop, and the folder picker result.
     */
    private lateinit var safety: SafetyCopy

    // Cancelled as a whole in onDestroy.
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Holds the unregister function returned by apps.watch; it stays null until onCreate and is
     * invoked once in onDestroy.
     */
    private var stopWatching: (() -> Unit)? = null

    // True while a document picker or transfer is in flight, so a second tap
    // launches no second picker.
    private var documentOperation = false

    /**
     * The controller must exist before the status collector, the count loader and the watchers are
     * started, because each of them writes to it; the view is set last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val apps = Apps(this)
        safety = SafetyCopy.of(applicationContext)
        val habits = HabitBook.of(this)
        controller = HomeController(
            apps = apps,
            store = LayoutStore(this),
            settings = HomeSettings(this),
            // Each launch is recorded on its own short-lived thread.
            recordApp = { thread(name = "habits-open") { habits.recordOpen(it) } },
            openBriefing = { shown -> TodayState.of(this).showBriefing(shown) },
        )

        // Mirror the safety-copy status onto the controller.
        uiScope.launch {
            // Collects on the main dispatcher until uiScope is cancelled; each status overwrites
            // all three fields, and a message is shown only when the status carries an error.
            safety.status.collect { status ->
                controller.safetyFolder = status.folder
                controller.safetyWrittenAt = status.writtenAt
                controller.safetyFailedAt = status.failedAt
                status.error?.let(controller::say)
            }
        }

        // Apps are listed right away; launch counts are supplied later by the background thread
        // and may still be missing at first draw.
        controller.reloadApps()

        // Launch counts and Rose-use steps are read once here, on a background
        // thread; a store that can't be read counts as empty.
        val launchCounts = habits
        // The thread's lambda captures only these locals, not the activity, so a slow read doesn't
        // keep a finished activity reachable.
        val storeContext = applicationContext
        val reference = WeakReference(this)
        thread(name = "home-personal-stores", isDaemon = true) {
            // A null result and a thrown exception both become an empty map.
            val counts = runCatching { launchCounts.opens() ?: emptyMap() }.getOrDefault(emptyMap())
            val roseSteps = runCatching { RoseUseStore(storeContext).steps }.getOrDefault(emptyMap())
            // Results are handed to the main looper because the controller is only touched on the
            // main thread here.
            Handler(Looper.getMainLooper()).post {
                val activity = reference.get()
                // If the activity was collected or destroyed meanwhile, the loaded counts are
                // dropped.
                if (activity != null && !activity.isDestroyed) {
                    activity.controller.startCounts(counts)
                    activity.controller.roseUse.start(roseSteps)
                }
            }
        }
        // App changes reload the app list and shortcut changes reload only shortcuts.
        stopWatching = apps.watch(
            onChange = { controller.reloadApps() },
            onShortcuts = { controller.reloadShortcuts() },
        )

        val host = HomeHost(
            requestHomeRole = { requestHomeRole() },
            exportLayout = {
                if (!documentOperation && controller.saving == 0) {
                    // Set before launching; the exporter or importer callback clears it, including
                    // when the picker is cancelled.
                    documentOperation = true
                    exporter.launch("locallauncher-layout.json")
                }
            },
            importLayout = {
                if (!documentOperation && controller.saving == 0) {
                    documentOperation = true
                    // The picker accepts either JSON or plain-text files.
                    importer.launch(arrayOf("application/json", "text/plain"))
                }
            },
            openUsageAccess = { openUsageAccess() },
            onAppearanceChanged = { palette, wallpaper ->
                updateWindowAppearance(palette, wallpaper)
            },
            versionName = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty(),
            versionCode = packageManager.getPackageInfo(packageName, 0).longVersionCode,
            // Our own signers, read locally.
            signingCerts = Signing.ownCertificates(this),
            chooseSafetyFolder = { safetyFolder.launch(null) },
            stopSafetyCopy = {
                safety.stop()
                controller.say("No more safety copies. The last one stays in its folder.")
            },
            exportWithSettings = {
                if (!documentOperation && controller.saving == 0) {
                    documentOperation = true
                    settingsExporter.launch("locallauncher-home-and-settings.json")
                }
            },
        )

        // An anonymous AbstractComposeView lets the activity override key dispatch around the
        // Compose content.
        setContentView(object : AbstractComposeView(this) {
            @Composable
            override fun Content() { HomeApp(controller, host) }

            // The type-to-search seed of a key-down is set on the controller only
            // while the event is dispatched; the previous value comes back after.
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                val previous = controller.typingKey
                // Only a key-down gets a seed; key-ups and other actions dispatch with null, and
                // Ctrl, Alt or Meta mark the key as a shortcut for TypeToSearch.
                controller.typingKey = if (event.action == KeyEvent.ACTION_DOWN) {
                    val shortcut = event.isCtrlPressed || event.isAltPressed || event.isMetaPressed
                    TypeToSearch.seed(event.unicodeChar, shortcut)
                } else {
                    null
                }
                try {
                    return super.dispatchKeyEvent(event)
                } finally {
                    // Restored in finally, so the seed is cleared even if dispatch throws or a
                    // nested dispatch changed it.
                    controller.typingKey = previous
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, so changes made while away, such as in settings or
        // the role dialog, are picked up.
        controller.reloadLayout()
        refreshRole()
    }

    override fun onStop() {
        // The copy is requested before super.onStop, while the activity is still in its stopping
        // state.
        writeSafetyCopy()
        super.onStop()
    }

    private fun writeSafetyCopy() {
        val recovery = safety
        // Nothing is written on this stop if the snapshot isn't ready or a recovery is pending.
        HomePersistence.of(applicationContext).snapshotWhenReady { snapshot ->
            if (snapshot.ready && !snapshot.recoveryPending) {
                recovery.writer.request(snapshot.layout, snapshot.settings)
            }
        }
    }

    // A printable key without modifiers starts a search, unless the briefing is
    // showing or the key is held down.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val shortcut = event.isCtrlPressed || event.isAltPressed || event.isMetaPressed
        val seed = TypeToSearch.seed(event.unicodeChar, shortcut)
        // A held key (repeatCount above zero) doesn't restart a search; if typeToSearch returns
        // false, the key falls through to normal handling.
        if (
            seed != null &&
            event.repeatCount == 0 &&
            !TodayState.of(this).briefing
        ) {
            if (controller.typeToSearch(seed)) return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the newest intent.
        setIntent(intent)
        // A new home intent returns to the layout and closes the briefing.
        controller.goHome()
        TodayState.of(this).closeBriefing()
    }

    override fun onDestroy() {
        // Watchers stop first, so no change callback reaches a disposed controller; the coroutine
        // scope is cancelled after.
        stopWatching?.invoke()
        controller.dispose()
        uiScope.cancel()
        super.onDestroy()
    }

    private fun updateWindowAppearance(palette: Palette, wallpaper: Boolean) {
        val background = palette.background.toArgb()
        applyPaletteSystemBars(palette)
        // With wallpaper on, the window is transparent and FLAG_SHOW_WALLPAPER lets the system
        // wallpaper show through; otherwise the palette background is drawn and the flag is
        // cleared.
        window.setBackgroundDrawable(
            ColorDrawable(if (wallpaper) Color.TRANSPARENT else background)
        )
        if (wallpaper) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
        }
    }

    private fun refreshRole() {
        val roleManager = getSystemService(RoleManager::class.java)
        // Reported as not held when the home role isn't available on the device.
        controller.homeRoleHeld =
            roleManager.isRoleAvailable(RoleManager.ROLE_HOME) &&
            roleManager.isRoleHeld(RoleManager.ROLE_HOME)
        controller.refreshAccess()
    }

    /**
     * Registered as a property initializer, so the launcher exists before the activity starts, as
     * the result API requires. Cancelling the picker leaves the current folder unchanged.
     */
    private val safetyFolder = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        safety.choose(uri)
    }

    /**
     * The result code is ignored; the role is re-read whether the user accepted or not.
     */
    private val homeRole = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { refreshRole() }

    private val exporter = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri -> export(uri, withSettings = false) }

    /**
     * Same MIME type as exporter; only the withSettings flag passed to export differs.
     */
    private val settingsExporter = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri -> export(uri, withSettings = true) }

    private fun export(uri: Uri?, withSettings: Boolean) {
        // A cancelled picker ends the operation without writing anything.
        if (uri == null) { documentOperation = false; return }

        val contentResolver = applicationContext.contentResolver
        val reference = WeakReference(this)
        // Export only a snapshot that is ready and has no recovery pending.
        HomePersistence.of(applicationContext).snapshotWhenReady { snapshot ->
            if (!snapshot.ready || snapshot.recoveryPending) {
                // This path clears the flag without an isDestroyed check, only a null check on the
                // reference.
                val activity = reference.get()
                if (activity != null) {
                    activity.documentOperation = false
                    activity.controller.say("Home storage needs another try before exporting.")
                }
                return@snapshotWhenReady
            }
            DocumentTransfers.execute {
                // Any failure, whether encoding, size limit, missing stream or I/O, is caught here
                // and reported as a failed export.
                val written = runCatching {
                    val bytes = if (!withSettings) {
                        HomeTransaction.layoutBytes(snapshot.layout)
                    } else {
                        val timestamp = System.currentTimeMillis()
                        val text = Backup.encodeForMove(
                            snapshot.layout, snapshot.settings, timestamp,
                        )
                        val bytes = text.encodeToByteArray()
                        // The move file may be at most 4 × 1024 × 1024 = 4,194,304 bytes; a larger
                        // one fails the export. The layout-only branch has no limit here.
                        require(bytes.size <= 4 * 1024 * 1024)
                        bytes
                    }
                    // Mode "wt" truncates, so overwriting a longer existing file leaves no
                    // trailing bytes.
                    val output = checkNotNull(contentResolver.openOutputStream(uri, "wt")) {
                        "No output stream"
                    }
                    output.use { it.write(bytes) }
                }
                Handler(Looper.getMainLooper()).post {
                    val activity = reference.get()
                    if (activity != null && !activity.isDestroyed) {
                        activity.documentOperation = false
                        // Picks one of four messages from withSettings and success, for example a
                        // failed layout-only write gives the last message.
                        activity.controller.say(when {
                            withSettings && written.isSuccess ->
                                "Layout and settings exported. Import reads the file on another phone."
                            withSettings ->
                                "The layout and settings weren't exported. Try another place to save them."
                            written.isSuccess -> "Layout exported."
                            else -> "The layout wasn't exported. Try another place to save it."
                        })
                    }
                }
            }
        }
    }

    private val importer = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri == null) { documentOperation = false; return@registerForActivityResult }
        val contentResolver = applicationContext.contentResolver
        val persistence = HomePersistence.of(applicationContext)
        val reference = WeakReference(this)
        DocumentTransfers.execute {
            val text = runCatching {
                val input = checkNotNull(contentResolver.openInputStream(uri)) { "No input stream" }
                input.use { source ->
                    val buffered = java.io.ByteArrayOutputStream()
                    val scratch = ByteArray(DEFAULT_BUFFER_SIZE)
                    // One byte past the limit is enough to prove: too large.
                    while (buffered.size() <= 4 * 1024 * 1024) {
                        val read = source.read(
                            scratch,
                            0,
                            minOf(
                                scratch.size,
                                4 * 1024 * 1024 + 1 - buffered.size(),
                            ),
                        )
                        if (read < 0) break
                        // A read of zero bytes just loops again.
                        if (read > 0) buffered.write(scratch, 0, read)
                    }
                    require(buffered.size() <= 4 * 1024 * 1024) {
                        "too large"
                    }
                    // decodeToString replaces malformed UTF-8 sequences instead of throwing.
                    buffered.toByteArray().decodeToString()
                }
            }
            if (text.isSuccess) {
                // The import callback clears the flag and shows the message that persistence
                // reports.
                persistence.importText(text.getOrThrow()) { _, message ->
                    val activity = reference.get()
                    if (activity != null && !activity.isDestroyed) {
                        activity.documentOperation = false
                        activity.controller.say(message)
                    }
                }
            } else {
                // A read failure never reaches importText, so the stored layout stays as it was.
                Handler(Looper.getMainLooper()).post {
                    val activity = reference.get()
                    if (activity != null && !activity.isDestroyed) {
                        activity.documentOperation = false
                        activity.controller.say("That file couldn't be read. Nothing changed.")
                    }
                }
            }
        }
    }

    internal fun openUsageAccess(): Boolean {
        val generic = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        val opened = runCatching {
            // The settings screen scoped to this package is tried first; if starting it throws,
            // the generic usage-access screen is tried.
            startActivity(Intent(generic).setData(Uri.fromParts("package", packageName, null)))
        }.recoverCatching { startActivity(generic) }
        // Only when both attempts fail is the user told, and false is returned.
        if (opened.isFailure) controller.say("Usage access settings couldn't be opened on this phone.")
        return opened.isSuccess
    }

    // When the home role can't be requested, or is already held, open the
    // default-home settings instead.
    internal fun requestHomeRole() {
        val roleManager = getSystemService(RoleManager::class.java)
        if (
            roleManager.isRoleAvailable(RoleManager.ROLE_HOME) &&
            !roleManager.isRoleHeld(RoleManager.ROLE_HOME)
        ) {
            // The role request result comes back through homeRole, which re-reads the role state.
            homeRole.launch(roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME))
        } else {
            startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
        }
    }
}
