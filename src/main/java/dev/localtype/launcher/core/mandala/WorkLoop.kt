/*
 * Mutable holder for a loop's closed flag, start dot, dot pairs and curves.
 */
package dev.localtype.launcher.core.mandala

internal class WorkLoop {
    var closed = false
    var start: Dot? = null
    val pairs = mutableListOf<Pair<Dot, Dot>>()
    var curves = listOf<MandazaCubic>()
}
