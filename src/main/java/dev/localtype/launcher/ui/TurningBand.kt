package dev.localtype.launcher.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Rose
import dev.localtype.launcher.system.HomeSettings.TurningRing
import kotlin.math.abs
import kotlin.random.Random

/**
 * Finishes for the band between the dial's outer rim and the bezel: nothing
 * (PLAIN), a gray annulus (GRAY), or a turned metal frame (BRASS/STEEL).
 * Call inside a Canvas/DrawScope at the ring centre; [inner]/[outer] are the
 * band's inner/outer radius in px.
 */
internal object TurningBand {

    val EXTRA: Dp = 3.dp

    /**
     * The first and last stops match, so the sweep gradient has no seam where it wraps from 360°
     * back to 0°.
     */
    private val BRASS: List<Color> = listOf(
        Color(0xFFF0DEA8), Color(0xFF7A5D28), Color(0xFFF6EAD0),
        Color(0xFFA07F38), Color(0xFFD8BE7E), Color(0xFF6E5220),
        Color(0xFFEFE2AC), Color(0xFF8C6D2E), Color(0xFFF0DEA8),
    )

    private val STEEL: List<Color> = listOf(
        Color(0xFFF1F4F5), Color(0xFF6C747A), Color(0xFFF7FAFC),
        Color(0xFF9CA7AF), Color(0xFFD6DDE1), Color(0xFF626B73),
        Color(0xFFEAF0F4), Color(0xFF88939B), Color(0xFFF1F4F5),
    )

    val ENGRAVE: Color = Color(0xFF3A2A0C)
    val CATCH: Color = Color(0x80FFF4D6)
    val BLADE: Color = Color(0xFF5A4318)

    fun gray(p: Palette) = lerp(p.background, p.text, if (p.dark) 0.24f else 0.09f)

    /** Angle step between knurl lines; 440 steps make one full turn. */
    private const val KNURL_STEP = 0.014279966607226332

    private val KNURL: Dp = 3.dp
    /** Pitch of the machine-turning rings. */
    private val SPIN: Dp = 1.1.dp

    /** Signed alpha per turning ring: positive lightens, negative darkens.
     * Fixed seed, built once. */
    private val spins: List<Float> = run {
        // A fixed seed gives the same light and dark ring pattern on every draw, so the turning
        // does not flicker between frames. Each alpha falls in [0.025, 0.085).
        val r = Random(7)
        List(256) { (if (r.nextBoolean()) 1f else -1f) * (r.nextFloat() * 0.060f + 0.025f) }
    }

    /** Whether the finish is drawn as a turned metal frame. */
    fun metal(finish: TurningRing) =
        finish == TurningRing.BRASS || finish == TurningRing.STEEL

    fun ink(finish: TurningRing) = if (finish == TurningRing.STEEL)
        Color(0xFF172127) else ENGRAVE // STEEL: cool midnight blue-black

    fun `catch`(finish: TurningRing) = if (finish == TurningRing.STEEL)
        Color(0xB3FFFFFF) else CATCH // STEEL: translucent white

    fun blade(finish: TurningRing) = if (finish == TurningRing.STEEL)
        Color(0xFF303E46) else BLADE // STEEL: blued steel

    fun DrawScope.band(
        p: Palette,
        finish: TurningRing,
        center: Offset,
        inner: Float,
        outer: Float,
        turned: Double,
    ) {
        when (finish) {
            TurningRing.PLAIN -> Unit
            TurningRing.GRAY -> grayBand(p, center, inner, outer)
            TurningRing.BRASS, TurningRing.STEEL ->
                metalBand(center, inner, outer, turned, finish)
        }
    }

    fun DrawScope.grayBand(
        p: Palette,
        center: Offset,
        inner: Float,
        outer: Float,
    ) {
        // An empty or inverted band draws nothing. Compose treats a zero-width Stroke as a
        // hairline, so without this return it would still draw a line.
        if (outer <= inner) return

        // Gray annulus, then a hairline on each edge.
        drawCircle(
            gray(p),
            radius = (inner + outer) / 2f,
            center = center,
            style = Stroke(width = outer - inner),
        )

        val hairline = 1f
        drawCircle(
            p.hairline,
            radius = inner,
            center = center,
            style = Stroke(width = hairline.dp.toPx()),
        )
        drawCircle(
            p.hairline,
            radius = outer,
            center = center,
            style = Stroke(width = hairline.dp.toPx()),
        )
    }

