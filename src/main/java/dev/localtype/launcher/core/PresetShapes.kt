/*
 * Builds the fixed sample drawings for each ShapePreset as lists of Dollar.Point, with three
 * samples per preset and each sample a list of strokes. Small helpers do the geometry: poly pairs
 * numbers into points, arc samples an ellipse between two angles in degrees, and rounded, pin,
 * three, star and heart reshape or join those point lists. The samples of one preset vary in
 * proportions, stroke order, stroke count or drawing direction. Every call builds new lists, and
 * nothing is cached between calls.
 */
package dev.localtype.launcher.core

import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

/**
 * The built-in preset drawings, written out as polylines in roughly unit-square
 * coordinates.
 */
internal object PresetShapes {

    private fun p(x: Double, y: Double) = Dollar.Point(x.toFloat(), y.toFloat())

    /**
     * Reads the arguments as x, y pairs, and the integer division drops an odd trailing value, so
     * poly(0.8, 1.0) gives a single point that extends a stroke.
     */
    private fun poly(vararg xy: Double): List<Dollar.Point> =
        List(xy.size / 2) { p(xy[2 * it], xy[2 * it + 1]) }

    /**
     * Returns steps + 1 points with both ends included, so an arc from -90 to 270 starts and ends
     * at (0.5, 0.0) on the unit circle. When from is greater than to, the points run the other way
     * round.
     */
    private fun arc(cx: Double, cy: Double, rx: Double, ry: Double, from: Double, to: Double, steps: Int = 32): List<Dollar.Point> =
        List(steps + 1) {
            // Interpolates in degrees, then converts to radians for cos and sin.
            val a = (from + (to - from) * it / steps) * PI / 180
            p(cx + rx * cos(a), cy + ry * sin(a))
        }

