package dev.localtype.launcher.core.mandala

/** A point on the canvas, in pixels; y grows downward. */
data class MandazaPoint(val x: Double, val y: Double)
