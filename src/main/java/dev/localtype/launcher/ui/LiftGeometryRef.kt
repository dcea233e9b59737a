package dev.localtype.launcher.ui

/** The strip’s geometry, or null while there is none. */
internal class LiftGeometryRef {
    /**
     * Starts null; readers must handle null until a geometry is assigned.
     */
    var value: LiftGeometry? = null
}
