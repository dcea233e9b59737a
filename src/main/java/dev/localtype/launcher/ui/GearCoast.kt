package dev.localtype.launcher.ui

/** A released gear coasting from position [from] to the index [target]. */
internal class GearCoast(val from: Float, val target: Int)
