package dev.localtype.launcher.core.mandala

/** One cubic Bézier curve from [start] to [end]. */
data class MandazaCubic(
    val start: MandazaPoint,
    val control1: MandazaPoint,
    val control2: MandazaPoint,
    val end: MandazaPoint,
)
