/*
 * Turns an incoming share intent or launcher pin-shortcut request into a confirmation sheet and,
 * on Add, saves the item through HomePersistence. onCreate parses the intent inside a ViewModel
 * factory, so the parsed request and its pending operation outlive rotation, and a request that
 * cannot be read closes the activity at once. The ViewModel connects PendingHomeAdd to the
 * persistence add and discard calls and mirrors its state into Compose state. The activity watches
 * that state to show toasts and finish. AddToHomeConfirmation draws the sheet with the user's home
 * theme, face and size settings.
 */
package dev.localtype.launcher

import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.LauncherApps.PinItemRequest
import android.os.Bundle
import android.os.UserManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.localtype.launcher.core.DisplayText
import dev.localtype.launcher.core.ExternalHomeAdd
import dev.localtype.launcher.core.Links
import dev.localtype.launcher.core.PendingHomeAdd
import dev.localtype.launcher.core.TileTarget
import dev.localtype.launcher.system.HomePersistence
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.toTarget
import dev.localtype.launcher.ui.Actions
import dev.localtype.launcher.ui.Faces
import dev.localtype.launcher.ui.Heading
import dev.localtype.launcher.ui.LocalPalette
import dev.localtype.launcher.ui.LocalTypeSet
import dev.localtype.launcher.ui.Note
import dev.localtype.launcher.ui.Palettes
import dev.localtype.launcher.ui.QuietAction
import dev.localtype.launcher.ui.TextAction
import dev.localtype.launcher.ui.applyPaletteSystemBars
import dev.localtype.launcher.ui.navigationBackground
import java.util.UUID

/**
 * Shown when another app sends us a link or requests a shortcut. Nothing is
 * added until the user confirms — see [ExternalHomeAdd].
 */
class AddToHomeActivity : ComponentActivity() {

    /** Survives configuration changes, so rotation cannot repeat the addition. */
    private class PendingRequest(
        val request: Request?,
        persistence: HomePersistence,
    ) : ViewModel() {
        /**
         * Target is derived once per ViewModel. It is null only when the request is null, and then
         * onCreate finishes before any UI exists, so requireNotNull in the add callback is not
         * reached with a null target on that path.
         */
        private val target = when (request) {
            is Request.Shortcut -> request.target
            is Request.Link -> TileTarget.Link(request.url, request.name)
            null -> null
        }
        /**
         * Fixed for the ViewModel's life, so every Add tap, including retries after a RETRY
         * outcome, passes the same id to addExternal.
         */
        private val operationId = UUID.randomUUID().toString()
        /**
         * Set from each addExternal result. Discard can only act on a known id; without one it
         * reports RETRY instead.
         */
        private var unresolvedId: String? = null
        /**
         * Compose state, so setContent recomposes and relaunches its effect whenever
         * PendingHomeAdd reports a new state through the listener below.
         */
        var state: PendingHomeAdd.State by mutableStateOf(PendingHomeAdd.State.READY)
            private set
        /**
         * Three callbacks are passed in order: perform the add, discard the unfinished add, and
         * receive state changes.
         */
        val add = PendingHomeAdd(
            { done ->
                persistence.addExternal(operationId, requireNotNull(target), {
                    // Links need no confirmation; a pin request is accepted only while still valid.
                    val shortcut = request as? Request.Shortcut ?: return@addExternal true
                    // Returns null rather than calling accept() on a request that is no longer
                    // valid, keeping that case apart from accept's own true or false result.
                    if (shortcut.request.isValid) shortcut.request.accept() else null
                }) { outcome, id -> unresolvedId = id; done(outcome) }
            },
            { done ->
                unresolvedId?.let { persistence.discardExternal(it, done) }
                    ?: done(ExternalHomeAdd.Outcome.RETRY)
            },
            { state = it },
        )
        /**
         * Runs only when the ViewModel is cleared for good, such as after finish(), not on
         * rotation.
         */
        override fun onCleared() = add.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val pending = ViewModelProvider(this, viewModelFactory {
            initializer {
                PendingRequest(
                    runCatching { read(intent) }.getOrNull(),
                    HomePersistence.of(applicationContext)
                )
            }
        })[PendingRequest::class.java]
        val request = pending.request
        // No readable request means nothing to confirm, so the activity closes without drawing
        // anything.
        if (request == null) {
            finish()
            return
        }
        setContent {
            val state = pending.state
            // Keyed on state, so each new state runs this block once. SAVED, DISCARDED and
            // UNAVAILABLE end the activity. RETRY and NEEDS_REQUEST only toast and leave the sheet
            // open for another choice.
            LaunchedEffect(state) {
                when (state) {
                    PendingHomeAdd.State.SAVED -> finish()
                    PendingHomeAdd.State.DISCARDED -> {
                        Toast.makeText(
                            this@AddToHomeActivity,
                            "Unfinished home addition cleared.",
                            Toast.LENGTH_LONG
                        ).show()
                        finish()
                    }
                    PendingHomeAdd.State.UNAVAILABLE -> {
                        Toast.makeText(
                            this@AddToHomeActivity,
                            "That shortcut is no longer available. " +
                                "Ask its app to add it again.",
                            Toast.LENGTH_LONG
                        ).show()
                        finish()
                    }
                    PendingHomeAdd.State.RETRY -> Toast.makeText(
                        this@AddToHomeActivity,
                        "That item couldn't be saved. Try Add again. Your home is kept.",
                        Toast.LENGTH_LONG
                    ).show()
                    PendingHomeAdd.State.NEEDS_REQUEST -> Toast.makeText(
                        this@AddToHomeActivity,
                        "An unfinished shortcut needs a new Add to home request from its app. " +
                            "Your home is kept.",
                        Toast.LENGTH_LONG
                    ).show()
                    else -> Unit
                }
            }

            // Discard is offered only in NEEDS_REQUEST; in every other state the sheet shows just
            // Add and Cancel.
            AddToHomeConfirmation(
                title = when (request) {
                    is Request.Shortcut -> "Add “${request.target.label}” to your home screen?"
                    is Request.Link -> "Add “${request.name}” to your home screen?"
                },
                detail = when (request) {
                    is Request.Shortcut -> "A shortcut from ${request.from}."
                    is Request.Link -> "A link to ${request.url}. It opens in your browser."
                },
                onAdd = pending.add::add,
                onCancel = ::finish,
                onDiscard = (pending.add::discard)
                    .takeIf { state == PendingHomeAdd.State.NEEDS_REQUEST },
            )
        }
    }

