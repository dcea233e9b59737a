package dev.localtype.launcher.ui

import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.AppSearch

/**
 * The user-facing feedback under the app search: which app Enter opens when
 * not selecting, and one hint when nothing matches.
 */
fun searchFeedback(
    query: String,
    found: AppSearch.Found,
    hasShortcut: Boolean,
    selecting: Boolean = false,
): String? {
    // While selecting, no app is named, so only the no-match hint can show.
    val target: AppEntry? = if (selecting) null else AppSearch.onlyFit(query, found)
    if (target != null) {
        val profile = when (target.work) {
            true -> " (Work)."
            false -> "."
        }
        return "Enter opens ${target.label}$profile"
    }
    return when {
        // A shortcut match still counts as a result, hiding the hint.
        found.apps.isEmpty() && !hasShortcut -> "No app matches."
        else -> null
    }
}
