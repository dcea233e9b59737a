/*
 * Holds mutable hit-test data: a nullable layout, a count and rectangle lists, all starting empty
 * or zero.
 */
package dev.localtype.launcher.ui

import androidx.compose.ui.geometry.Rect
import dev.localtype.launcher.core.Cord

// Hit-test geometry of the drawn cord.
internal class CordHits {
    var layout: Cord.Layout? = null
    var n = 0
    var names: List<Pair<Int, Rect>> = emptyList()
    var readout: Rect = Rect.Zero
    var knots: List<Pair<Rect, Int>> = emptyList()
}
