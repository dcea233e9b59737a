package dev.localtype.launcher.core

import java.util.Locale
import kotlin.math.pow
import kotlin.math.sign

/**
 * Hue colors: each line keyword maps to one fixed palette color, and a
 * grid group takes its hand hue, else its line's color. Also holds the
 * WCAG luminance/contrast helpers and the dominant-color picker for icons.
 */
object Hues {
    // Okabe-Ito palette.
    const val BLUE: Int = 0xFF0072B2.toInt()
    const val SKY_BLUE: Int = 0xFF56B4E9.toInt()
    const val BLUISH_GREEN: Int = 0xFF009E73.toInt()
    const val YELLOW: Int = 0xFFF0E442.toInt()
    const val VERMILLION: Int = 0xFFD55E00.toInt()
    const val REDDISH_PURPLE: Int = 0xFFCC79A7.toInt()
    const val ORANGE: Int = 0xFFE69F00.toInt()

    // Further hues for the remaining built-in lines.
    const val PINK: Int = 0xFFFFAABB.toInt() // News
    const val BROWN: Int = 0xFF8C510A.toInt() // Money
    const val FOREST: Int = 0xFF2D6A4F.toInt() // Health

    const val GRAY: Int = 0xFF8C8C8C.toInt() // Tools

    const val WINE: Int = 0xFF882255.toInt() // Social

    const val INDIGO: Int = 0xFF332288.toInt() // Shopping

    // The built-in line keywords and their fixed hues.
    private val lines: Map<String, Int> = mapOf(
        "Talk" to VERMILLION,
        "Web" to BLUE,
        "Pictures" to REDDISH_PURPLE,
        "Media" to ORANGE,
        "Places" to BLUISH_GREEN,
        "Plan" to SKY_BLUE,
        "Play" to YELLOW,
        "Tools" to GRAY,
        "Social" to WINE,
        "News" to PINK,
        "Money" to BROWN,
        "Shopping" to INDIGO,
        "Health" to FOREST,
    )

    // Hues an unknown line name is hashed onto.
    private val cycle: List<Int> = listOf(
        VERMILLION, BLUE, REDDISH_PURPLE, ORANGE, BLUISH_GREEN, SKY_BLUE, YELLOW,
    )

    /** A line's palette hue. */
    fun ofKind(kind: AppKind): Int = lines.getValue(kind.line)

    fun ofLine(name: String): Int? {
        if (name == "Other") return null // the reserved "Other" line takes no hue
        lines[name]?.let { return it } // a built-in line: fixed hue
        // A custom line: a stable pick from the cycle, derived from the
        // lowercased name's hash.
        val h = name.lowercase(Locale.ROOT).hashCode()
        // Masking the sign bit keeps the index non-negative even for a negative hash, including
        // Int.MIN_VALUE, which abs() would leave negative. The same name in any case always gets
        // the same hue.
        return cycle[(h and Int.MAX_VALUE) % cycle.size]
    }

    /** A grid group's color: `other` groups have none; a hand `hue` wins;
     *  otherwise the hue of the line named by `name`. */
    fun ofGroup(group: Group): Int? = when {
        group.other -> null
        group.hue != null -> group.hue
        else -> ofLine(group.name)
    }

    // WCAG 2.x relative luminance and contrast ratio over 0xAARRGGBB
    // ints (alpha ignored).
    private fun luminanceChannel(c: Int): Double {
        val s = c / 255.0
        return if (s <= 0.03928) s / 12.92 else ((s + 0.055) / 1.055).pow(2.4)
    }

    /** WCAG relative luminance of 0xAARRGGBB. */
    fun luminance(color: Int): Double = 0.2126 * luminanceChannel((color shr 16) and 0xff) +
        0.7152 * luminanceChannel((color shr 8) and 0xff) +
        0.0722 * luminanceChannel(color and 0xff)

    /** WCAG contrast ratio between two 0xAARRGGBB colors. */
    fun contrast(a: Int, b: Int): Double {
        val la = luminance(a)
        val lb = luminance(b)
        // The 0.05 flare term bounds the ratio to 1..21. White on black gives (1+0.05)/(0+0.05) =
        // 21.
        return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
    }

