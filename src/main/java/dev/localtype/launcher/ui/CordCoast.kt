package dev.localtype.launcher.ui

// Start position and target knot of a cord coast.
internal class CordCoast(
    val from: Float,
    val target: Int,
)
