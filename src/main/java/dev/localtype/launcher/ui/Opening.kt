package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Radial

/**
 * A point a ring opens at, with the hand and finger read there; [hand] may be null.
 */
internal data class Opening(
    val x: Double,
    val y: Double,
    val hand: Radial.Hand?,
    val finger: Double,
    val size: Int,
)
