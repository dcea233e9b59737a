/*
 * Draws launch feedback as a light band that sweeps across already-painted content, using the
 * positions computed by Glint. waiting repeats the sweep while a launch is pending, and arriving
 * runs a single pass that also reveals the new content left of the band and hides it to the right.
 * Both render into an offscreen layer so that drawBand's SrcAtop blend and the DstIn mask act only
 * on this content's pixels.
 */
@file:JvmName("GlintKt")

package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.repeatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Launch feedback while waiting: a light band sweeps across the content. */
@Composable
fun Modifier.waiting(light: Color, still: Boolean): Modifier {
    if (still) return this
    // Kept across recompositions, and LaunchedEffect(Unit) starts only once, so after two passes
    // the value stays at 1. Glint.center(1) is 1.11, which leaves the band just off the right
    // edge.
    val pass = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        pass.animateTo(
            targetValue = 1f,
            animationSpec = repeatable(
                iterations = Glint.WAIT_PASSES,
                animation = tween(Glint.WAIT_MS, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
        )
    }
    return this
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            drawContent()
            drawBand(Glint.center(pass.value), light)
        }
}

/**
 * The arrival pass: one glint crosses the content while it is revealed
 * behind the band. Restarts when [key] or [still] changes; [done] runs
 * after each pass.
 */
@Composable
fun Modifier.arriving(key: Any, light: Color, still: Boolean, done: () -> Unit): Modifier {
    // Starting at 1 when still means the draw block below paints nothing extra.
    val pass = remember(key) { Animatable(if (still) 1f else 0f) }
    LaunchedEffect(key, still) {
        if (!still) pass.animateTo(1f, tween(Glint.ARRIVE_MS, easing = LinearEasing))
        // Runs once the pass completes, or straight away when still.
        done()
    }
    if (still) return this
    return this
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            drawContent()
            if (pass.value < 1f) {
                // For example, progress 0 gives -0.22, so shownTo and hiddenFrom both clamp to 0
                // and the content starts fully masked.
                val pos = Glint.arriveCenter(pass.value)
                val shownTo = Glint.shownTo(pos)
                val hiddenFrom = Glint.hiddenFrom(pos)
                if (shownTo < 1f) {
                    // Reveal the fresh content cleanly behind the moving edge.
                    drawRect(
                        brush = Brush.horizontalGradient(
                            0f to Color.Black,
                            shownTo to Color.Black,
                            maxOf(hiddenFrom, shownTo + 0.001f) to Color.Transparent,
                            1f to Color.Transparent,
                        ),
                        blendMode = BlendMode.DstIn,
                    )
                }
                drawBand(pos, light)
            }
        }
}

/** A light stripe clipped to the content already painted — see [waiting]. */
private fun DrawScope.drawBand(center: Float, light: Color) {
    // Half of the band's width in pixels, with BAND taken as a fraction of the layer's width.
    val half = size.width * (Glint.BAND / 2f)
    val x = size.width * center
    drawRect(
        brush = Brush.linearGradient(
            colors = listOf(Color.Transparent, light, Color.Transparent),
            start = Offset(x - half, 0f),
            end = Offset(x + half, 0f),
        ),
        blendMode = BlendMode.SrcAtop,
    )
}