    /** Turned metal frame: sweep face, turning rings, knurled outer edge. */
    fun DrawScope.metalBand(
        center: Offset,
        inner: Float,
        outer: Float,
        turned: Double,
        finish: TurningRing,
    ) {
        if (outer <= inner) return
        val width = outer - inner
        val mid = (inner + outer) / 2f
        // [0] rim shadow: 6 black rings shifted down, fading outward.
        val shift = 1.5.dp.toPx()
        for (i in 1..6) {
            drawCircle(
                Color.Black.copy(alpha = (7 - i) * 0.16f / 6f),
                radius = outer + i * 0.7.dp.toPx(),
                center = center + Offset(0f, shift),
                style = Stroke(width = 1.dp.toPx()),
            )
        }
        // [1] front face: metal sweep across the ring stroke, with the canvas
        // rotated by -120° around the centre.
        val previous = drawContext.size
        // Save and restore sit in try/finally so the rotation cannot leak into later steps, even
        // if drawing throws. Rotating moves only where the colour stops fall, because the circle
        // itself is symmetric.
        drawContext.canvas.save()
        try {
            drawContext.transform.rotate(-120f, center)
            drawCircle(
                Brush.sweepGradient(
                    if (finish == TurningRing.STEEL) STEEL else BRASS, center,
                ),
                radius = mid,
                center = center,
                style = Stroke(width = width),
            )
        } finally {
            drawContext.canvas.restore()
            // Put back the size saved before the transform.
            drawContext.size = previous
        }
        // [2] machine turning: concentric rings every SPIN, each lightened or
        // darkened by its entry in spins.
        val ribPitch = SPIN.toPx()
        // The first ring is half a pitch inside, so each ring is centred in its own pitch cell. At
        // density 2 the pitch is 2.2px, so the first ring sits at inner + 1.1px. A stroke of 0.6
        // pitch leaves a gap between rings.
        var r = inner + ribPitch / 2f
        var ringIndex = 0
        while (r < outer) {
            // The modulo reuses the 256 entries when a wide band needs more rings.
            val sign = spins[ringIndex % spins.size]
            drawCircle(
                (if (sign > 0f) Color.White else Color.Black).copy(alpha = abs(sign)),
                radius = r,
                center = center,
                style = Stroke(width = ribPitch * 0.6f),
            )
            r += ribPitch
            ringIndex++
        }
        // [3] light from above, shade below, over the whole ring.
        drawCircle(
            Brush.verticalGradient(
                0f to Color(if (finish == TurningRing.STEEL) 0x52FFFFFF else 0x52FFFAE4),
                0.42f to Color.Transparent,
                0.6f to Color.Transparent,
                1f to Color(0x57000000),
                startY = center.y - outer,
                endY = center.y + outer,
            ),
            radius = mid,
            center = center,
            style = Stroke(width = width),
        )
        // [4] knurled outer edge: 440 short radial lines, alternating catch-light and ink.
        val knurl = KNURL.toPx()
        val knurlWidth = 1.dp.toPx() * 0.7f
        for (i in 0 until 440) {
            // Adding turned rotates every knurl line together, so the edge turns with the ring.
            // The angles are in radians, because KNURL_STEP × 440 = 2π.
            val angle = i * KNURL_STEP + turned
            val (startX, startY) = Rose.point((outer - knurl).toDouble(), angle)
            val (endX, endY) = Rose.point(outer.toDouble(), angle)
            val color = if (i % 2 == 0) `catch`(finish).copy(alpha = 0.34f)
            else ink(finish).copy(alpha = 0.5f)
            drawLine(
                color,
                center + Offset(startX.toFloat(), startY.toFloat()),
                center + Offset(endX.toFloat(), endY.toFloat()),
                knurlWidth,
            )
        }
        // [5] edge lines: inner shadow and catch-light, knurl root, outer catch-light and ink.
        drawCircle(Color(0x73000000), radius = inner + 0.75.dp.toPx(), center = center, style = Stroke(width = 1.5.dp.toPx()))
        drawCircle(`catch`(finish).copy(alpha = 0.2f), radius = inner + 2.dp.toPx(), center = center, style = Stroke(width = 1.dp.toPx()))
        drawCircle(ink(finish).copy(alpha = 0.4f), radius = outer - knurl, center = center, style = Stroke(width = 0.75.dp.toPx()))
        drawCircle(`catch`(finish).copy(alpha = 0.5f), radius = outer - 0.5.dp.toPx(), center = center, style = Stroke(width = 1.dp.toPx()))
        drawCircle(ink(finish).copy(alpha = 0.4f), radius = outer, center = center, style = Stroke(width = 0.5.dp.toPx()))
    }

    /**
     * Engraved line from [a] to [b]: a catch-light copy shifted down by 0.6dp,
     * then the ink line on top.
     */
    fun DrawScope.engrave(
        a: Offset,
        b: Offset,
        width: Float,
        finish: TurningRing = TurningRing.BRASS,
    ) {
        val e = 0.6.dp.toPx()
        // The light copy is drawn first and shifted down, so only a thin lip shows below the ink
        // line.
        drawLine(`catch`(finish), a + Offset(0f, e), b + Offset(0f, e), width)
        drawLine(ink(finish), a, b, width)
    }

}
