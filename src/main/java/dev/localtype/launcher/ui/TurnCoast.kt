package dev.localtype.launcher.ui

/** A finger-off throw: [disc] tells whether it moves the disc rather than
 * the ring, [from] is where it starts and [target] the slot it ends on,
 * out of [count] slots; [wraps] tells whether it may wrap around. */
internal class TurnCoast(val disc: Boolean, val from: Float, val target: Int, val count: Int, val wraps: Boolean)
