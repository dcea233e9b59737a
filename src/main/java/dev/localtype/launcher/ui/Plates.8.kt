package dev.localtype.launcher.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import dev.localtype.launcher.core.Plates
import kotlin.math.max
import kotlin.math.min

@Composable
private fun SpreadGrid(
    cells: List<Plates.Cell>,
    gapX: Dp,
    gapY: Dp,
    most: Dp,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    val policy = androidx.compose.runtime.remember(cells, gapX, gapY, most) {
        MeasurePolicy { measurables, c ->
            fun W(unit: Int, span: Int) = unit * span + gapX.roundToPx() * (span - 1)
            // Three columns share the width left after two gaps: 1000px wide with 20px gaps gives
            // unit 320.
            val unit = ((c.maxWidth - gapX.roundToPx() * 2) / 3).coerceAtLeast(1)
            // Children pair with cells by index, so content must emit one child per cell in order.
            // Single-row cells are measured once here at exact width; a child can't be measured
            // twice in a pass.
            val singles = measurables.mapIndexed { i, m ->
                if (cells[i].rows != 1) null else
                    m.measure(Constraints(W(unit, cells[i].columns), W(unit, cells[i].columns)))
            }
            val rows = cells.maxOfOrNull { it.row + it.rows } ?: 0
            val heights = IntArray(rows)
            cells.forEachIndexed { i, cell -> singles[i]?.let { heights[cell.row] = max(heights[cell.row], it.height) } }
            // Spans run after single-row heights are known, so they only grow rows.
            cells.forEachIndexed { i, cell ->
                if (cell.rows <= 1) return@forEachIndexed
                val current = (cell.row until cell.row + cell.rows).sumOf { heights[it] } +
                    (cell.rows - 1) * gapY.roundToPx()
                // Cap a span's natural height at `most`; the shortfall goes to its last row.
                val desired = min(measurables[i].maxIntrinsicHeight(W(unit, cell.columns)), most.roundToPx()) - current
                if (desired > 0) heights[cell.row + cell.rows - 1] += desired
            }
            val tops = IntArray(rows).also { for (i in 1 until it.size) it[i] = it[i - 1] + heights[i - 1] + gapY.roundToPx() }
            val placed = measurables.mapIndexed { i, m ->
                val cell = cells[i]
                if (cell.rows <= 1) singles[i]!!
                else {
                    val h = (cell.row until cell.row + cell.rows).sumOf { heights[it] } +
                        (cell.rows - 1) * gapY.roundToPx()
                    m.measure(Constraints.fixed(W(unit, cell.columns), h))
                }
            }
            layout(c.maxWidth, if (rows == 0) 0 else heights[rows - 1] + tops[rows - 1]) {
                placed.forEachIndexed { i, p -> p.placeRelative(cells[i].column * (unit + gapX.roundToPx()), tops[cells[i].row]) }
            }
        }
    }
    androidx.compose.ui.layout.Layout(content, modifier, policy)
}

// Scrolls `scrollState` back to the top.
private suspend fun backToTop(scrollState: ScrollState) {
    scrollState.animateScrollBy(-scrollState.value.toFloat())
}
