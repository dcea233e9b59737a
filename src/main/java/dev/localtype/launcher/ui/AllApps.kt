package dev.localtype.launcher.ui

import android.animation.ValueAnimator
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.AppSearch
import dev.localtype.launcher.core.HiddenApps
import dev.localtype.launcher.core.NewApps
import dev.localtype.launcher.core.ShortcutSearch
import dev.localtype.launcher.system.Drawings
import dev.localtype.launcher.system.HabitBook
import dev.localtype.launcher.system.HomeSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val MIXED = ""
private const val SLIDE_MS = 180

@Composable
fun AllAppsScreen(c: HomeController) {
    // Taken once when the screen enters composition; recompositions reuse this seed instead of
    // taking another.
    val start = remember { c.takeSearchSeed() }
    // The typed text survives recreation of the screen.
    var search by rememberSaveable { mutableStateOf(start.text) }
    val requester = remember { FocusRequester() }
    val controller = LocalSoftwareKeyboardController.current
    val book = HabitBook.of(LocalContext.current)
    val apps = c.searchApps
    val found = remember(search, apps, c.hiddenKeys) {
        AppSearch.find(apps, search, book.picksFor(search), c.hiddenKeys)
    }
    val list = found.apps
    val footer = remember(search, apps, c.hiddenKeys) {
        HiddenApps.footer(apps, search, c.hiddenKeys)
    }
    // A new use order is read on every resume.
    val order = remember(c.resumes) { c.newestUseOrder }
    val usual = remember(order, apps, c.hiddenKeys) {
        // Hidden apps never reach the usual or recent rows.
        order.usual(apps.filterNot { it.target.key in c.hiddenKeys })
    }
    val recent = remember(apps, c.hiddenKeys) {
        NewApps.recent(apps.filterNot { it.target.key in c.hiddenKeys }, System.currentTimeMillis())
    }
    LaunchedEffect(Unit) {
        if (c.keyboardWithSearch || start.typing) {
            // requestFocus throws if the requester is not yet attached to a node, so that failure
            // is ignored here.
            runCatching { requester.requestFocus() }
        }
        // The keyboard opens only with the setting on; a typing seed alone just focuses the field.
        if (c.keyboardWithSearch) controller?.show()
    }
    val selecting = c.selection != null
    val drawings = Drawings.of(LocalContext.current).state.collectAsState()
    // Reading the collected drawings inside derivedStateOf recomputes shortcuts whenever drawings
    // change.
    val shortcuts by remember(c) { derivedStateOf { shortcutsFor(c, drawings) } }
    // While selecting, shortcuts are left out of the results.
    val byName = remember(search, shortcuts, selecting) {
        if (selecting) emptyList() else ShortcutSearch.filter(shortcuts, search)
    }
    val line = searchFeedback(search, found, byName.isNotEmpty(), selecting)
    val launch = remember { TypingLaunch() }
    // A resume releases the typing launch.
    LaunchedEffect(c.resumes) { launch.opened = false }
    val touch = LocalTouch.current
    val explored = rememberTouchExploration()
    // Reduced motion also covers animators switched off system-wide.
    val reduced = c.motion == HomeSettings.Motion.REDUCED || !ValueAnimator.areAnimatorsEnabled()
    // No swipe gesture while selecting or with touch exploration on.
    val swipe = c.allAppsSwipe && !selecting && !explored
    val trays = remember { Trays() }
    val feed = rememberLazyListState()
    // Any scroll closes an open tray.
    LaunchedEffect(feed) {
        snapshotFlow { feed.isScrollInProgress }.collect {
            if (it) trays.close()
        }
    }
    // A new query, a selection toggle or a swipe change also closes trays.
    LaunchedEffect(search, selecting, swipe) { trays.close() }
    // Each query change jumps the list back to the top.
    LaunchedEffect(search) { feed.scrollToItem(0) }
    // Back closes an open tray first, then leaves selection.
    val open = trays.open != null || selecting
    // Enabled only while a tray or selection is open; otherwise Back falls through to other
    // handlers.
    BackHandler(open) {
        if (trays.open != null) trays.close() else c.selection = null
    }
    // Leaving composition, or a new controller, always calls stop with no errand.
    DisposableEffect(c) { onDispose { c.stop(errand = null) } }
    // Starts as an empty set and reloads off the main thread whenever the app list or shortcut
    // access changes.
    val ownPacks by produceState(initialValue = emptySet<String>(), c.appList, c.canUseShortcuts) {
        value = withContext(Dispatchers.IO) { loadShortcuts(c) }
    }
    val actions: @Composable () -> Unit = {
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(actionGap, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            if (selecting) {
                TextAction("Done") { c.selection = null }
            } else {
                QuietAction("Select") {
                    // Trays close and the keyboard hides before selection begins.
                    trays.close()
                    controller?.hide()
                    // An empty set, not null, turns selection mode on with nothing picked yet.
                    c.selection = emptySet()
                }
                QuietAction("Link") { c.screen = Screen.AddLink() }
            }
        }
    }
    val align = Modifier.fillMaxSize()
        .closesTrays(trays, touch)
        .imePadding()
        .padding(horizontal = 24.dp)
    BoxWithConstraints(align) {
        allAppsContent(
            launch, search, { search = it }, found, selecting, c, book, requester, controller, actions,
            feed, line, list, usual, recent, ownPacks, trays, reduced, swipe, byName, footer,
        )
    }
}
