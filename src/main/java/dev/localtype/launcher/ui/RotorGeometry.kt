package dev.localtype.launcher.ui

import androidx.compose.ui.geometry.Offset
import dev.localtype.launcher.core.Rotor

/**
 * Layout of a dial: its reach, the group and app counts and their half-steps.
 */
internal class RotorGeometry(
    val dial: Rotor.Dial,
    val reach: Float,
    val groups: Int,
    val apps: Int,
    val groupHalf: Double,
    val appHalf: Double,
) {
    /**
     * Recomputed from [dial] on every read, since nothing is cached.
     */
    val center: Offset get() = Offset(dial.cx.toFloat(), dial.cy.toFloat())
}
