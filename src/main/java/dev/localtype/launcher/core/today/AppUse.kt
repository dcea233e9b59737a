package dev.localtype.launcher.core.today

import java.time.LocalDateTime

/**
 * One recorded use of an app: which package was opened, and when.
 */
data class AppUse(val packageName: String, val at: LocalDateTime)
