package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import dev.localtype.launcher.core.Pie

/**
 * Drives one item-grow [Animatable]: the chosen item scales to 1.12, the items
 * beside it to 0.92, and all other items rest at 1.0.
 *
 * @param chosen     index of the chosen item, or a negative value if none.
 * @param reduceMotion true to keep every item at 1.0 and snap instead of animating.
 * @param k          this item's index in [grow].
 */
internal suspend fun animatePieGrow(
    chosen: Int,
    reduceMotion: Boolean,
    k: Int,
    grow: List<Animatable<Float, AnimationVector1D>>,
    gesture: MutableState<PieTouch?>,
) {
    val target = when {
        // A negative index means nothing is chosen, so every item rests at 1.0; reduce motion
        // overrides any choice.
        chosen < 0 || reduceMotion -> 1f
        k == chosen -> 1.12f
        // Checked after the chosen index, so the chosen item always gets 1.12 and never takes the
        // 0.92 neighbour scale.
        Pie.besides(k, chosen, grow.size) -> 0.92f
        else -> 1f
    }
    val anim = grow[k]
    // Animate only while a gesture is in progress; otherwise jump straight to the target.
    if (!reduceMotion && gesture.value != null) {
        anim.animateTo(target, tween(120))
    } else {
        anim.snapTo(target)
    }
}
