package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.LayoutDirection
import dev.localtype.launcher.core.Plates
import dev.localtype.launcher.core.Tile

internal typealias Plate = Pair<String, List<Tile>>

/**
 * Lays out the plates for the named tile groups in [orderedGroups], keeping their order in a
 * [PlatesState] seeded from and written back to [savedOrder].
 */
@Composable
private fun PlatesTable(
    controller: HomeController,
    orderedGroups: List<Plate>,
    multiSelect: Boolean,
    savedOrder: MutableState<ArrayList<String>>,
) {
    val p = LocalPalette.current
    val density = LocalDensity.current
    val touch = LocalTouch.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Read through this state so long-lived lambdas see the current multiSelect without
    // restarting.
    val multiSelectNow = rememberUpdatedState(multiSelect)
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val textMeasurer = rememberTextMeasurer(cacheSize = 256)

    val allTitles = orderedGroups.map { it.first }
    // If two groups share a title, the later group wins here and in slot.
    val sources = orderedGroups.toMap()
    val slot = allTitles.withIndex().associate { (i, t) -> t to Plates.turn(i) }
    // Seeded once from [savedOrder]; the order is written back after composition.
    val model = remember { PlatesState(Plates.restored(savedOrder.value, allTitles)) }
    // Recomputed every composition, so groups added or removed after seeding are reconciled
    // without reseeding the model.
    val kept = Plates.keep(model.order, allTitles)
    // Write-back to the model and the caller's saved slot, after composition succeeds.
    SideEffect {
        if (kept != model.order) model.order = kept
        // Writes happen only when a value differs, avoiding extra state changes; the caller gets
        // its own copy of the order.
        if (savedOrder.value != model.order) savedOrder.value = ArrayList(model.order)
    }

    // Each resume clears any drag or flight in progress.
    LaunchedEffect(controller.resumes) {
        model.dragging = false; model.dx = 0f; model.flying = null; model.tucking = null
        model.laid = null
    }

    // first() throws on an empty list, so kept must hold at least one title.
    val allOpen = kept.first()
    // Horizontal scroll of the plates, saved across process death and keyed by the first plate in order.
    val rowScroll = rememberSaveable(allOpen, saver = androidx.compose.foundation.ScrollState.Saver) {
        androidx.compose.foundation.ScrollState(0)
    }

    BoxWithConstraints(Modifier.fillMaxSize().clipToBounds()) {
        PlatesTableContent(
            density, textMeasurer, controller, allTitles, model, haptics, multiSelectNow, scope,
            p, allOpen, touch, kept, orderedGroups, rtl, slot, rowScroll, sources, this
        )
    }
}
