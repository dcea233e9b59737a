package dev.localtype.launcher.core

object GroupRoutes {

    /**
     * The label of the group at [index]: a letter from A to Z, and past Z the group's
     * number counted from one.
     */
    fun letter(index: Int): String =
        if (index < 26) ('A' + index).toString() else (index + 1).toString()

    /**
     * The line colour for a route and the colour of the letter printed on it. The line is
     * first made to stand out against the paper; if neither paper nor ink reads well enough
     * on it, the line is pushed further from the paper and the letter is printed in paper.
     */
    fun lineColors(color: Int, paper: Int, ink: Int): Pair<Int, Int> {
        // The line only needs 3.0 against paper; the letter printed on it is held to the higher
        // 4.5.
        val line = Hues.readable(color, paper, 3.0)
        val letter = letterOn(line, paper, ink)
        if (Hues.contrast(letter, line) >= 4.5) return line to letter
        // The letter is paper here, so the line is moved to 4.5 from paper, the same bar the
        // letter needed.
        return Hues.readable(line, paper, 4.5) to paper
    }

    /**
     * The colour a route letter is printed in on this line: whichever of paper and ink has
     * the higher contrast against it, paper on a tie.
     */
    fun letterOn(edge: Int, paper: Int, ink: Int): Int =
        if (Hues.contrast(paper, edge) >= Hues.contrast(ink, edge)) paper else ink
}
