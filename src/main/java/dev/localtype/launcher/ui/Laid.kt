package dev.localtype.launcher.ui

// Layout measurements: the column width and the per-row heights and pitch.
internal class Laid(
    val width: Int,
    val heights: DoubleArray,
    val pitch: DoubleArray,
    val loops: Boolean,
    val noteHeight: Double,
)
