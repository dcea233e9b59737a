package dev.localtype.launcher.core.today

/**
 * Relative weight of each [Part]; evenly split by default.
 */
data class Weights(
    val time: Double = 0.25,
    val follows: Double = 0.25,
    val recent: Double = 0.25,
    val lately: Double = 0.25,
) {
    operator fun get(p: Part): Double = when (p) {
        Part.TIME -> time
        Part.FOLLOWS -> follows
        Part.RECENT -> recent
        Part.LATELY -> lately
    }

    /** The heaviest part; ties go to the earliest entry. */
    val strongest: Part get() = Part.entries.maxBy(::get)

    companion object {
        /** Frozen weights. */
        val FIXED = Weights(0.45, 0.40, 0.15, 0.0)
        fun of(w: Map<Part, Double>) = Weights(w.getValue(Part.TIME), w.getValue(Part.FOLLOWS), w.getValue(Part.RECENT), w.getValue(Part.LATELY))
    }
}
