package dev.localtype.launcher.ui

/**
 * Where the ring was last left, by key.
 */
internal object GearMemory {
    /** The key [item] was recorded for. */
    var key: String? = null
    /**
     * As an object, this is shared by every gear in the process; item only applies while key
     * matches.
     */
    var item: Int = 0
}
