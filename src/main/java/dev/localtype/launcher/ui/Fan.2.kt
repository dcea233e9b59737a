/*
 * Builds pieces of the fan rail UI: a tap action that either glides to a line and fades in its
 * highlight or toggles which line is open, a rail column of one row per group whose callbacks
 * drive a shared FanState, and a one-line group header. In the rail, each row reports its layout
 * coordinates into rowTops, and Fan.rowDecision then decides whether displayedPair is kept,
 * replaced or checked once every key is placed. Drag, detent and release callbacks all mutate the
 * same FanState (open, first, prog, coast), so a row's gesture acts on the fan as a whole.
 */
package dev.localtype.launcher.ui

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Fan
import dev.localtype.launcher.core.Gear
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.HomeSettings
import java.util.HashMap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.reflect.KFunction1
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Left out of the build: pieces of another version of the Fan look that this one does not call.
// toggleNowAction drives a "radio" gate (state.radio, glide, RADIO_FADE_MS) the fan has no part of;
// FanContent is the rail column of a version whose RailRow takes other parameters (fanBodyOverlay in
// Fan.kt is the rail column of this one); SlipHeaderRow uses a type set and reading settings
// (LocalTypo, LocalReading, Palette.inkDim) that this app does not have.

private fun toggleNowAction(
    lines: List<String>,
    state: FanState,
    scope: CoroutineScope,
    touch: TouchState,
    gate: State<String?>,
): () -> Unit =
    {
        val line = gate.value

        if (line != null && state.radio == null) {
            // When one() holds, the tapped line is located and glided to; otherwise the tap only
            // toggles which line is open.
            if (one()) {
                // indexOf returns the first match, or -1 when the line is not in lines.
                val target = lines.indexOf(line)

                // A -1 here means the line is not in lines, so nothing is glided, marked or
                // animated.
                if (target >= 0) {
                    glide(state, scope, touch, gate, target, line)

                    // Setting radio makes the outer state.radio == null check fail, so further
                    // taps do nothing while it stays set.
                    state.radio = target

                    // The fade takes 0 ms when reduce() is true, so the highlight appears at once;
                    // otherwise it runs for RADIO_FADE_MS.
                    scope.launch { state.radioAlpha.animateTo(1f, tween(if (reduce()) 0 else RADIO_FADE_MS)) }
                }
            } else {
                // Tapping the line that is already open clears open to null; any other line
                // becomes open. With open "a", tapping "a" gives null and tapping "b" gives "b".
                state.open = line.takeIf { state.open != it }

                // The window start is reset so the newly opened or closed fan starts from its
                // first slot.
                state.first = 0
            }
        }
    }

/**
 * Both readers take the value at call time, so callbacks see the latest state and not one captured
 * when they were created.
 */
