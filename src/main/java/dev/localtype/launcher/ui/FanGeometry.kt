package dev.localtype.launcher.ui

/** Fan layout: card count, spacing, slip width and visible slots.
 *  [windowed] when some, but not all, cards fit the slots. */
internal class FanGeometry {
    var count = 0; var step = 0f; var slipW = 0f; var slots = 0
    /**
     * E.g. 3 slots, 5 cards: true; 0 slots, or 5 of 5: false.
     */
    val windowed: Boolean get() = slots in 1 until count
}
