package dev.localtype.launcher.core.today

/**
 * What it takes to ask the model that the LocalType keyboard shares with other apps.
 */
object SharedModel {

    /**
     * Listed first in PACKAGES, so door prefers it.
     */
    const val RELEASE = "dev.localtype.keyboard"
    const val VERIFICATION = "dev.localtype.keyboard.verification"

    /** Packages that may share the model, in order of preference. */
    val PACKAGES = listOf(RELEASE, VERIFICATION)
    /** Service class names the model may be shared under. */
    val SERVICES = listOf("dev.localtype.modelkit.SharedModelService", "dev.localtype.keyboard.SharedModelService")
    /** The permission the asking side must hold, per package. */
    fun permission(packageName: String) = "$packageName.permission.USE_MODEL"

    /** Hex digests of signing certificates. The debug one counts only in debuggable builds. */
    const val RELEASE_CERT = "8732e175659c05916dd81fca5dd6272ff2204ccf075216fbf16a89aef6663ef5"
    const val OWN_RELEASE_CERT = "25e40df38f6009307d5de014887e432f7f56fdb5dff83ea15732436bf50a784e"
    const val DEBUG_CERT = "e1faa235dbdd132ac86856639b60b12ad9f9b658fc921fd8160db84ed8dfa28d"
    /** Certificates a sharing package is trusted with. */
    fun trustedCerts(debuggable: Boolean) =
        if (debuggable) listOf(RELEASE_CERT, DEBUG_CERT) else listOf(RELEASE_CERT)
    /** This app's own certificates. */
    fun ownCerts(debuggable: Boolean) =
        if (debuggable) listOf(OWN_RELEASE_CERT, DEBUG_CERT) else listOf(OWN_RELEASE_CERT)

    // Message codes and bundle keys of the sharing service.
    const val MSG_STATUS = 1
    const val MSG_GENERATE = 5
    const val KEY_LOAD = "load"; const val KEY_RESULT = "result"; const val KEY_LOADS = "loads"
    const val KEY_STATUS = "status"

    /** How long to wait for an answer. */
    const val TIMEOUT_MS = 15_000L
    /** How long to wait for the model to load. */
    const val LOAD_WAIT_MS = 90_000L
    /** How long to stay around after an answer. */
    const val LINGER_MS = 20_000L
    /** Longest prompt that [fits]. */
    const val MAX_PROMPT = 2000
    /** Below this SDK level the door stays shut with [State.OLD_ANDROID]. */
    const val MIN_SDK = 31

    const val KEY_REFUSED = "refused"; const val KEY_BUSY = "busy"; const val KEY_TEXT = "text"

    /** Whether a prompt is worth sending: not blank and not longer than [MAX_PROMPT]. */
    fun fits(prompt: String) = prompt.isNotBlank() && prompt.length <= MAX_PROMPT

    /** The trimmed answer, or null when busy, refused or there is nothing to show. */
    fun line(result: String?, busy: Boolean, refused: Boolean): String? = when {
        // Busy or refused replies drop any result text they carry.
        busy || refused -> null
        result == null -> null
        else -> result.trim().ifEmpty { null }
    }

    /** What can be said of the shared model. */
    enum class State {
        OLD_ANDROID,
        NO_LOCALTYPE, NO_SHARING, NOT_ALLOWED, OFF,
        NO_MODEL,
        /**
         * hasOwnCopy counts NOT_LOADED and CANT_RUN as having a file, but not NO_ANSWER or
         * NO_MODEL.
         */
        NOT_LOADED, CANT_RUN, NO_ANSWER,
        READY
    }

    fun state(status: String?, refused: Boolean): State = when {
        // A refusal outranks any status text; unrecognised statuses fall through to CANT_RUN.
        refused -> State.OFF
        status == null -> State.NO_ANSWER
        status == "READY" -> State.READY
        status == "MODEL_FILE_MISSING" -> State.NO_MODEL
        status == "INITIALIZING" -> State.NOT_LOADED
        else -> State.CANT_RUN
    }

    /** Whether it is worth waiting for a model that is not loaded yet. */
    fun waitsForLoad(state: State, loads: Boolean) = state == State.NOT_LOADED && loads

    /** Whether the sharing app reported a model file of its own. */
    fun hasOwnCopy(state: State?) =
        state == State.READY || state == State.NOT_LOADED || state == State.CANT_RUN

    /** Whether this app offers its own download; from [MIN_SDK] on. */
    fun ownDownloadOffered(sdk: Int) = sdk >= MIN_SDK

    /** Either the package to ask, or why none can be asked. */
    sealed interface Door {
        data class Open(val packageName: String) : Door
        data class Shut(val why: State) : Door
    }

    /**
     * The first installed package that defines the permission, has granted it and is trusted.
     * Otherwise shut: NOT_ALLOWED when some installed package defines the permission,
     * NO_SHARING when none does.
     */
    fun door(sdk: Int, installed: Set<String>, defined: Set<String>, granted: Set<String>, trusted: Set<String>): Door {
        // Checked before anything else, so an old SDK reports OLD_ANDROID even when no LocalType
        // package is installed.
        if (sdk < MIN_SDK) return Door.Shut(State.OLD_ANDROID)
        // Keeps PACKAGES order; installed names outside PACKAGES are ignored.
        val present = PACKAGES.filter { it in installed }
        if (present.isEmpty()) return Door.Shut(State.NO_LOCALTYPE)
        // Scans in PACKAGES order, so RELEASE wins over VERIFICATION when both pass all three
        // checks.
        val open = present.firstOrNull { it in granted && it in defined && it in trusted }
        if (open != null) return Door.Open(open)
        // A present package that defines the permission but lacks the grant or is not in the
        // trusted set gives NOT_ALLOWED.
        return Door.Shut(if (present.any { it in defined }) State.NOT_ALLOWED else State.NO_SHARING)
    }
}
