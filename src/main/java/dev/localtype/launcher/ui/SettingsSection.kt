package dev.localtype.launcher.ui

/** Where the navigator's settings live. */
enum class SettingsSection(val title: String) {
    HOME("Home"), CLOCK("Clock"), LOOK("Look"),
    TOUCH("Touch and gestures"),
    TODAY("Brief"), PRIVACY("Privacy and data"), ABOUT("About"),
    /** Depth — sits under the Brief page. */
    GEMMA("Gemma model"),
    /** Depth — the pie section, under Home. */
    PIE("Pie");

    /** The section a depth section sits under; null for top-level sections. */
    val parent: SettingsSection? get() = when (this) {
        // TODAY carries the title "Brief", so this is the Brief page that GEMMA's doc names.
        GEMMA -> TODAY
        PIE -> HOME
        else -> null
    }
}
