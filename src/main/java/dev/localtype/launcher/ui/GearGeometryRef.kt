package dev.localtype.launcher.ui

/** Plain, non-observable holder for the current [GearGeometry]. */
internal class GearGeometryRef { var value: GearGeometry? = null }
