package dev.localtype.launcher.core.mandala

/** One traceable loop of cubic curves. */
data class MandazaLoop(
    val curves: List<MandazaCubic>,
    /** Position of this loop's colour. */
    val colorIndex: Int,
    /** How many loops share this colour. */
    val colorTotal: Int,
)
