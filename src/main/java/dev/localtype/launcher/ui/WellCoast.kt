package dev.localtype.launcher.ui

/** A coast starting at [from] toward the letter at index [target]. */
internal class WellCoast(val from: Float, val target: Int)