    /**
     * Either a shared web link or a launcher pin request with the target and source-app label
     * already resolved.
     */
    private sealed interface Request {
        data class Link(val url: String, val name: String) : Request
        data class Shortcut(
            val request: PinItemRequest,
            val target: TileTarget.Shortcut,
            val from: String
        ) : Request
    }

    private fun read(intent: Intent): Request? = when (intent.action) {
        Intent.ACTION_SEND -> {
            val url = Links.firstIn(intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty())
                ?: return null
            val subject = DisplayText.clean(intent.getStringExtra(Intent.EXTRA_SUBJECT))
            Request.Link(url, subject.ifEmpty { Links.defaultLabel(url) })
        }
        // Only a valid shortcut pin request is accepted; widget pin requests and stale requests
        // are refused here.
        LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT -> {
            val request = getSystemService(LauncherApps::class.java)
                .getPinItemRequest(intent)
            if (request == null ||
                request.requestType != PinItemRequest.REQUEST_TYPE_SHORTCUT ||
                !request.isValid
            ) {
                null
            } else {
                val info = request.shortcutInfo ?: return null
                // The owning user's serial number goes into the target through toTarget, so the
                // saved tile carries which user the shortcut belongs to.
                val serial = getSystemService(UserManager::class.java)
                    .getSerialNumberForUser(info.userHandle)
                // getApplicationInfo throws when the package cannot be resolved, and runCatching
                // turns that into null. Whenever the cleaned label ends up empty, the raw package
                // name is shown instead.
                val from = runCatching {
                    packageManager.getApplicationLabel(
                        packageManager.getApplicationInfo(info.`package`, 0)
                    )
                }.getOrNull().let(DisplayText::clean).ifEmpty { info.`package` }
                val target = info.toTarget(serial)
                // Its return value is unused. If it throws, the runCatching in onCreate turns the
                // whole request into null and the activity closes.
                ExternalHomeAdd.validateTarget(target)
                Request.Shortcut(request, target, from)
            }
        }
        else -> null
    }
}

/** Plain in-home confirmation for placing a created item. */
@Composable
fun AddToHomeConfirmation(
    title: String,
    detail: String,
    onAdd: () -> Unit,
    onCancel: () -> Unit,
    onDiscard: (() -> Unit)? = null,
) {
    val base = LocalContext.current
    // Settings are read again on every composition, so the sheet follows the same theme, look,
    // face and size as the home screen.
    val settings = HomeSettings(base)
    val dark =
        when (settings.theme) {
            // SYSTEM follows the device dark mode; LIGHT and DARK override it.
            HomeSettings.Theme.SYSTEM -> isSystemInDarkTheme()
            HomeSettings.Theme.LIGHT -> false
            HomeSettings.Theme.DARK -> true
        }
    val palette = Palettes.of(LocalContext.current, settings.look, dark)
    val systemActivity = LocalActivity.current as? ComponentActivity
    var detailFocused by remember { mutableStateOf(false) }
    // Runs after each successful composition, so the system bar colours track the current palette.
    SideEffect { systemActivity?.applyPaletteSystemBars(palette) }

    CompositionLocalProvider(
        LocalPalette provides palette,
        LocalTypeSet provides Faces.of(settings.face).scaled(settings.size.scale),
    ) {
        // The scrim covers the whole window while the sheet sits at the bottom inside the safe
        // drawing insets.
        Box(
            Modifier
                .fillMaxSize()
                .background(palette.scrim)
                .navigationBackground(palette.background)
                .windowInsetsPadding(WindowInsets.safeDrawing),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(palette.background)
                    .border(1.dp, palette.hairline)
                    .padding(24.dp),
            ) {
                // With weight and fill = false, this column takes only the space it needs and
                // scrolls when the text is long, so the actions below stay on screen. Being
                // focusable lets a keyboard or D-pad user reach and scroll it, and the border
                // shows when it has focus.
                Column(
                    Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                        .onFocusChanged { detailFocused = it.isFocused }
                        .focusable()
                        .then(if (detailFocused) Modifier.border(1.dp, palette.text) else Modifier)
                        .padding(bottom = 16.dp),
                ) {
                    Heading(title)
                    Spacer(Modifier.height(8.dp))
                    Note(detail)
                    // Explains the extra Discard action whenever the caller offers one.
                    if (onDiscard != null) {
                        Spacer(Modifier.height(8.dp))
                        Note("Discard clears the unfinished home addition and may release its unused shortcut pin.")
                    }
                }
                Actions {
                    TextAction("Add", onClick = onAdd)
                    QuietAction("Cancel", onClick = onCancel)
                    if (onDiscard != null) {
                        QuietAction("Discard unfinished addition", onClick = onDiscard)
                    }
                }
            }
        }
    }
}
