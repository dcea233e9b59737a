/*
 * Bundles a line, a stop and a height as one immutable row value.
 */
package dev.localtype.launcher.core

internal class TransitMapColumnsRow(
    val line: Int,
    val stop: Int,
    val height: Float,
)
