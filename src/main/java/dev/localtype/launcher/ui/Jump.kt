/*
 * Immutable record of four values, compared by value as a data class.
 */
package dev.localtype.launcher.ui

internal data class Jump(val serial: Int, val line: Int, val moving: Boolean, val landed: Int)
