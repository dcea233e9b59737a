package dev.localtype.launcher.core.today

/** Sampling settings for generating a line, and whether to try again. */
object LineTries {
    /**
     * Attempts in all, counting the first; `again` allows attempts 0, 1 and 2 only.
     */
    const val MAX = 3

    data class Sampling(val topK: Int, val topP: Double, val temperature: Double, val seed: Int)

    /** Exact: greedy decoding (`topK = 1`, temperature 0) with a fixed seed. */
    val EXACT = Sampling(topK = 1, topP = 1.0, temperature = 0.0, seed = 1)

    /** Attempt 0 is exact; later attempts sample more loosely with a per-attempt seed. */
    fun sampling(attempt: Int): Sampling = when {
        /**
         * Zero or negative attempts are exact; later seeds start at 2, never repeating EXACT's 1.
         */
        attempt <= 0 -> EXACT
        else -> Sampling(topK = 40, topP = 0.95, temperature = 0.8, seed = attempt + 1)
    }

    /** Try again when an answer came back but wasn't shown, while attempts remain. */
    fun again(attempt: Int, answer: String?, shown: Boolean): Boolean =
        answer != null && !shown && attempt + 1 < MAX
}
