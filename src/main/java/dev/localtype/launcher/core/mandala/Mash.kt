/*
 * Turns a string seed into a repeatable stream of doubles in [0, 1): the constructor folds each
 * seed code point into a 32-bit state, and every draw folds in a fixed value.
 */
package dev.localtype.launcher.core.mandala

import kotlin.math.floor

/** Seeded Mash pseudo-random number generator. */
internal class Mash(seed: String) {
    private var state = 0xEFC8_249DL

    init {
        seed.codePoints().forEach { absorb(it.toLong()) }
    }

    private fun absorb(value: Long) {
        val decimal =
            ((state + value) and 0xFFFF_FFFFL)
                .toDouble() * 0.02519603282416938
        val whole = decimal.toLong() and 0xFFFF_FFFFL
        val fraction = decimal - whole
        val next = fraction * whole
        val nextWhole = next.toLong() and 0xFFFF_FFFFL
        val nextFraction = next - nextWhole
        state = (nextWhole + (nextFraction * 4_294_967_296.0).toLong()) and 0xFFFF_FFFFL
    }

    fun next(): Double {
        absorb(65L)
        // The factor is 2 to the power -32, so the 32-bit state maps into [0, 1).
        return state * 2.3283064365386963e-10
    }

    fun int(maximum: Int): Int =
        if (maximum <= 0) 0 else floor(next() * maximum).toInt()

    fun between(minimum: Double, maximum: Double): Double =
        minimum + next() * (maximum - minimum)
}
