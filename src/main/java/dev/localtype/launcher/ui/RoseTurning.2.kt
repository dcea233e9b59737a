package dev.localtype.launcher.ui

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Gear
import dev.localtype.launcher.core.HomeSwipes
import kotlin.math.abs
import kotlin.math.min

@Composable
fun TurningRose(controller: HomeController, host: HomeHost, reduceMotion: Boolean) {
    val palette = LocalPalette.current
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val touch = LocalTouch.current
    val measurer = rememberTextMeasurer(48)
    val lines = controller.lines
    val petalPage = remember { mutableIntStateOf(0) }
    val state = remember { TurnState() }
    val iris = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val turnIdentity = remember { mutableIntStateOf(0) }
    val pressing = remember { mutableStateOf(false) }
    val viewport = remember { mutableStateOf(IntSize.Zero) }
    // The pairs hold only keys, so this compares by content and restarts the effects and input
    // below only when the keys change.
    val sectorKeys = lines.map { it.first to it.second.map { tile -> tile.key } }
    val geometryRef = remember { GeometryRef() }
    val reducedState = rememberUpdatedState(reduceMotion)

    // Each resume stops any turn in progress, resets the turn, and returns to the first petal
    // page. Until geometry exists, reset is given 1 in place of its n.
    LaunchedEffect(controller.resumes) {
        stopTurning(state)
        reset(
            state,
            scope,
            turnIdentity,
            pressing,
            reducedState,
            iris,
            geometryRef.value?.n ?: 1,
            true,
        )
        petalPage.intValue = 0
    }

    // Any change to the sector keys, viewport, face, size or sheet resets the turn the same way.
    // Unlike a resume, this keeps the current petal page.
    LaunchedEffect(sectorKeys, viewport.value, controller.face, controller.size, controller.sheet) {
        stopTurning(state)
        reset(
            state,
            scope,
            turnIdentity,
            pressing,
            reducedState,
            iris,
            geometryRef.value?.n ?: 1,
            true,
        )
    }

    // Glide a released ring or disc toward its target angle, one frame at a time,
    // snapping onto the target once it is close enough.
    val coast = state.coast
    LaunchedEffect(coast) {
        // Reads coast again, and a null value means there is nothing to glide. Clearing coast
        // changes the key, so the restarted effect ends here.
        val motion = state.coast ?: return@LaunchedEffect
        // The first frame is the baseline, so elapsed time starts near zero.
        val started = withFrameNanos { it }
        while (true) {
            val frame = withFrameNanos { it }
            touch.quiet.moved(SystemClock.uptimeMillis())
            // Converts nanoseconds to seconds, for example 16_666_667 ns becomes about 0.0167 s.
            val elapsed = (frame - started) / 1_000_000_000f
            val value = Gear.coast(motion.from, motion.target, elapsed)
            val done = abs(value - motion.target) < 0.003f
            val finished = if (done) motion.target else value
            if (motion.disc) {
                state.disc = finished
                // The disc wraps only when the motion says so, while the ring always wraps.
                state.discHeld = Gear.detent(finished, state.discHeld, motion.count, wraps = motion.wraps)
            } else {
                state.ring = finished
                state.ringHeld = Gear.detent(finished, state.ringHeld, motion.count, wraps = true)
            }
            if (done) {
                state.coast = null
                break
            }
        }
    }

    // Changing any key restarts gesture detection and drops a gesture in progress. Bumping
    // turnIdentity forces that restart.
    val turnInput = Modifier.pointerInput(
        turnIdentity.intValue,
        viewport.value,
        sectorKeys,
        controller.face,
        controller.size,
        density,
        controller.sheet,
    ) {
        detectTurning(
            geometryRef,
            state,
            touch,
            iris,
            haptic,
            scope,
            reducedState,
            turnIdentity,
            pressing,
            petalPage,
        )
    }

    HomeFrame(controller, host, HomeSwipes.Home.ROSE_TURNING, null, null, false, 2) {
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .onSizeChanged { viewport.value = it }
                .then(turnInput),
        ) {
            // Converts pixels to dp. For example, 1080 px at density 2.625 gives 411.4 dp, so side
            // is about 378.5 dp.
            val logicalSide = min(constraints.maxWidth, constraints.maxHeight).toFloat() / density.density
            val side = (logicalSide * 0.92f).dp
            val perimeter = (
                if (controller.face.portrait) {
                    val barHeight = (side * 0.16f).coerceIn(68.dp, 110.dp)
                    val navigationHeight = (side * 0.13f).coerceIn(46.dp, 72.dp)
                    // With side 378.5 dp this sums 136.3 + 94.6 + 68 + 49.2 = 348.1 dp, which
                    // times π gives about 1093.5.
                    side * 0.6f * 0.60f + (side * 0.25f).coerceIn(82.dp, 136.dp) + barHeight + navigationHeight
                } else {
                    side
                }
            ) * Math.PI.toFloat()
            val ringSize = side * 0.60f
            // The clamp runs after minOf, so the disc stays within 82–136 dp even when the ring is
            // smaller.
            val discSize = minOf(ringSize, side * 0.25f).coerceIn(82.dp, 136.dp)
            val sticker = (discSize * 0.70f).value / 2f to (ringSize.value / 2f + 8f)
            // propagateMinConstraints makes every child at least side by side.
            Box(Modifier.size(side), Alignment.Center, propagateMinConstraints = true) {
                TurningRoseFace(
                    state = state,
                    geometryRef = geometryRef,
                    reduced = reducedState.value,
                    ringSize = ringSize,
                    discSize = discSize,
                    sticker = sticker,
                    measurer = measurer,
                    lines = lines,
                    portrait = controller.face.portrait,
                    perimeter = perimeter,
                )
                RoseRipples(controller, Modifier.size(side * 0.60f))
            }
        }
        RoseChrome(
            turnIdentity = turnIdentity.intValue,
            pressing = pressing.value,
            iris = iris.value,
            lines = lines,
            petalPage = petalPage.intValue,
            setPetalPage = { value -> petalPage.intValue = value },
            controller = controller,
            reduced = reduceMotion,
        )
    }
}
