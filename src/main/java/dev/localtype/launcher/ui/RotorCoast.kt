package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Rotor

/**
 * A coast on [ring], starting at [from] and heading for [target].
 */
internal class RotorCoast(val ring: Rotor.Ring, val from: Float, val target: Int, val count: Int)
