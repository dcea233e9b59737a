package dev.localtype.launcher.core

import kotlin.math.roundToInt

/**
 * The text bar's colour — made to read over the pages it can stand on.
 *
 * Pure core — contrast, luminance and the search are testable off the device.
 */
object BarInk {
    /** What a bar glyph has to clear against its page: WCAG AA for text. */
    const val RATIO = 4.5

    /**
     * The colour the bar's glyphs draw in. A text colour that can't clear the ratio on every page
     * is kept as it is, made opaque; otherwise it is mixed toward the background as far as it can
     * go while it still reads.
     */
    fun of(
        text: Int,
        background: Int,
        scrim: Int? = null,
        ratio: Double = RATIO,
    ): Int {
        val shown = pages(background, scrim)

        fun reads(color: Int): Boolean {
            val lum = Hues.luminance(color)
            // A colour lighter than one page and darker than another has to sit beyond all of
            // them instead.
            if (shown.any { Hues.luminance(it) < lum } && shown.any { Hues.luminance(it) > lum }) return false
            return shown.all { Hues.contrast(color, it) >= ratio }
        }

        // The text colour's own alpha is discarded here.
        val token = OPAQUE or text
        // Text that can't read even at full strength is returned unchanged rather than mixed.
        if (!reads(token)) return token
        // Bisects the share of the text in the mix for the smallest one that still reads.
        var lo = 0.0
        var hi = 1.0
        // 24 halvings narrow the share to within 2^-24, finer than one 8-bit channel step.
        repeat(24) {
            val mid = (lo + hi) / 2
            if (reads(Hues.mix(background, text, mid))) hi = mid else lo = mid
        }
        // hi, not mid: hi only moves to a share that was seen to read.
        return Hues.mix(background, text, hi)
    }

    /**
     * The pages the bar stands on: the background itself, or, under a scrim, the scrim over black
     * and over white.
     */
    fun pages(
        background: Int,
        scrim: Int?,
    ): List<Int> =
        if (scrim == null) listOf(background or OPAQUE) else listOf(over(scrim, BLACK), over(scrim, WHITE))

    /** Source over an opaque backdrop, per channel. */
    fun over(top: Int, under: Int): Int {
        // Only the top's alpha is used. The backdrop's alpha byte is ignored. For example,
        // 0x80000000 over white: alpha 128/255, each channel 255 − 128 = 127, giving 0xFF7F7F7F.
        val alpha = (top ushr 24) / 255.0

        /** One channel, one place the rounding lives. */
        fun channel(shift: Int): Int =
            (((top shr shift) and 0xFF) * alpha + ((under shr shift) and 0xFF) * (1 - alpha)).roundToInt().coerceIn(0, 255)

        return OPAQUE or
            (channel(16) shl 16) or
            (channel(8) shl 8) or
            channel(0)
    }

    private const val BLACK = 0xFF000000.toInt()
    private const val OPAQUE = 0xFF000000.toInt()
    private const val WHITE = 0xFFFFFFFF.toInt()
}
