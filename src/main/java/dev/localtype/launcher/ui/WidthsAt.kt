/*
 * Binds a measure scope, type set and content so widths can be asked for per scale. Each call runs
 * homeBarWidthsAt again.
 */
package dev.localtype.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.SubcomposeMeasureScope

private class WidthsAt(
    private val scope: SubcomposeMeasureScope,
    private val set: TypeSet,
    private val words: @Composable () -> Unit,
) : (Float) -> List<Float> {
    override fun invoke(scale: Float) = scope.homeBarWidthsAt(set, words, scale)
}
