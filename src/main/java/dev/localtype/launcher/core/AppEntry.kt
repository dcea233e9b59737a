package dev.localtype.launcher.core

/**
 * One installed, launchable app.
 */
data class AppEntry(
    /** The LAUNCH tile destination this app opens. */
    val target: TileTarget.App,
    val label: String,
    /** Sits on the work profile. */
    val work: Boolean = false,
    /** The app's kind, see [AppKind.of]; null when no kind is known. */
    val kind: AppKind? = null,
    /** A pre-installed platform app. */
    val system: Boolean = false,
    /** Install time; 0 when unknown. */
    val installed: Long = 0L,
)
