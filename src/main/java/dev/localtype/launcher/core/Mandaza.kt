package dev.localtype.launcher.core

import dev.localtype.launcher.core.MandazaLabels.Bounds
import dev.localtype.launcher.core.mandala.EngineConfig
import dev.localtype.launcher.core.mandala.GeneratedMandaza
import dev.localtype.launcher.core.mandala.MandazaCubic
import dev.localtype.launcher.core.mandala.MandazaEngine
import dev.localtype.launcher.core.mandala.MandazaLoop
import dev.localtype.launcher.core.mandala.MandazaPalette
import dev.localtype.launcher.core.mandala.MandazaPalettes
import dev.localtype.launcher.core.mandala.MandazaPoint
import dev.localtype.launcher.core.mandala.PreparedLoop
import dev.localtype.launcher.core.mandala.cubicLengthEstimate
import dev.localtype.launcher.core.mandala.drawDistanceAt
import dev.localtype.launcher.core.mandala.prepareLoop
import dev.localtype.launcher.core.mandala.splitCubic
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

/**
 * Mandala art for a window: generation, layout of labels between its petals, and cutting its
 * loops into per-petal pieces.
 */
object Mandaza {

    /** Grow a mandala of [width]×[height], seeded by [seed]. Retries with derived seeds; null
     *  when the size is too small or no attempt produced any loop. */
    fun mandala(
        width: Double,
        height: Double,
        seed: String,
        config: EngineConfig = EngineConfig(),
    ): GeneratedMandaza? {
        // Written as a negation so NaN sizes also return null.
        if (!(width > 1.0 && height > 1.0)) return null
        repeat(TRIES) { attempt ->
            val attemptSeed = if (attempt == 0) seed else "$seed:r$attempt"
            // A throwing attempt counts as a failure, like an empty result. Later attempts use
            // seeds "seed:r1" to "seed:r7".
            val art = runCatching { MandazaEngine(config).generate(width, height, attemptSeed) }.getOrNull()
            if (art != null && art.loops.isNotEmpty()) return art
        }
        return null
    }

    /** Stroke width for [art], scaled by its radius and the configured line width. */
    fun line(art: GeneratedMandaza, config: EngineConfig = EngineConfig()): Double =
        max(1.0, art.radius / 30 * config.lineWidth)

    /** Where the art actually sits, from its curves' quarter-point samples, grown by [pad] and
     *  clipped to the canvas. */
    fun extent(art: GeneratedMandaza, pad: Double = 0.0): Bounds {
        var minX = Double.MAX_VALUE
        var minY = Double.MAX_VALUE
        // MIN_VALUE is the smallest positive double, so the lower start needs -MAX_VALUE.
        var maxX = -Double.MAX_VALUE
        var maxY = -Double.MAX_VALUE
        for (loop in art.loops) {
            for (curve in loop.curves) {
                for (t in QUARTERS) {
                    val point = point(curve, t)
                    minX = minOf(minX, point.x)
                    minY = minOf(minY, point.y)
                    maxX = maxOf(maxX, point.x)
                    maxY = maxOf(maxY, point.y)
                }
            }
        }
        // No curves were sampled, so fall back to the whole canvas.
        if (minX > maxX) return Bounds(0.0, 0.0, art.width, art.height)
        return Bounds(
            left = max(0.0, minX - pad),
            top = max(0.0, minY - pad),
            right = min(art.width, maxX + pad),
            bottom = min(art.height, maxY + pad),
        )
    }

    /** Petals centred on the canvas; a single petal has no hub. */
    fun petals(width: Double, height: Double, count: Int, hub: Double): Petals =
        Petals(MandazaPoint(width / 2, height / 2), count, if (count <= 1) 0.0 else hub)

