/*
 * Holds a loop with its measured curves and their summed length.
 */
package dev.localtype.launcher.core.mandala

data class PreparedLoop(val source: MandazaLoop, val curves: List<PreparedCurve>, val totalLength: Double)
