/*
 * Holds a named list of opaque ARGB colours and maps a 0..1 value to a colour by blending the two
 * neighbouring entries channel by channel.
 */
package dev.localtype.launcher.core.mandala

data class MandazaPalette(
    val id: String,
    val name: String,
    /** Ordered node colours, 0xAARRGGBB. */
    val colors: List<Long>,
) {
    /**
     * Node colour at [value] in 0..1, linearly interpolated across
     * [colors] in RGB.
     */
    fun colorAt(value: Double): Long {
        // Capping just below 1 keeps upper inside the list: with five colours, 1.0 gives pos
        // 3.99996, so lower is 3 and upper is 4.
        val v = value.coerceIn(0.0, 0.99999)
        val pos = v * (colors.size - 1)
        val lower = pos.toInt()
        val upper = lower + 1
        val t = pos - lower
        return lerp(colors[lower], colors[upper], t)
    }

    private fun lerp(a: Long, b: Long, t: Double): Long {
        fun channel(color: Long, shift: Int) =
            ((color shr shift) and 0xFF).toDouble()

        fun mix(shift: Int): Long {
            val av = channel(a, shift)
            val bv = channel(b, shift)
            return (av + (bv - av) * t).toLong().coerceIn(0, 255)
        }
        return 0xFF_000000L or
            (mix(16) shl 16) or
            (mix(8) shl 8) or
            mix(0)
    }
}
