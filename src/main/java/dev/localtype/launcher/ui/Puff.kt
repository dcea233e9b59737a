/*
 * Holds an immutable pair of a Long time-like marker and Float share.
 */
package dev.localtype.launcher.ui

internal class Puff(val at: Long, val share: Float)