private fun currentCoords(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? = state.value
private fun currentPair(state: MutableState<Pair<String, Float>>): Pair<String, Float> = state.value

// Rail column: a hairline along one edge and a scrollable list of rail rows, one per group.
@Composable private fun BoxScope.FanContent(
    leftRail: Boolean, size: Float, palette: Palette, density: Density, listState: ScrollState,
    vm: HomeController, textScale: Float, leading: Boolean, monoStyle: TextStyle, inkStyle: TextStyle, allGroups: List<Pair<String, List<String>>>,
    maskAlpha: Float, geo: FanGeometry,
    rowTops: HashMap<String, LayoutCoordinates>,
    st: FanState, keys: List<String>, onTap: State<(String) -> Unit>, reduced: State<Boolean>,
    haptic: HapticFeedback, scope: CoroutineScope, touch: TouchState,
    sel: String, displayedPair: MutableState<Pair<String, Float>>, visibleGroups: SnapshotStateMap<String, Float>, listCoords: MutableState<LayoutCoordinates?>,
) {
        // The column hugs the left or right edge, is size pixels wide converted to dp, and fills
        // the height.
        Box(
            Modifier.align(if (leftRail) AbsoluteAlignment.TopLeft else AbsoluteAlignment.TopRight)
                .width(pxToDp(density, size)).fillMaxHeight()
                .drawBehind {
                    // The half-pixel inset centres a 1 px line on a pixel on the inner edge; a
                    // left rail 80 px wide draws at x = 79.5.
                    val inset = 0.5f
                    val x = if (leftRail) this.size.width - inset else inset
                    drawLine(palette.hairline, Offset(x, 0f), Offset(x, this.size.height), 1f)
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Scrolling is enabled only when the rows overflow, that is when maxValue is above
            // zero.
            Column(
                Modifier.fillMaxSize().verticalScroll(listState, enabled = listState.maxValue > 0),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // key(key) ties each row's composition state to its group key, so it stays with
                // that group when groups are reordered.
                allGroups.forEach { (key, pkgs) ->
                    key(key) {
                        // A row is hidden only when it is selected and the geometry is windowed.
                        // onDetent cancels any coast and moves first by whole steps, clamped to
                        // 0..windowEnd; first 2.6 with detent -1 becomes 2. onBegin stops motion,
                        // switches open to this key, resetting first and prog on a change, ticks
                        // haptics and returns prog as the starting value.
                        RailRow(
                            vm, key, pkgs, textScale, leading, monoStyle, inkStyle,
                            selected = sel == key,
                            hidden = sel == key && geo.windowed,
                            maskAlpha = maskAlpha,
                            leftRail = leftRail,
                            onCoords = {
                                rowTops[key] = it
                                var dp = currentPair(displayedPair)
                                when (Fan.rowDecision(key, rowTops.keys, keys, dp.first, dp.second > 0f, visibleGroups.keys::retainAll)) {
                                    // Fan.rowDecision also receives visibleGroups' retainAll. Hold
                                    // leaves displayedPair unchanged.
                                    Fan.RowDecision.Hold -> {}
                                    // The first key in keys order that is both visible and already
                                    // placed becomes the displayed row at fraction 0; if none
                                    // qualifies, displayedPair is left unchanged.
                                    Fan.RowDecision.Replace -> {
                                        keys.firstOrNull { visibleGroups.containsKey(it) && rowTops.containsKey(it) }?.let {
                                            displayedPair.value = it to 0f
                                        }
                                    }
                                    // Nothing is checked until every key has coordinates;
                                    // return@RailRow leaves only this onCoords callback.
                                    Fan.RowDecision.Display -> {
                                        if (!Fan.complete(keys, rowTops.keys)) return@RailRow
                                        // The pair is read again so the owner check uses the
                                        // current value.
                                        dp = currentPair(displayedPair)
                                        // When safeOwner finds no owner, the first placed key is
                                        // shown at fraction 0; the Boolean result is discarded.
                                        Fan.safeOwner(keys, dp, rowTops) != null || run {
                                            // With no placed key at all, run yields false and
                                            // displayedPair stays as it was.
                                            val fallback = keys.firstOrNull(rowTops::containsKey) ?: return@run false
                                            displayedPair.value = fallback to 0f
                                            true
                                        }
                                    }
                                }
                            },
                            onSelect = { onTap.value(key) },
                            onDetent = { detent ->
                                st.coast?.cancel(); st.coast = null
                                st.first = (st.first.roundToInt() + detent).coerceIn(0, Fan.windowEnd(geo.count, geo.slots)).toFloat()
                            },
                            onBegin = {
                                st.stop()
                                if (st.open != key) { st.open = key; st.first = 0f; st.prog = 0f }
                                haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                                st.prog
                            },
                            onDrag = { s, f, h -> dragFan(st, geo, leftRail, density, s, f, h) },
                            onRelease = { releaseFan(st, scope, touch, reduced) },
                        )
                    }
                }
            }
        }
}

/** A group label inside the wall — small caps, set off by a hairline, the one line of quiet framing. */
@Composable
private fun SlipHeaderRow(text: String, modifier: Modifier, firstContent: Modifier) {
    val p = LocalPalette.current
    val t = LocalTypo.current
    val reading = LocalReading.current
    // The label sits at the bottom start; top padding is 6 dp when firstContent is the bare
    // Modifier companion and 14 dp otherwise.
    Box(
        modifier
            .background(p.background)
            .drawBehind {
                // a quiet one-line gap is the default; the hairline is the nuance
                if (reading.slipDividers) {
                    // The divider is drawn along the bottom edge, half a pixel in, and only when
                    // slipDividers is on.
                    drawLine(p.hairline, Offset(0f, size.height - 0.5f), Offset(size.width, size.height - 0.5f), 1f)
                }
            }
            .padding(start = SLIP_START, top = if (firstContent is Modifier.Companion) 6.dp else 14.dp, bottom = 6.dp),
        contentAlignment = Alignment.BottomStart,
    ) {
        // One line with an ellipsis; clearAndSetSemantics leaves the label with no semantics for
        // accessibility services.
        Text(text, style = t.rowCaps, color = p.inkDim, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.clearAndSetSemantics { })
    }
}
