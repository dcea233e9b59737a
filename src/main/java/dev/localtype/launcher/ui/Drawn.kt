package dev.localtype.launcher.ui

import androidx.compose.ui.graphics.Path

import dev.localtype.launcher.core.Mandaza
import dev.localtype.launcher.core.mandala.GeneratedMandaza

/** A generated mandala together with its petals, pieces and the paths drawn from it. */
internal class Drawn(
    val art: GeneratedMandaza,
    val petals: Mandaza.Petals,
    val pieces: List<Mandaza.Piece>,
    val byPetal: List<List<Int>>,
    val step: IntArray,
    val paths: List<Path>,
    val bands: List<List<Path>>,
    val spokes: List<Path>,
    val longest: Double,
    val longestIn: DoubleArray,
)
