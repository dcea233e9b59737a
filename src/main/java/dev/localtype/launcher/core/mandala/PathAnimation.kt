/*
 * Reveals a loop over time: prepareLoop measures each cubic once, drawDistanceAt turns elapsed
 * time into a length, and visibleCubics returns the curves that length covers, cutting the last
 * partial one by de Casteljau splitting.
 */
package dev.localtype.launcher.core.mandala

import kotlin.math.hypot

/** Measures every curve of [loop] and sums the total length. */
fun prepareLoop(loop: MandazaLoop): PreparedLoop {
    val curves = loop.curves.map { curve ->
        PreparedCurve(curve, cubicLengthEstimate(curve).coerceAtLeast(1e-3))
    }
    return PreparedLoop(loop, curves, curves.sumOf { it.length })
}

/** Distance revealed after [elapsedMs]. */
fun drawDistanceAt(elapsedMs: Double, drawSpeed: Double): Double {
    // At drawSpeed 0.5 this is 1990 * 0.25 + 10 = 507.5 pixels per second, about 0.51 per
    // millisecond.
    val pixelsPerSecond = 1_990 * drawSpeed * drawSpeed + 10.0
    return elapsedMs.coerceAtLeast(0.0) * (pixelsPerSecond / 1_000.0)
}

/** Milliseconds needed to reveal [totalLength] at this speed. */
fun revealDurationMs(totalLength: Double, drawSpeed: Double): Double =
    totalLength.coerceAtLeast(0.0) / drawDistanceAt(1.0, drawSpeed)

fun visibleCubics(loop: PreparedLoop, distance: Double): List<MandazaCubic> {
    if (distance <= 0) return emptyList()
    val out = ArrayList<MandazaCubic>(loop.curves.size)
    var remaining = distance
    for (curve in loop.curves) {
        if (remaining >= curve.length) {
            out += curve.cubic
            remaining -= curve.length
            continue
        }
        if (remaining > 0) {
            // The fraction is a share of length, not of the curve parameter, so the cut point only
            // approximates the revealed distance.
            out += splitCubic(curve.cubic, remaining / curve.length).first
        }
        break
    }
    return out
}

fun splitCubic(cubic: MandazaCubic, t: Double): Pair<MandazaCubic, MandazaCubic> {
    val u = t.coerceIn(0.0, 1.0)
    val b0 = cubic.start
    val b1 = cubic.control1
    val b2 = cubic.control2
    val b3 = cubic.end
    val c0 = lerp(b0, b1, u)
    val c1 = lerp(b1, b2, u)
    val c2 = lerp(b2, b3, u)
    val d0 = lerp(c0, c1, u)
    val d1 = lerp(c1, c2, u)
    val e = lerp(d0, d1, u)
    return MandazaCubic(b0, c0, d0, e) to MandazaCubic(e, d1, c2, b3)
}

fun cubicLengthEstimate(cubic: MandazaCubic): Double {
    // Sums the chord lengths of the four quarter curves, which can only underestimate the true arc
    // length.
    val (left, right) = splitCubic(cubic, 0.5)
    return listOf(splitCubic(left, 0.5), splitCubic(right, 0.5)).sumOf { (a, b) ->
        distance(a.start, a.end) + distance(b.start, b.end)
    }
}

internal fun lerp(a: MandazaPoint, b: MandazaPoint, t: Double): MandazaPoint {
    val s = 1.0 - t
    return MandazaPoint(b.x * t + a.x * s, t * b.y + s * a.y)
}

private fun distance(a: MandazaPoint, b: MandazaPoint) =
    hypot(b.x - a.x, b.y - a.y)