    /** Linear blend of 0xAARRGGBB [a] toward [b] by [t]; the result is
     * always opaque, since only the color channels are blended. */
    fun mix(a: Int, b: Int, t: Double): Int {
        fun channel(shift: Int): Int {
            val ca = (a shr shift) and 0xff
            val cb = (b shr shift) and 0xff
            // Clamped so a t outside 0..1 still gives a valid channel.
            return (ca + t * (cb - ca)).toInt().coerceIn(0, 255)
        }

        return (0xff shl 24) or (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
    }

    /**
     * [color] moved until it reads against [background] at contrast >=
     * [ratio] -- the smallest tilt toward white (dark background) or black
     * (light background), so the hue survives. 4.5 is WCAG AA normal.
     * Already-readable colors pass through unchanged, made opaque.
     */
    fun readable(color: Int, background: Int, ratio: Double = 4.5): Int {
        val opaque = color or (0xff shl 24)
        if (contrast(opaque, background) >= ratio) return opaque
        // Dark text goes on a light background and light text on a dark one. Against a mid
        // background, even pure white may fall short of the ratio.
        val toward = if (luminance(background) > 0.5) 0xff000000.toInt() else 0xffffffff.toInt()
        var lo = 0.0
        var hi = 1.0
        // hi only ever moves to a blend that passed, so hi ends on the passing side. If no tested
        // blend passes, hi stays 1 (pure black or white). Twenty-four halvings narrow the bracket
        // far below one channel step of 1/255.
        repeat(24) { // bisect the blend amount
            val t = (lo + hi) / 2
            if (contrast(mix(opaque, toward, t), background) >= ratio) hi = t else lo = t
        }
        return mix(opaque, toward, hi)
    }

    /**
     * The dominant opaque color of a pixel buffer, or `null`. Opaque pixels
     * (alpha >= 200) that are saturated (>= 0.25) and bright enough (value
     * >= 0.2) vote into 24 hue bins, weighted by saturation*value. The
     * heaviest bin must weigh at least 0.06 per opaque pixel, or there is no
     * dominant color; the winner is the weighted average of its pixels.
     */
    fun dominant(pixels: IntArray): Int? {
        val weight = DoubleArray(24)
        val sumR = DoubleArray(24)
        val sumG = DoubleArray(24)
        val sumB = DoubleArray(24)
        var opaque = 0
        for (px in pixels) {
            // ushr reads alpha as 0..255; shr would make alpha >= 128 negative.
            if ((px ushr 24) < 200) continue
            opaque++
            val r = (px shr 16) and 0xff
            val g = (px shr 8) and 0xff
            val b = px and 0xff
            val mx = maxOf(r, g, b)
            val mn = minOf(r, g, b)
            // A black pixel has mx 0, so saturation is 0 instead of a division by zero.
            val sat = if (mx == 0) 0.0 else (mx - mn).toDouble() / mx
            if (sat < 0.25 || (mx / 255.0) < 0.2) continue
            var h: Double
            if (mx == mn) {
                h = 0.0
            } else if (mx == r) {
                h = (g - b).toDouble() / (mx - mn)
                h %= 6
                // Kotlin's % keeps the dividend's sign, so a negative red-branch hue is wrapped
                // into 0..6 before scaling to degrees.
                if (h != 0.0 && sign(h) != sign(6.0)) h += 6
                h *= 60
            } else if (mx == g) {
                h = (b - r).toDouble() / (mx - mn)
                h = (h + 2) * 60
            } else {
                h = (r - g).toDouble() / (mx - mn)
                h = (h + 4) * 60
            }
            // Each bin spans 15 degrees, so 200 degrees gives 200/360*24 = 13.3, which is bin 13.
            // The clamp keeps a rounding edge inside 0..23.
            val bin = (h / 360 * 24).toInt().coerceIn(0, 23)
            val w = sat * (mx / 255.0)
            weight[bin] += w
            sumR[bin] += w * r
            sumG[bin] += w * g
            sumB[bin] += w * b
        }
        // With no opaque pixels every bin is 0, and maxBy would otherwise pick bin 0.
        if (opaque == 0) return null
        val best = weight.indices.maxBy { weight[it] }
        val w = weight[best]
        // For example, 100 opaque pixels need a winning weight of at least 6.
        if (w < 0.06 * opaque) return null
        // Dividing by the bin weight cancels the weights, so each channel stays within 0..255.
        val r = (sumR[best] / w).toInt()
        val g = (sumG[best] / w).toInt()
        val b = (sumB[best] / w).toInt()
        return (0xff shl 24) or (r shl 16) or (g shl 8) or b
    }
}