    /** Distance from [center] along [angle] to the edge of [bounds], never negative. */
    fun rim(center: MandazaPoint, angle: Double, bounds: Bounds): Double {
        val c = cos(angle)
        val s = sin(angle)
        var reach = Double.MAX_VALUE
        // Near-zero components are skipped to avoid huge quotients. Edges parallel to the ray
        // never limit it.
        if (c > 1e-12) reach = min(reach, (bounds.right - center.x) / c)
        if (c < -1e-12) reach = min(reach, (bounds.left - center.x) / c)
        if (s > 1e-12) reach = min(reach, (bounds.bottom - center.y) / s)
        if (s < -1e-12) reach = min(reach, (bounds.top - center.y) / s)
        // A centre outside the bounds yields a negative reach, clamped to 0.
        return max(0.0, reach)
    }

    class Petals(val center: MandazaPoint, val count: Int, val hub: Double) {
        /** Petal g spans [spoke(g), spoke(g) + sweep), bisected by middle(g); petal 0 is
         *  centred straight up. */
        val sweep: Double = 2 * PI / max(count, 1)
        /**
         * Bounds put bottom at larger y, so growing angles turn clockwise on screen and petal
         * indices run clockwise from the top.
         */
        fun middle(g: Int): Double = g * sweep - PI / 2
        fun spoke(k: Int): Double = middle(k) - sweep / 2
        fun petalOf(angle: Double): Int {
            if (count <= 1) return 0
            // atan2 gives (-π, π] but spoke(0) sits at -π/2 - sweep/2, so the raw index can be
            // negative; floorMod wraps it. With 4 petals, angle 0 gives floor(1.5) = 1 and angle
            // just above -π gives -1, wrapped to 3.
            return Math.floorMod(floor((angle - spoke(0)) / sweep).toInt(), count)
        }
        /** The petal under (x, y), or -1 inside the hub. */
        fun petalAt(x: Double, y: Double): Int {
            val dx = x - center.x
            val dy = y - center.y
            // A point exactly on the hub circle belongs to a petal.
            if (count < 1 || hypot(dx, dy) < hub) return -1
            return petalOf(atan2(dy, dx))
        }
    }

    /** The radial lines between petals, from the hub out to the frame. */
    fun spokes(petals: Petals, bounds: Bounds): List<Pair<MandazaPoint, MandazaPoint>> {
        if (petals.count < 2) return emptyList()
        val center = petals.center
        return List(petals.count) { k ->
            val angle = petals.spoke(k)
            // Reach is at least hub, so a frame inside the hub gives a zero-length spoke rather
            // than one pointing inward.
            val reach = max(petals.hub, rim(center, angle, bounds))
            MandazaPoint(center.x + cos(angle) * petals.hub, center.y + sin(angle) * petals.hub) to
                MandazaPoint(center.x + cos(angle) * reach, center.y + sin(angle) * reach)
        }
    }

    /** Whether the petals have room: the nearest edge lies beyond the hub, and every petal
     *  owns at least [least] of arc there. */
    fun fits(petals: Petals, bounds: Bounds, least: Double): Boolean {
        if (petals.count <= 1) return true
        val center = petals.center
        val min = minOf(center.x - bounds.left, bounds.right - center.x,
            center.y - bounds.top, bounds.bottom - center.y)
        // min · sweep is the arc one petal owns at the nearest edge's radius. With 200 and 6
        // petals that is about 209.
        return min > petals.hub && min * petals.sweep >= least
    }

