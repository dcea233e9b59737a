package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import dev.localtype.launcher.core.Tile

/**
 * The cord's touch driver. It reads the system touch slop and the [CLAIM]
 * distance in pixels, then runs [cordPointerGesture] once for every gesture.
 */
internal class CordGestureHandler(
    private val hits: CordHits,
    private val state: CordState,
    private val touch: TouchState,
    private val haptics: HapticFeedback,
    private val controller: HomeController,
    private val tilesDelegate: State<List<Tile>>,
    private val settleNowDelegate: State<() -> Unit>,
    private val bringNowDelegate: State<(Int) -> Unit>,
    private val reducedDelegate: State<Boolean>,
) : PointerInputEventHandler {
    /**
     * Runs once per pointer-input session, so the touch slop and the claim distance in pixels are
     * read once and shared by every gesture in it.
     */
    override suspend fun PointerInputScope.invoke() {
        val slop = viewConfiguration.touchSlop
        val grab = CLAIM.toPx()
        // The delegates are passed as State holders so that each gesture reads their current
        // values.
        awaitEachGesture {
            cordPointerGesture(
                hits, state, touch, haptics, controller, slop, grab,
                tilesDelegate, settleNowDelegate, bringNowDelegate,
                reducedDelegate
            )
        }
    }
}
