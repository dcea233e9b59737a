package dev.localtype.launcher.ui

import kotlin.ranges.coerceIn

/** Launch glint timing: repeated passes while waiting, one pass when the fresh page lands. */
object Glint {
    /**
     * Band width as a fraction of content width; center() sweeps from -0.11 to 1.11, so the band
     * starts and ends fully off the content.
     */
    const val BAND = 0.22f
    const val WAIT_PASSES = 2
    const val WAIT_MS = 1900
    const val ARRIVE_MS = 1100

    /** Start off the left, finish off the right. */
    fun center(progress: Float): Float =
        progress.coerceIn(0f, 1f) * (1f + BAND) - BAND / 2f

    /** Arrival pass: starts a full band off the left and runs further right so the reveal edge clears. */
    fun arriveCenter(progress: Float): Float {
        val p = progress.coerceIn(0f, 1f)
        // With BAND 0.22, this runs from -0.22 to 1.11, so hiddenFrom starts at 0 and shownTo ends
        // clamped at 1.
        return p * (1f + BAND * 1.5f) - BAND
    }

    /** Content is fully shown left of this point. */
    fun shownTo(center: Float): Float = (center + BAND / 2f).coerceIn(0f, 1f)

    /** Content is fully hidden right of this point. */
    fun hiddenFrom(center: Float): Float = (center + BAND).coerceIn(0f, 1f)
}
