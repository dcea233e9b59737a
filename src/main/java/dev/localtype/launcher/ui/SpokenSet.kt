package dev.localtype.launcher.ui

import dev.localtype.launcher.core.WordClock

/**
 * What [WordClock.Spoken] need to be measured against once their size is known.
 */
internal class SpokenSet(
    val sizeOf: (WordClock.Spoken) -> Float,
    val width: (WordClock.Word) -> Float,
    val space: Float,
    val largest: Float,
)
