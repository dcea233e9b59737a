package dev.localtype.launcher.ui

/** Mutable holder for the current [TurnGeometry]. */
internal class GeometryRef {
    /**
     * This stays null until a geometry is first stored, so readers must handle null.
     */
    var value: TurnGeometry? = null
}
