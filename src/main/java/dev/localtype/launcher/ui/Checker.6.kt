package dev.localtype.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Checker
import kotlin.math.roundToInt

/**
 * The board: one child per cell of [grid], each measured to its cell and placed
 * at its top-left corner. Rules are drawn over the content: as full lines between
 * rows and columns when [ruled], otherwise cell by cell along the edges each
 * cell's rim asks for, skipping cells that have ink.
 */
@Composable
private fun Cells(
    grid: Checker.Grid,
    look: SquareLook,
    ruled: Boolean,
    content: @Composable () -> Unit,
) {
    // When ruled, the rules are full lines; the outer ones sit flush inside the
    // board's edge, the inner ones are centred on the boundary between cells.
    val drawn = remember<ContentDrawScope.() -> Unit>(ruled, grid, look) {
        {
            // Children are drawn first so the rules land on top of them.
            drawContent()
            // This is one dp in pixels, so 2 px at density 2.
            val hairline = 1.dp.toPx()

            // Position of the rule before a column, flush at both outer edges.
            fun at(hairline: Float, side: Float, column: Int, columns: Int, width: Float): Float =
                when (column) {
                    // The columns check comes before 0, so with zero columns the single rule still
                    // sits at width minus hairline, inside the board.
                    columns -> width - hairline
                    0 -> 0f
                    else -> column * side - hairline / 2
                }

            fun rule(x: Float, y: Float, width: Float, height: Float) {
                drawRect(look.edge, Offset(x, y), Size(width, height))
            }

            if (ruled) {
                // The range is inclusive, so 3 rows give 4 rules. Between rows, with rowHeight 40
                // and hairline 2, the rule starts at 39 and covers 39 to 41.
                for (row in 0..grid.rows) {
                    val y = when (row) {
                        // With zero rows the bottom branch wins, for the same reason.
                        grid.rows -> grid.height - hairline  // bottom: a full edge
                        0 -> 0f            // top: a full edge
                        else -> row * grid.rowHeight - hairline / 2 // between rows
                    }
                    drawRect(look.edge, Offset(0f, y), Size(grid.width, hairline))
                }
                for (column in 0..grid.columns) {
                    drawRect(
                        look.edge,
                        Offset(at(hairline, grid.side, column, grid.columns, grid.width), 0f),
                        Size(hairline, grid.height),
                    )
                }
            } else for (cell in 0 until grid.cells) {
                // A cell with ink gets no rules.
                if (grid.ink(cell)) continue
                val box = grid.cell(cell)
                val rim = grid.rim(cell)
                // Draw only the edges the rim asks for, inside the cell's box.
                val x = box.left
                val y = box.top
                val width = box.right - x
                val height = box.bottom - y
                if (rim.top) rule(x, y, width, hairline)
                // Bottom and right rules are pulled in by one hairline so they stay inside the
                // cell's own box.
                if (rim.bottom) rule(x, box.bottom - hairline, width, hairline)
                if (rim.left) rule(x, y, hairline, height)
                if (rim.right) rule(box.right - hairline, y, hairline, height)
            }
        }
    }
    // Each child is measured to the fixed size of its cell and placed at the
    // cell's top-left corner; the board takes the grid's size.
    val policy = remember(grid) { MeasurePolicy { measurables, _ ->
        val placeables = measurables.mapIndexed { cellIndex, measurable ->
            measurable.measure(grid.cell(cellIndex).fixed())
        }
        // A child's index is taken as its cell index, so children must come in cell order.
        layout(grid.width.roundToInt(), grid.height.roundToInt()) {
            placeables.forEachIndexed { cellIndex, placeable ->
                val box = grid.cell(cellIndex)
                placeable.place(box.left.roundToInt(), box.top.roundToInt())
            }
        }
    } }
    Layout(
        content = content,
        modifier = Modifier.drawWithContent(drawn),
        measurePolicy = policy,
    )
}
