package dev.localtype.launcher.core.today

import java.time.LocalDateTime

/**
 * A package and the time it was last seen.
 */
data class Seen(
    val packageName: String,
    val at: LocalDateTime,
    /** Whether the package was resumed when it was last seen. */
    val resumed: Boolean,
)
