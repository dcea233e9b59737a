package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Radial

/**
 * The ring cache: a drawn ring is valid only while the opening it answers, the room beside it, and
 * the number of places on it all hold.
 */
internal class RingMemo {
    private var key: Triple<Opening, Int, Radial.Room>? = null
    private var ring: Radial.Ring? = null

    fun get(
        at: Opening,
        places: Int,
        room: Radial.Room,
        make: () -> Radial.Ring,
    ): Radial.Ring {
        val k = Triple(at, places, room)
        // Only the last ring is kept. A change to the opening, places or room rebuilds it.
        ring?.let { if (key == k) return it }
        val r = make()
        // Set only after make returns, so a throwing make leaves the previous ring in place.
        key = k
        ring = r
        return r
    }
}