    /** Where to centre a [width]×[height] label for petal [g]: on canvas, between the petal's
     *  spokes and clear of the hub. Otherwise the in-bounds candidate with the best spoke
     *  clearance, and failing that a clamped point along the bisector. */
    fun anchor(
        petals: Petals,
        g: Int,
        width: Double,
        height: Double,
        bounds: Bounds,
        gap: Double,
    ): MandazaPoint {
        val center = petals.center
        if (petals.count <= 1) return center
        val halfW = width / 2 + gap
        val halfH = height / 2 + gap
        val open = petals.spoke(g)
        val close = open + petals.sweep
        val mid = petals.middle(g)
        val reach = rim(center, mid, bounds)
        val near = reach * NEAREST
        var best: MandazaPoint? = null
        var bestClearance = Double.NEGATIVE_INFINITY
        // Each sideways offset in turn, walking outward from halfway to the rim.
        for (side in SIDES) for (step in 0..STEPS) {
            // Side is the outer loop, so every radius on the bisector is tried before any sideways
            // offset. That gives 7 × 49 candidates from near out to the rim.
            val candidate = anchorAt(petals, center, mid, near + (reach - near) * step / STEPS, side)
            if (!anchorInBounds(halfW, bounds, halfH, candidate)) continue
            val clearance = anchorClearance(halfW, center, halfH, open, close, candidate)
            if (clearance >= 0 && anchorClearOfHub(halfW, center, halfH, petals, candidate)) return candidate
            // Strict > keeps the earliest of equal clearances. A candidate clear of the spokes but
            // overlapping the hub can still become the fallback here.
            if (clearance > bestClearance) { bestClearance = clearance; best = candidate }
        }
        best?.let { return it }
        // Nothing fit on canvas: clamp a point on the bisector into the bounds.
        val fallback = anchorAt(petals, center, mid, reach * FALLBACK)
        return MandazaPoint(
            anchorClamp(fallback.x, bounds.left + halfW, bounds.right - halfW),
            anchorClamp(fallback.y, bounds.top + halfH, bounds.bottom - halfH),
        )
    }

    private fun anchorInBounds(
        halfW: Double,
        bounds: Bounds,
        halfH: Double,
        point: MandazaPoint,
    ): Boolean = point.x - halfW >= bounds.left &&
        point.x + halfW <= bounds.right &&
        point.y - halfH >= bounds.top &&
        point.y + halfH <= bounds.bottom

    /** Smallest signed distance of the label's corners inside the two spokes; negative when a
     *  corner crosses one. */
    private fun anchorClearance(
        halfW: Double,
        center: MandazaPoint,
        halfH: Double,
        open: Double,
        close: Double,
        candidate: MandazaPoint,
    ): Double {
        var gap = Double.POSITIVE_INFINITY
        for ((sx, sy) in CORNERS) {
            val ox = candidate.x + sx * halfW - center.x
            val oy = candidate.y + sy * halfH - center.y
            // Each term is a cross product with a unit spoke direction, so it is the corner's
            // perpendicular distance from that spoke: positive on the petal's side of the opening
            // spoke and before the closing spoke. The minimum over four corners and both spokes is
            // the label's worst clearance.
            gap = minOf(gap, cos(open) * oy - sin(open) * ox, sin(close) * ox - cos(close) * oy)
        }
        return gap
    }

    /** Whether every corner of the label lies outside the hub. */
    private fun anchorClearOfHub(
        halfW: Double,
        center: MandazaPoint,
        halfH: Double,
        petals: Petals,
        candidate: MandazaPoint,
    ): Boolean = CORNERS.all { (sx, sy) ->
        hypot(candidate.x + sx * halfW - center.x, candidate.y + sy * halfH - center.y) >= petals.hub
    }

    /** [lift] along [angle], then sideways along the tangent by [slide] times the half-width
     *  of the petal at that distance. */
    private fun anchorAt(
        petals: Petals,
        center: MandazaPoint,
        angle: Double,
        lift: Double,
        slide: Double = 0.0,
    ): MandazaPoint {
        // The petal's half-width at distance lift is lift·tan(sweep/2). At a 60° sweep and lift
        // 100 that is about 57.7, so slide 0.3 moves 17.3 along the tangent (-sin, cos).
        val slack = slide * lift * tan(petals.sweep / 2)
        return MandazaPoint(
            center.x + cos(angle) * lift - sin(angle) * slack,
            center.y + sin(angle) * lift + cos(angle) * slack,
        )
    }

    private fun anchorClamp(value: Double, lo: Double, hi: Double): Double =
        if (lo > hi) (lo + hi) / 2 else value.coerceIn(lo, hi)

