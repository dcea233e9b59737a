package dev.localtype.launcher.core.mandala

data class EngineConfig(
    /** Stroke width per 30 px of radius. */
    val lineWidth: Double = 0.5,
    /** Draw-in speed, 0..1; see drawDistanceAt. */
    val drawSpeed: Double = 0.5,
    /** How many times the pattern repeats around the centre. */
    val folds: IntRange = 4..8,
    /** How many rings of cells lie between the inner and the outer ring of dots. */
    val rings: IntRange = 3..6,
    /** Chance that a gate between two dots turns both strands back. */
    val walls: Double = 0.2,
    /** Chance that a gate lets the strands through side by side; otherwise they cross in it. */
    val passes: Double = 0.3,
)
