package dev.localtype.launcher.core.mandala

/** A mandala grown for a [width]×[height] canvas, centred on it, [radius] to its outer ring. */
data class GeneratedMandaza(
    val width: Double,
    val height: Double,
    val radius: Double,
    val loops: List<MandazaLoop>,
)
