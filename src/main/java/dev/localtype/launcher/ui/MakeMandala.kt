/*
 * Builds a mandala from width, height and seed on the default dispatcher, then publishes it as the
 * produced state value.
 */
package dev.localtype.launcher.ui

import androidx.compose.runtime.ProduceStateScope
import dev.localtype.launcher.core.Mandaza
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Made?>.makeMandala(
    w: Double,
    h: Double,
    seed: String,
) {
    value = withContext(Dispatchers.Default) { Made(Mandaza.mandala(w, h, seed)) }
}
