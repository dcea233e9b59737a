/*
 * Draws the full-screen Today brief over the home screen. It stays on screen while the brief is
 * open, and also while the pull is still animating it. The pull's progress and start point drive a
 * fade and slide, and every close path (tap, back, drag, Done, opening from the note) ends in
 * closeBriefing. While open, the surface takes taps, drags and nested scrolls; while settling
 * hidden, it swallows input and exposes no semantics. A scrolling column holds the calendar offer,
 * the note, the read-again controls and any earlier kept lines.
 */
package dev.localtype.launcher.ui

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Pull
import dev.localtype.launcher.core.today.BriefExtras
import java.time.LocalDate

@Composable
fun BriefingHost(c: HomeController, pull: BriefingPull) {
    // briefing is read once per composition and feeds the effect keys, the back handler, the
    // remember keys and the modifier branch below.
    val state = rememberToday()
    val briefing = state.briefing

    // Once the brief is open and storage is ready, check whether to offer calendar access.
    LaunchedEffect(briefing, c.storageReady) {
        // The effect restarts whenever either key changes, so a brief opened before storage is
        // ready gets checked later, once storageReady turns true.
        if (briefing && c.storageReady) state.checkCalendarOffer()
    }

    // The system calendar permission request; answered either way, the offer is settled.
    val calendarAsk = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The granted or denied result is ignored; both outcomes call calendarAnswered.
        state.calendarAnswered()
    }

    // Back closes the brief while it is open.
    if (briefing) BackHandler { state.closeBriefing() }

    // Stay composed while the pull is still showing the surface, so it can slide in or out.
    if (!briefing && !pull.showing) return

    // Density turns the dp thresholds below into pixels; at density 2.0, the values 216, 500 and
    // 72 dp become 432, 1000 and 144 px.
    val density = LocalDensity.current
    // Lets scrolling inside the note drive the pull.
    val notePull = remember(c, state, pull, density, briefing) {
        NotePull(
            c,
            state,
            pull,
            with(density) { 216.dp.toPx() },
            with(density) { 500.dp.toPx() },
            with(density) { 72.dp.toPx() }
        )
    }
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer {
                // When remaining is 0 the surface sits at its resting place, and it is offset
                // further from it as progress falls.
                val progress = pull.progress
                alpha = Pull.shown(progress)
                // With no recorded start point it slides from above by a sixteenth of its height;
                // at height 1600 and progress 0.25, remaining is 0.75, so translationY is -100 ×
                // 0.75 = -75.
                val start = pull.from ?: Offset(0f, -size.height / 16f)
                val remaining = 1f - progress
                translationX = start.x * remaining
                translationY = start.y * remaining
            }
            .then(
                if (briefing) Modifier
                    .pointerInput(Unit) { detectTapGestures { state.closeBriefing() } }
                    .pointerInput(c, pull) {
                        // Uses the same 72 dp threshold that NotePull receives.
                        val commitPx = 72.dp.toPx()
                        detectBriefingDrags(
                            pull,
                            true,
                            { way ->
                                way.opposite.takeIf {
                                    c.opensBriefing(it.direction)
                                }
                            },
                            { _, shown ->
                                if (pull.letGo(shown)) {
                                    if (!shown) {
                                        state.closeBriefing()
                                    }
                                }
                            },
                            { offset ->
                                val x = offset.x
                                val y = offset.y
                                // Pull.way can return null, and then nothing happens. The brief
                                // closes once the offset's way has an opposite that opens the
                                // brief and its distance along that way passes commitPx; at
                                // density 2.0, a distance of 200 px beats 144.
                                val way = Pull.way(x, y)
                                if (way != null &&
                                    c.opensBriefing(way.opposite.direction) &&
                                    way.along(x, y) > commitPx
                                ) {
                                    state.closeBriefing()
                                }
                            }
                        )
                    }
                    .nestedScroll(notePull)
                else Modifier
                    // Swallows touches while the surface settles to hidden.
                    .pointerInput(Unit) {
                        // The loop ends only when this modifier is dropped, which happens when
                        // briefing turns true and the other branch is used.
                        awaitPointerEventScope {
                            while (true) {
                                awaitPointerEvent().changes.forEach { it.consume() }
                            }
                        }
                    }
                    .clearAndSetSemantics {}
            )
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .semantics { paneTitle = "Today" },
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(Modifier.height(24.dp))

            // Offer calendar events in the brief while calendar access is not granted.
            if (briefing && state.showCalendarOffer && !state.canReadCalendar) {
                Actions {
                    TextAction("Show calendar events in the Brief") {
                        // Dismissing before the launch removes the offer right away, before the
                        // permission dialog answers.
                        state.dismissCalendarOffer()
                        calendarAsk.launch(Manifest.permission.READ_CALENDAR)
                    }
                    QuietAction("Dismiss") { state.dismissCalendarOffer() }
                }
            }

            // Market content is passed only while the brief is open; opening something from the
            // note closes the brief.
            TodayNoteView(
                c = c,
                today = state,
                onLongClick = null,
                onOpen = { state.closeBriefing() },
                markets = briefing,
                newApps = true
            )

            Spacer(Modifier.height(16.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                QuietAction("Read again") { state.readAloudBrief(c) }
                Spacer(Modifier.weight(1f))
                QuietAction("Done") { state.closeBriefing() }
            }

            // Kept lines from earlier, listed under their own heading.
            val earlier = BriefExtras.earlier(state.keptLines, LocalDate.now(), state.closing)
            if (earlier.isNotEmpty()) {
                val theme = LocalPalette.current
                Spacer(Modifier.height(28.dp))
                BasicText("Earlier",
                    Modifier.semantics { heading() },
                    Type.note.copy(color = theme.secondary))
                // Each kept line shares the heading's secondary colour and takes its font style
                // from the label type.
                for (line in earlier) {
                    BasicText(line,
                        Modifier.fillMaxWidth().padding(top = 6.dp),
                        Type.note.copy(color = theme.secondary,
                            fontStyle = Type.label.fontStyle))
                }
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}
