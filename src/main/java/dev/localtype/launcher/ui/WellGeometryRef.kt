package dev.localtype.launcher.ui

/**
 * One plain holder for the current [WellGeometry]; not snapshot state, so
 * writing it doesn't trigger recomposition.
 */
internal class WellGeometryRef { var value: WellGeometry? = null }
