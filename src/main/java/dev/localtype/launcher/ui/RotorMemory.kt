package dev.localtype.launcher.ui

/** Last group and app position of the rotor, kept for the lifetime of the process. */
internal object RotorMemory {
    /**
     * These are plain fields, not Compose state, so changing them triggers no recomposition.
     */
    var group: String? = null
    var app: Int = 0
}
