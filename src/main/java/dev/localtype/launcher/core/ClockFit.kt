package dev.localtype.launcher.core

/**
 * How the clock's size follows the size step and the room it has.
 *
 * Pure: no glyph is touched, no pixel rendered.
 */
object ClockFit {

    /** How much one step grows or shrinks the clock. */
    const val STEP = 0.15f

    /** Cap on [fill]: at most this many times the natural size,
     *  before the step is applied. */
    const val FILL_MOST = 2.5f

    /** The multiplier a step buys, both ways, clamped to -2..2. */
    fun scale(step: Int): Float = 1f + step.coerceIn(-2, 2) * STEP

    /** The step in words; steps past either end read as the end. */
    fun sizeWords(step: Int): String = when (step.coerceIn(-2, 2)) {
        2 -> "Two steps larger"
        1 -> "One step larger"
        -1 -> "One step smaller"
        -2 -> "Two steps smaller"
        else -> "Steady size"
    }

    /** The face's own number of lines --- three for digits, four
     *  for words. */
    fun ownLines(face: ClockSetup.Face): Int =
        if (face == ClockSetup.Face.WORDS) 4 else 3

    /** The line count a clock renders at: the shape's count where it
     *  brings one, else the face's own; for WORDS never more than
     *  [homeMost] when that is given. */
    fun lines(
        face: ClockSetup.Face,
        shape: ClockSetup.Shape,
        homeMost: Int? = null,
    ): Int {
        // A shape's own line count wins over the face's; only when it has none does the face
        // decide.
        val own = shape.lines ?: ownLines(face)
        // homeMost limits only WORDS; digit faces keep their count whatever homeMost is.
        return if (face == ClockSetup.Face.WORDS && homeMost != null) minOf(own, homeMost)
               else own
    }

    /** The shape with a line count taken. The face's own count, or a
     *  count outside [ClockSetup.Shape.LINES], is stored as absence. */
    fun withLines(face: ClockSetup.Face, shape: ClockSetup.Shape, lines: Int): ClockSetup.Shape =
        shape.copy(
            lines = lines.takeIf { it != ownLines(face) && it in ClockSetup.Shape.LINES },
        )

    /** Steady size for a bare font: its natural size grown by the
     *  step, capped by [fits] and floored at [floor] (but never above
     *  the scaled natural size). */
    fun steady(natural: Float, fits: Float, step: Int, floor: Float = 0f): Float =
        minOf(natural * scale(step), fits).coerceAtLeast(minOf(floor, natural * scale(step)))

    /** Fill size for a plain clock ribbon: [fits], shrunk by a smaller
     *  step, capped at [FILL_MOST] times [natural], grown by a larger
     *  step. */
    fun fill(fits: Float, natural: Float, step: Int): Float {
        // scale clamps the step, so up always lies in 0.7..1.3.
        val up = scale(step)
        // A smaller step scales fits, a larger one only raises the cap: fits 300, natural 100
        // gives 250 at step 0 and 300 at step 2 (cap 325).
        return minOf(fits * minOf(1f, up), natural * FILL_MOST * maxOf(1f, up))
    }

    /** The narrowest of [texts] by summed character [width]; null when
     *  there are none. */
    fun narrowest(texts: Collection<String>, width: (Char) -> Float): String? =
        texts.minByOrNull { text -> text.sumOf { width(it).toDouble() } }

    /**
     * Size that makes [measured] fill [room] when it rendered [at]
     * ([Float.MAX_VALUE] when nothing has measured).
     */
    fun fitting(at: Float, measured: Float, room: Float): Float =
        if (measured <= 0f) Float.MAX_VALUE else at * room / measured

}