    /** A run of a loop lying wholly in one petal, starting [start] along the loop. */
    class Piece(val loop: Int, val petal: Int, val path: PreparedLoop, val start: Double) {
        val length: Double get() = path.totalLength
        val end: Double get() = start + length
    }

    /** Cuts every loop at the spokes into pieces that each stay within one petal. */
    internal fun cut(art: GeneratedMandaza, petals: Petals): List<Piece> = buildList {
        art.loops.forEachIndexed { index, loop ->
            var current: MutableList<MandazaCubic> = ArrayList()
            var petal = -1
            var start = 0.0
            var cursor = 0.0
            fun flush() {
                if (current.isNotEmpty()) add(Piece(
                    index, petal, prepareLoop(MandazaLoop(current, loop.colorIndex, loop.colorTotal)), start,
                ))
            }
            for (curve in loop.curves) {
                for ((part, owner) in split(curve, petals)) {
                    // Parts join one piece while they stay in the same petal, even across curve
                    // boundaries. A later return to a petal starts a new piece. petal starts at
                    // -1, so the first part always opens a piece.
                    if (owner != petal) {
                        flush()
                        // A fresh list per piece, so a flushed piece never shares its list with
                        // the next.
                        current = ArrayList()
                        petal = owner
                        start = cursor
                    }
                    current.add(part)
                    // The floor keeps cursor strictly increasing, so degenerate parts still give
                    // distinct starts.
                    cursor += cubicLengthEstimate(part).coerceAtLeast(0.001)
                }
            }
            flush()
        }
    }

    private fun petalAtT(curve: MandazaCubic, petals: Petals, t: Double): Int {
        val p = point(curve, t)
        return petals.petalOf(atan2(p.y - petals.center.y, p.x - petals.center.x))
    }

    /** Splits [curve] wherever it crosses into another petal, located by sampling and
     *  bisection. */
    private fun split(curve: MandazaCubic, petals: Petals): List<Pair<MandazaCubic, Int>> {
        if (petals.count <= 1) return listOf(curve to 0)
        val cuts = ArrayList<Double>()
        var lastT = 0.0
        var last = petalAtT(curve, petals, 0.0)
        // Only 24 evenly spaced samples are checked, so a detour into another petal and back
        // within one step adds no cut.
        for (s in 1..SAMPLES) {
            val t = s / SAMPLES.toDouble()
            val petal = petalAtT(curve, petals, t)
            find(cuts, curve, petals, lastT, last, t, petal, 40)
            lastT = t
            last = petal
        }
        // All samples agreed, so any t gives the same petal.
        if (cuts.isEmpty()) return listOf(curve to petalAtT(curve, petals, 0.5))
        val result = ArrayList<Pair<MandazaCubic, Int>>()
        var remaining = curve
        var done = 0.0
        for (cut in cuts) {
            // Rescales the cut to the parameter of the piece still left. With cuts at 0.25 and
            // 0.5, the second split is at (0.5 - 0.25) / 0.75 = 1/3. This relies on cuts arriving
            // in ascending order.
            val k = (cut - done) / (1.0 - done)
            val halves = splitCubic(remaining, k)
            // Owner is read at the middle of the piece's original t-range, away from the cut,
            // which lies on a spoke.
            result += halves.first to petalAtT(curve, petals, (done + cut) / 2)
            remaining = halves.second
            done = cut
        }
        result += remaining to petalAtT(curve, petals, (done + 1.0) / 2)
        return result
    }

    private fun find(
        cuts: MutableList<Double>, curve: MandazaCubic, petals: Petals,
        lo: Double, loS: Int, hi: Double, hiS: Int, depth: Int,
    ) {
        if (loS == hiS) return
        // The 1e-6 width stops a 1/24 interval after about 16 halvings, so the depth limit rarely
        // decides.
        if (depth == 0 || hi - lo < 1e-6) { cuts += (lo + hi) / 2; return }
        val mid = (lo + hi) / 2
        val midS = petalAtT(curve, petals, mid)
        // Left half before right half keeps the cuts ascending, since the outer sampling also
        // moves forward in t.
        find(cuts, curve, petals, lo, loS, mid, midS, depth - 1)
        find(cuts, curve, petals, mid, midS, hi, hiS, depth - 1)
    }

