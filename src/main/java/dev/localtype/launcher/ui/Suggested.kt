package dev.localtype.launcher.ui

import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.today.Why

/**
 * A present suggestion: the app, the typed reason it surfaced, and the label of the app it follows,
 * when there is one.
 */
data class Suggested(val app: AppEntry, val why: Why, val afterLabel: String? = null)
