package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

import dev.localtype.launcher.core.Plates

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * One plate's position. The three components animate
 * independently so x, y and turn move at once.
 */
internal class PlateMotion(pose: Plates.Pose) {
    val x: Animatable<Float, AnimationVector1D> = Animatable(pose.x)
    val y: Animatable<Float, AnimationVector1D> = Animatable(pose.y)
    val turn: Animatable<Float, AnimationVector1D> = Animatable(pose.turn)

    /** Live pose, built from the current animated values. */
    val pose: Plates.Pose
        get() = Plates.Pose(x.value, y.value, turn.value)

    /** True while any component is still animating. */
    val running: Boolean
        get() = x.isRunning || y.isRunning || turn.isRunning

    /** Sets all three components to the pose without animation. */
    suspend fun snap(to: Plates.Pose) {
        // Components snap one by one, so pose can briefly mix new and old values.
        x.snapTo(to.x)
        y.snapTo(to.y)
        turn.snapTo(to.turn)
    }

    /** Animates all three components together with the same tween;
     *  returns the job animating the turn. */
    suspend fun go(to: Plates.Pose, ms: Int, easing: CubicBezierEasing): Job =
        coroutineScope {
            // coroutineScope returns only after all three launches finish, so go suspends for the
            // whole tween and the returned job is already complete. A new go or snap cancels any
            // animation still running on a component.
            launch { x.animateTo(to.x, tween(ms, easing = easing)) }
            launch { y.animateTo(to.y, tween(ms, easing = easing)) }
            launch { turn.animateTo(to.turn, tween(ms, easing = easing)) }
        }
}