    /** Every preset drawing — three samples, each a list of strokes. */
    fun of(s: ShapePreset): List<List<List<Dollar.Point>>> = when (s) {
        ShapePreset.STAR -> listOf(
            listOf(star(0.42)),
            listOf(star(0.38, 1, squash = 0.95)),
            listOf(star(0.46, 0, squash = 1.05)),
        )
        ShapePreset.HEART -> listOf(
            listOf(heart(1.08, 0.38)),
            listOf(heart(1.1, 0.36)),
            listOf(heart(1.12, 0.40)),
        )
        ShapePreset.ARROW -> listOf(
            listOf(poly(0.0, 0.5, 1.0, 0.5), poly(0.6, 0.1, 1.0, 0.5, 0.6, 0.9)),
            listOf(poly(0.0, 0.5, 1.0, 0.5, 0.62, 0.12), poly(1.0, 0.5, 0.62, 0.88)),
            listOf(poly(0.0, 0.5, 1.0, 0.5), poly(0.64, 0.16, 1.0, 0.5, 0.64, 0.84)),
        )
        ShapePreset.CHECK -> listOf(
            listOf(poly(0.0, 0.55, 0.35, 1.0, 1.0, 0.0)),
            listOf(poly(0.0, 0.6, 0.3, 1.0, 1.0, 0.05)),
            listOf(rounded(poly(0.0, 0.5, 0.38, 1.0, 1.0, 0.0))),
        )
        ShapePreset.TRIANGLE -> listOf(
            listOf(poly(0.5, 0.0, 1.0, 0.87, 0.0, 0.87, 0.5, 0.0)),
            listOf(poly(0.0, 0.85, 0.5, 0.0, 1.0, 0.85, 0.0, 0.85)),
            listOf(poly(0.5, 0.0, 0.0, 0.9, 1.0, 0.9, 0.5, 0.0)),
        )
        ShapePreset.X -> listOf(
            listOf(poly(0.0, 0.0, 1.0, 1.0), poly(1.0, 0.0, 0.0, 1.0)),
            listOf(poly(1.0, 0.0, 0.0, 0.9), poly(0.0, 0.0, 1.0, 0.9)),
            listOf(poly(0.0, 0.0, 0.9, 1.0), poly(0.9, 0.0, 0.0, 1.0)),
        )
        // The stem goes up, the half arc from 180 to 360 degrees ends at (0.8, 0.4), and the lone
        // point carries the stroke straight down to (0.8, 1.0).
        ShapePreset.N -> listOf(
            listOf(poly(0.0, 1.0, 0.0, 0.0) + arc(0.4, 0.4, 0.4, 0.4, 180.0, 360.0, 16) + poly(0.8, 1.0)),
            listOf(poly(0.0, 1.0, 0.0, 0.0) + arc(0.4, 0.35, 0.4, 0.35, 180.0, 360.0, 16) + poly(0.8, 1.0)),
            listOf(rounded(poly(0.0, 1.0, 0.0, 0.0, 0.0, 0.3, 0.4, 0.0, 0.8, 0.3, 0.8, 1.0))),
        )
        // The second sample runs from 180 down to -190 degrees, the opposite way, and overshoots
        // by ten degrees, while the third stops fifteen degrees short of a full turn.
        ShapePreset.CIRCLE -> listOf(
            listOf(arc(0.5, 0.5, 0.5, 0.5, -90.0, 270.0)),
            listOf(arc(0.5, 0.5, 0.5, 0.48, 180.0, -190.0)),
            listOf(arc(0.5, 0.5, 0.48, 0.5, 0.0, 345.0)),
        )
        ShapePreset.ENVELOPE -> listOf(
            listOf(poly(0.0, 0.0, 1.0, 0.0, 1.0, 0.6, 0.0, 0.6, 0.0, 0.0), poly(0.0, 0.0, 0.5, 0.42, 1.0, 0.0)),
            listOf(poly(0.0, 0.0, 0.5, 0.4, 1.0, 0.0, 0.0, 0.0, 0.0, 0.6, 1.0, 0.6, 1.0, 0.0)),
            listOf(poly(0.0, 0.0, 0.5, 0.44, 1.0, 0.0), poly(1.0, 0.0, 0.0, 0.0, 0.0, 0.56, 1.0, 0.56, 1.0, 0.0)),
        )
        // the third sample is drawn in the opposite direction
        ShapePreset.PIN -> listOf(
            pin(3.0),
            pin(2.7),
            pin(3.4).map { it.reversed() },
        )
        ShapePreset.T -> listOf(
            listOf(poly(0.35, 0.0, 0.35, 1.0), poly(0.0, 0.3, 0.7, 0.3)),
            listOf(poly(0.35, 0.0, 0.35, 0.84, 0.45, 0.98, 0.62, 0.96), poly(0.04, 0.32, 0.68, 0.32)),
            listOf(poly(0.0, 0.26, 0.72, 0.26), poly(0.36, 0.0, 0.36, 1.0)),
        )
        ShapePreset.W -> listOf(
            listOf(poly(0.0, 0.0, 0.25, 0.75, 0.5, 0.2, 0.75, 0.75, 1.0, 0.0)),
            listOf(rounded(poly(0.0, 0.0, 0.24, 0.75, 0.5, 0.25, 0.76, 0.75, 1.0, 0.0))),
            listOf(poly(0.0, 0.0, 0.2, 0.8, 0.42, 0.25, 0.64, 0.8, 0.85, 0.0)),
        )
        ShapePreset.MOUNTAINS -> listOf(
            listOf(poly(0.0, 0.7, 0.36, 0.0, 0.62, 0.45, 0.78, 0.22, 1.0, 0.7)),
            listOf(poly(0.0, 0.7, 0.32, 0.05, 0.56, 0.42, 0.76, 0.18, 1.0, 0.7)),
            listOf(poly(0.0, 0.62, 0.4, 0.0, 0.66, 0.4, 0.82, 0.24, 1.0, 0.62)),
        )
        ShapePreset.THIRTY_ONE -> listOf(
            listOf(three(), poly(0.66, 0.16, 0.8, 0.0, 0.8, 1.0)),
            listOf(three(), poly(0.78, 0.0, 0.78, 1.0)),
            listOf(three(0.9), poly(0.62, 0.18, 0.74, 0.02, 0.74, 1.0)),
        )
        ShapePreset.Z -> listOf(
            listOf(poly(0.0, 0.0, 0.8, 0.0, 0.0, 0.9, 0.8, 0.9)),
            listOf(rounded(poly(0.0, 0.0, 0.9, 0.0, 0.0, 0.85, 0.9, 0.85))),
            listOf(poly(0.0, 0.0, 0.7, 0.0, 0.0, 1.0, 0.7, 1.0)),
        )
        // a handset is one curved stroke, with or without short straight ends
        ShapePreset.HANDSET -> listOf(
            listOf(listOf(p(0.3, 0.22)) + arc(0.55, 0.45, 0.55, 0.55, 225.0, 45.0, 24) + listOf(p(0.72, 0.6))),
            listOf(arc(0.5, 0.5, 0.5, 0.5, 225.0, 45.0, 24)),
            listOf(listOf(p(0.24, 0.16)) + arc(0.5, 0.5, 0.5, 0.5, 235.0, 35.0, 24) + listOf(p(0.82, 0.74))),
        )
    }

