/*
 * Wraps a fixed set of turn, layout and text-measurement inputs into one function object, so a
 * point can be hit-tested with just an Offset; each call forwards the captured values plus the
 * point to hitAt.
 */
package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import dev.localtype.launcher.core.Rose
import dev.localtype.launcher.core.RoseTurning

/**
 * Values are captured once at construction; only turnedState is held as a State, so hitAt may read
 * a newer value on later calls, while changing any other input needs a new instance.
 */
private class HitAtReference(
    private val state: TurnState,
    private val iris: Animatable<Float, AnimationVector1D>,
    private val geometry: TurnGeometry,
    private val reduceMotion: Boolean,
    private val discStep: Float,
    private val discTexts: List<TextLayoutResult>,
    private val discLayout: RoseTurning.DiscNames,
    private val center: Offset,
    private val width: Float,
    private val height: Float,
    private val restLayout: Rose.Layout,
    private val petalCount: Int,
    private val petalNames: List<List<Measured>>,
    private val density: Density,
    private val turnedState: State<Boolean>,
) : (Offset) -> TurnHit {
    override operator fun invoke(p: Offset): TurnHit = hitAt(
        state,
        iris,
        geometry,
        reduceMotion,
        discStep,
        discTexts,
        discLayout,
        center,
        width,
        height,
        restLayout,
        petalCount,
        petalNames,
        density,
        turnedState,
        p,
    )
}
