package dev.localtype.launcher.ui

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import dev.localtype.launcher.core.Mandaza
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Cuts the generated art into petals off the main thread; leaves the value untouched while there is no art yet.
internal suspend fun ProduceStateScope<Drawn?>.drawMandala(made: State<Made?>, count: Int, hub: Double) {
    val m = made.value ?: return
    val art = m.art ?: return
    // The old value stays in place until the petal cut finishes on Dispatchers.Default, so readers
    // never see a partial result.
    value = withContext(Dispatchers.Default) {
        cutInto(art, Mandaza.petals(art.width, art.height, count, hub))
    }
}
