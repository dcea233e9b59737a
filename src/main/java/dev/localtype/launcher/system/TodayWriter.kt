package dev.localtype.launcher.system

import dev.localtype.launcher.core.today.LineTries

/**
 * A writer for Today's one free line.
 *
 * [mayLoad] says whether the model may be loaded for this call.
 */
interface TodayWriter {
    /**
     * The result is nullable, so callers must handle getting no line back.
     */
    suspend fun write(prompt: String, mayLoad: Boolean, sampling: LineTries.Sampling): String?
}
