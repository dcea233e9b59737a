package dev.localtype.launcher.ui

/**
 * A plain mutable holder, not Compose state.
 */
internal class RotorGeometryRef {
    /**
     * Writes here never trigger recomposition. Stays null until a geometry is stored.
     */
    var value: RotorGeometry? = null
}
