/*
 * One package launch, with start, end and a from-home flag.
 */
package dev.localtype.launcher.core.today

import java.time.LocalDateTime

data class Launch(
    val packageName: String,
    val at: LocalDateTime,
    val end: LocalDateTime,
    val fromHome: Boolean,
)
