package dev.localtype.launcher.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Density
import dev.localtype.launcher.core.Fan
import kotlinx.coroutines.CoroutineScope
import java.util.HashMap
import kotlin.math.roundToInt

private fun px(density: Density, f: Dp): Float = density.run { f.toPx() }
private fun toDp(density: Density, f: Float): Dp = density.run { f.toDp() }
private fun currentCoords(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? = state.value
private fun currentPair(state: MutableState<Pair<String, Float>>): Pair<String, Float> = state.value

// Routes a rail tap through the Fan state machine: open, close, or close and reopen on another rail.
internal fun toggle(
    keys: List<String>, st: FanState, scope: CoroutineScope, touch: TouchState,
    reduced: State<Boolean>, key: String,
) {
    // indexOf gives -1 when no rail in keys is open; Fan.tap receives that as-is.
    when (Fan.tap(keys.indexOf(st.open), st.prog, keys.indexOf(key))) {
        Fan.Tap.OPEN -> {
            // Re-opening the rail that is already open keeps its window and progress, so the
            // animation resumes from the current pose.
            if (st.open != key) {
                st.stop()                                  // retarget from the live pose: dead-stop + fresh window
                // A different rail starts at window 0 with no progress, so it never inherits the
                // previous rail's scroll position or pose.
                st.open = key; st.first = 0f; st.prog = 0f
            }
            moveTo(st, scope, touch, reduced.value, 1f)
        }
        Fan.Tap.CLOSE -> closeFan(st, scope, touch, reduced.value)
        // Swapping rails closes the current fan to 0 first; only once that finishes does the new
        // rail open, with its window reset to the start.
        Fan.Tap.SWAP -> moveTo(st, scope, touch, reduced.value, 0f) {
            st.open = key; st.first = 0f
            moveTo(st, scope, touch, reduced.value, 1f)
        }
    }
}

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
        Box(
            Modifier.align(if (leftRail) AbsoluteAlignment.TopLeft else AbsoluteAlignment.TopRight)
                .width(toDp(density, size)).fillMaxHeight()
                .drawBehind {
                    // The half-pixel inset keeps the 1px hairline inside the box, on the edge
                    // facing the content.
                    val inset = 0.5f
                    val x = if (leftRail) this.size.width - inset else inset
                    drawLine(palette.hairline, Offset(x, 0f), Offset(x, this.size.height), 1f)
                },
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                Modifier.fillMaxSize().verticalScroll(listState, enabled = listState.maxValue > 0),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                allGroups.forEach { (key, pkgs) ->
                    key(key) {
                        // A detent cancels any coasting and clamps the window start to
                        // 0..windowEnd. Grabbing a different rail resets its window and progress
                        // before the tick.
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
                                    Fan.RowDecision.Hold -> {}
                                    Fan.RowDecision.Replace -> {
                                        // The first key in keys order that is both visible and
                                        // measured takes over at offset 0. If there is none, the
                                        // display stays as it was.
                                        keys.firstOrNull { visibleGroups.containsKey(it) && rowTops.containsKey(it) }?.let {
                                            displayedPair.value = it to 0f
                                        }
                                    }
                                    Fan.RowDecision.Display -> {
                                        // Nothing is checked until every key has reported
                                        // coordinates, so a partly measured list never triggers a
                                        // fallback.
                                        if (!Fan.complete(keys, rowTops.keys)) return@RailRow
                                        dp = currentPair(displayedPair)
                                        // If no safe owner exists, the display moves to the first
                                        // measured key at offset 0. If none is measured, the pair
                                        // is left unchanged.
                                        Fan.safeOwner(keys, dp, rowTops) != null || run {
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
