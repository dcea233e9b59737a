/*
 * Lays out text labels for groups inside a rectangle so that no two labels collide. Each Label
 * gives an anchor and a size, and place returns one Placement per input label, in input order. A
 * placed label gets a chosen center and scale. A label that found no spot keeps a null center.
 * Every accepted box goes into a shared list, so later labels must avoid all earlier ones.
 */
package dev.localtype.launcher.core

import dev.localtype.launcher.core.mandala.MandazaPoint
import kotlin.math.sqrt

object MandazaLabels {

    data class Label(
        val groupId: String,
        val anchor: MandazaPoint,
        val width: Double,
        val height: Double,
        val groupSize: Int,
    )

    data class Placement(
        val groupId: String,
        val center: MandazaPoint?,
        val scale: Double,
    )

    data class Bounds(
        val left: Double,
        val top: Double,
        val right: Double,
        val bottom: Double,
    ) {
        internal fun contains(box: Bounds): Boolean =
            box.left >= left && box.top >= top && box.right <= right && box.bottom <= bottom

        /**
         * The comparisons are strict, so boxes that only touch along an edge do not count as
         * overlapping.
         */
        internal fun overlaps(box: Bounds): Boolean =
            left < box.right && right > box.left && top < box.bottom && bottom > box.top
    }

    private const val GAP = 4.0
    /**
     * This is the unit-length component of a 45° step, so all eight directions are unit vectors.
     */
    private val diagonal: Double = sqrt(0.5)
    private val directions: List<MandazaPoint> = listOf(
        MandazaPoint(1.0, 0.0),
        MandazaPoint(diagonal, diagonal),
        MandazaPoint(0.0, 1.0),
        MandazaPoint(-diagonal, diagonal),
        MandazaPoint(-1.0, 0.0),
        MandazaPoint(-diagonal, -diagonal),
        MandazaPoint(0.0, -1.0),
        MandazaPoint(diagonal, -diagonal),
    )

    // Larger groups are placed first; each label tries full and then reduced size,
    // at its anchor and at points around it, taking the first spot that fits and overlaps nothing.
    fun place(labels: List<Label>, bounds: Bounds): List<Placement> {
        // These defaults hold for any label that finds no spot: null center and scale 1.0.
        val placements = labels.map { Placement(it.groupId, null, 1.0) }.toMutableList()
        val placed = mutableListOf<Bounds>()

        // Ties in group size fall back to the original index, which keeps the order deterministic.
        for (index in labels.indices.sortedWith(compareByDescending<Int> { labels[it].groupSize }.thenBy { it })) {
            val label = labels[index]

            scales@ for (scale in listOf(1.0, 0.85)) {
                val labelHeight = label.height * scale
                // There are 17 candidates per scale: the anchor, then the eight directions at half
                // and at a full label height. For example, height 20 at scale 0.85 gives offsets
                // of 8.5 and 17.
                val candidates = listOf(label.anchor) + listOf(0.5, 1.0).flatMap { factor ->
                    directions.map { direction ->
                        MandazaPoint(
                            label.anchor.x + direction.x * labelHeight * factor,
                            label.anchor.y + direction.y * labelHeight * factor,
                        )
                    }
                }
                for (position in candidates) {
                    val labelWidth = label.width * scale
                    // GAP pads each side, and padded boxes may not overlap, so the visible edges
                    // of two labels stay at least 2 × GAP = 8 apart.
                    val halfWidth = labelWidth / 2 + GAP
                    val halfHeight = labelHeight / 2 + GAP
                    val labelBounds = Bounds(
                        position.x - halfWidth,
                        position.y - halfHeight,
                        position.x + halfWidth,
                        position.y + halfHeight,
                    )
                    if (!bounds.contains(labelBounds)) continue
                    if (placed.any { it.overlaps(labelBounds) }) continue
                    placed.add(labelBounds)
                    placements[index] = Placement(label.groupId, position, scale)
                    break@scales
                }
            }
        }

        return placements
    }
}