    /**
     * Cuts every corner by keeping each segment's quarter and three-quarter points plus the first
     * and last points, so n points become 2n. For example, the segment from (0, 0.5) to (0.38, 1)
     * gives (0.095, 0.625) and (0.285, 0.875). An empty list throws at first().
     */
    private fun rounded(points: List<Dollar.Point>): List<Dollar.Point> {
        val out = mutableListOf(points.first())
        for (i in 0 until points.lastIndex) {
            val a = points[i]
            val b = points[i + 1]
            out.add(Dollar.Point(a.x * 0.75f + b.x * 0.25f, a.y * 0.75f + b.y * 0.25f))
            out.add(Dollar.Point(a.x * 0.25f + b.x * 0.75f, a.y * 0.25f + b.y * 0.75f))
        }
        out.add(points.last())
        return out
    }

    /** A pin's outline: from the tip, around the unit circle and back to the tip.
     *  [reach] = tip distance below the circle's centre in radii. */
    private fun pin(reach: Double): List<List<Dollar.Point>> {
        // The angle from the tip's direction (90 degrees) to each point where a line from the tip
        // touches the circle. For reach 3 it is acos(1/3), about 70.5 degrees, and a reach below 1
        // gives NaN.
        val shoulder = acos(1 / reach) * 180 / PI
        val tip = p(0.0, reach)
        // Covers the far side of the circle, 360 minus twice the shoulder degrees, which is about
        // 219 for reach 3. These points are centred on the origin with radius 1.
        val body = arc(0.0, 0.0, 1.0, 1.0, 90 + shoulder, 90 - shoulder + 360)
        return listOf(listOf(tip) + body + listOf(tip))
    }

    private fun three(height: Double = 1.0): List<Dollar.Point> {
        // The upper bowl ends at 450 degrees, at y = 0.48 × height, and the lower bowl starts at
        // 270 degrees, at 0.5 × height.
        val upper = arc(0.22, height * 0.24, 0.24, height * 0.24, 205.0, 450.0, 18)
        val lower = arc(0.22, height * 0.75, 0.27, height * 0.25, 270.0, 510.0, 18)
        // drop(1) removes the lower bowl's first point, which sits just below the upper bowl's
        // end, leaving 19 + 18 = 37 points.
        return upper + lower.drop(1)
    }

    /**
     * Eleven points, 36 degrees apart, alternate between the outer radius 0.5 and 0.5 × inner, and
     * the eleventh repeats the first to close the outline.
     */
    private fun star(inner: Double, start: Int = 0, squash: Double = 1.0): List<Dollar.Point> =
        List(11) {
            // start shifts by two steps (72 degrees) and keeps parity, so the stroke still begins
            // on an outer tip. star(0.42) begins at (0.5, 0.0), and its second point lies at -54
            // degrees with radius 0.21.
            val a = (-90 + (start * 2 + it) * 36.0) * PI / 180
            val r = if ((start * 2 + it) % 2 == 0) 0.5 else 0.5 * inner
            // squash scales y only
            p(0.5 + r * cos(a), 0.5 + r * squash * sin(a))
        }

    // Two rounded top bumps meeting in a notch, and a pointed bottom tip.
    private fun heart(tip: Double, notch: Double): List<Dollar.Point> =
        listOf(p(0.5, notch)) +
            arc(0.25, 0.22, 0.25, 0.22, -40.0, -200.0, 20) +   // left bump
            listOf(p(0.5, tip)) +
            arc(0.75, 0.22, 0.25, 0.22, 20.0, -140.0, 20) +    // right bump
            listOf(p(0.5, notch))
}
