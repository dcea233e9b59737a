package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Escapement

/**
 * Marks default to none, so wheel and labels alone suffice.
 */
internal class GearGeometry(
    val wheel: Escapement.Wheel,
    val labels: List<Escapement.Label>,
    /** Marks around the wheel: coordinates paired with an index. */
    val marks: List<Pair<FloatArray, Int>> = emptyList(),
)