    private fun point(c: MandazaCubic, t: Double): MandazaPoint {
        val u = 1 - t
        val a = u * u * u
        val b = 3 * u * u * t
        val d = 3 * u * t * t
        val e = t * t * t
        return MandazaPoint(
            a * c.start.x + b * c.control1.x + d * c.control2.x + e * c.end.x,
            a * c.start.y + b * c.control1.y + d * c.control2.y + e * c.end.y,
        )
    }

    /** Where a loop sits among its colours, 0..1; 0.5 for a single colour. */
    fun position(loop: MandazaLoop): Double =
        if (loop.colorTotal > 1) loop.colorIndex.toDouble() / (loop.colorTotal - 1) else 0.5

    /**
     * Position 0.5 with 4 bands gives 1.5, rounded to band 2.
     */
    fun band(position: Double, bands: Int): Int =
        (position.coerceIn(0.0, 1.0) * (bands - 1)).roundToInt().coerceIn(0, bands - 1)

    /** The palette for an app colour: an exact match when known, otherwise the nearest by
     *  squared RGB distance. */
    fun paletteFor(hue: Int): MandazaPalette {
        // Alpha is forced opaque so colours given without alpha still hit an exact key.
        val id = PALETTE_OF[0xFF000000.toInt() or hue]
            ?: PALETTE_OF.entries.minBy { rgbDistance(it.key, hue) }.value
        return MandazaPalettes.byId(id)
    }

    private fun rgbDistance(a: Int, b: Int): Int {
        val dr = ((a shr 16) and 0xFF) - ((b shr 16) and 0xFF)
        val dg = ((a shr 8) and 0xFF) - ((b shr 8) and 0xFF)
        val db = (a and 0xFF) - (b and 0xFF)
        // At most 3 · 255² = 195075, well within Int.
        return dr * dr + dg * dg + db * db
    }

    const val FALLBACK = 0.66
    const val NEAREST = 0.5

    private val QUARTERS = doubleArrayOf(0.0, 0.25, 0.5, 0.75, 1.0)
    private const val SAMPLES = 24
    private const val STEPS = 48
    private const val TRIES = 8

    /** Clearance probes: the label's four corners. */
    private val CORNERS = listOf(-1.0 to -1.0, 1.0 to -1.0, 1.0 to 1.0, -1.0 to 1.0)

    /** Sideways offsets tried in order, as fractions of the petal's half-width. */
    private val SIDES = listOf(0.0, 0.15, -0.15, 0.3, -0.3, 0.45, -0.45)

    /**
     * Fixed from the default EngineConfig, not from any config passed to mandala.
     */
    val SPEED: Double = drawDistanceAt(1.0, EngineConfig().drawSpeed)

    /** Draw-in time for [length], at most [cap]. */
    fun drawMs(length: Double, cap: Double): Double = min(max(0.0, length) / SPEED, cap)

    /** App colour to palette id. */
    private val PALETTE_OF: Map<Int, String> = linkedMapOf(
        Hues.VERMILLION to "ember",
        Hues.BLUE to "bioluminescent",
        Hues.REDDISH_PURPLE to "vaporwave",
        Hues.ORANGE to "sunset",
        Hues.BLUISH_GREEN to "canopy",
        Hues.SKY_BLUE to "dichromat",
        Hues.YELLOW to "risograph",
        Hues.GRAY to "terrain",
        Hues.WINE to "oxblood",
        Hues.PINK to "cyberpunk",
        Hues.BROWN to "amber",
        Hues.INDIGO to "aurora",
        Hues.FOREST to "canopy",
    )

}
