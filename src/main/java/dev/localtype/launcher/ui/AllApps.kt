/*
 * Builds the launcher's All Apps screen: a search field whose query drives AppSearch results, the
 * optional Usual and New this week sections, the matching apps, the matching shortcuts and a
 * hidden-apps entry, all in one LazyColumn. AllAppsScreen gathers the controller's state and
 * remembered values and passes them through allAppsContent to allAppsListContent, which emits the
 * list items. AppRow draws one app row that can slide out an action tray. One Trays object per
 * screen tracks the row whose tray is open, and scrolling, a new query, or a change to selection
 * or swipe closes it. Selection mode is a non-null selection set on the controller: taps toggle
 * rows instead of opening them, the SelectBar appears, and the hide and move-to-group sheets
 * defined here act on the chosen apps.
 */
package dev.localtype.launcher.ui

import android.animation.ValueAnimator
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.AppSearch
import dev.localtype.launcher.core.HiddenApps
import dev.localtype.launcher.core.Links
import dev.localtype.launcher.core.NewApps
import dev.localtype.launcher.core.ShortcutEntry
import dev.localtype.launcher.core.ShortcutSearch
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.TileTarget
import dev.localtype.launcher.system.DrawingState
import dev.localtype.launcher.system.Drawings
import dev.localtype.launcher.system.HabitBook
import dev.localtype.launcher.system.HomeSettings
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.tanh
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val MIXED = ""
private const val SLIDE_MS = 180

/**
 * Screen entry point. It reads the search seed once, derives every list from the controller and
 * remembered state, and wires the effects that close trays, reset scrolling and release the typing
 * launch. It then hands all of it to allAppsContent inside a BoxWithConstraints, so the body can
 * measure the available height.
 */
@Composable
fun AllAppsScreen(c: HomeController) {
    // The seed is taken inside remember, so takeSearchSeed runs only on the first composition, not
    // on each recomposition.
    val start = remember { c.takeSearchSeed() }
    // The typed text survives recreation of the screen.
    val query = rememberSaveable { mutableStateOf(start.text) }
    // The delegate reads and writes the same state object that is passed down as query, so the
    // helpers that call setSearchText update this value.
    var search by query
    val requester = remember { FocusRequester() }
    val controller = LocalSoftwareKeyboardController.current
    val book = HabitBook.of(LocalContext.current)
    val apps = c.searchApps
    // Recomputed only when the query, the app list or the hidden keys change. The habit picks
    // recorded for the exact query text shape the result.
    val found = remember(search, apps, c.hiddenKeys) {
        AppSearch.find(apps, search, book.picksFor(search), c.hiddenKeys)
    }
    val list = found.apps
    // Footer text for the hidden-apps entry; it is keyed like found, so it follows the same query.
    val footer = remember(search, apps, c.hiddenKeys) {
        HiddenApps.footer(apps, search, c.hiddenKeys)
    }
    // A new use order is read on every resume.
    val order = remember(c.resumes) { c.newestUseOrder }
    // Hidden apps are filtered out before usual picks its entries, so a hidden app never shows
    // under Usual.
    val usual = remember(order, apps, c.hiddenKeys) {
        order.usual(apps.filterNot { it.target.key in c.hiddenKeys })
    }
    val recent = remember(apps, c.hiddenKeys) {
        // The clock is read only when apps or hidden keys change, so "new" is judged at that
        // moment, not on every recomposition.
        NewApps.recent(apps.filterNot { it.target.key in c.hiddenKeys }, System.currentTimeMillis())
    }
    // Runs once per entry into the composition. Focus is requested when either the setting or the
    // seed asks for typing, but the keyboard is shown only when the setting asks.
    LaunchedEffect(Unit) {
        if (c.keyboardWithSearch || start.typing) {
            // runCatching swallows any exception from the focus request, so the keyboard step
            // below still runs.
            runCatching { requester.requestFocus() }
        }
        if (c.keyboardWithSearch) controller?.show()
    }
    val selecting = c.selection != null
    val drawings = Drawings.of(LocalContext.current).state.collectAsState()
    // derivedStateOf re-reads the drawing state on its own, so the shortcut pool updates when the
    // book changes without restarting the remember block.
    val shortcuts by remember(c) { derivedStateOf { shortcutsFor(c, drawings) } }
    // While selecting, shortcuts are left out of the results.
    val byName = remember(search, shortcuts, selecting) {
        if (selecting) emptyList() else ShortcutSearch.filter(shortcuts, search)
    }
    // The feedback line for the list's live region; it knows whether shortcuts matched, so a query
    // with no app hits but some shortcut hits can be reported differently.
    val line = searchFeedback(search, found, byName.isNotEmpty(), selecting)
    // One TypingLaunch per screen. Once it reports opened, edits and Enter are ignored until the
    // next resume.
    val launch = remember { TypingLaunch() }
    // A resume releases the typing launch.
    LaunchedEffect(c.resumes) { launch.opened = false }
    val touch = LocalTouch.current
    val explored = rememberTouchExploration()
    // Reduced motion also covers animators switched off system-wide.
    val reduced = c.motion == HomeSettings.Motion.REDUCED || !ValueAnimator.areAnimatorsEnabled()
    // No swipe gesture while selecting or with touch exploration on.
    val swipe = c.allAppsSwipe && !selecting && !explored
    // Holds the key of the row with the open tray; AppRow, closesTrays and the effects below all
    // read or close it.
    val trays = remember { Trays() }
    val feed = rememberLazyListState()
    LaunchedEffect(feed) {
        // Closes trays only when scrolling starts (true), not when it stops.
        snapshotFlow { feed.isScrollInProgress }.collect {
            if (it) trays.close()
        }
    }
    // A new query, entering or leaving selection, or toggling swipe closes any open tray, so a
    // tray never stays attached to a row that moved.
    LaunchedEffect(search, selecting, swipe) { trays.close() }
    // Each new query brings the list back to its first item, which is the feedback note or the top
    // result.
    LaunchedEffect(search) { feed.scrollToItem(0) }
    // Back closes an open tray first, then leaves selection.
    val open = trays.open != null || selecting
    BackHandler(open) {
        // One press closes the tray; selection ends only on a later press once no tray is open.
        if (trays.open != null) trays.close() else c.selection = null
    }
    // Runs on leaving the composition, or when the controller instance changes.
    DisposableEffect(c) { onDispose { c.stop(errand = null) } }
    // Starts as an empty set and is filled by loadShortcutPackages on the IO dispatcher. It
    // reloads when the app list or shortcut permission changes.
    val ownPacks = produceState(initialValue = emptySet<String>(), c.appList, c.canUseShortcuts) {
        value = withContext(Dispatchers.IO) { loadShortcutPackages(c) }
    }
    // The header actions; allAppsContent shows them above the list, or moves them to the list's
    // last item when the screen is compact.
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
                // Starting selection hides the keyboard and closes trays before the empty set
                // turns selection mode on.
                QuietAction("Select") {
                    trays.close()
                    controller?.hide()
                    // An empty set, not null, is what marks selection mode with nothing chosen
                    // yet.
                    c.selection = emptySet()
                }
                QuietAction("Link") { c.screen = Screen.AddLink() }
            }
        }
    }
    // closesTrays sits before imePadding and the horizontal padding, so its touch area covers the
    // whole screen, padding included.
    val align = Modifier.fillMaxSize()
        .closesTrays(trays, touch)
        .imePadding()
        .padding(horizontal = 24.dp)
    BoxWithConstraints(align) {
        // Passes this BoxWithConstraintsScope as the last argument so allAppsContent can read
        // maxHeight.
        allAppsContent(
            launch, query, found, selecting, c, book, requester, controller, actions,
            feed, line, list, usual, recent, ownPacks, trays, reduced, swipe, byName, footer, this,
        )
    }
}

/** The current search query. */
private fun searchText(state: MutableState<String>) = state.value

/** Stores [text] as the search query. */
private fun setSearchText(state: MutableState<String>, text: String) {
    // Writes through the shared MutableState, so the screen recomposes with the new query.
    state.value = text
}

/**
 * Launch [entry] and, when it opened, record the pick under the current query on a background
 * thread. Returns whether it opened.
 */
internal fun allAppsScreenOpen(controller: HomeController, state: MutableState<String>, book: HabitBook, entry: AppEntry): Boolean {
    // The query is read before opening, so the pick is recorded under the text typed at that
    // moment.
    val query = searchText(state)
    val launched = controller.openApp(entry)
    if (launched && query.isNotBlank()) {
        // Recording runs on its own thread so the pick write never delays the launch. Blank
        // queries record nothing.
        thread(name = "habits") { book.recordPick(query, entry.target.component) }
    }
    return launched
}

/** The shortcut pool built from the drawing book's shortcut tiles; empty when there is no book. */
internal fun shortcutsFor(controller: HomeController, state: State<DrawingState>) =
    controller.shortcutPool(state.value.book?.shortcutTiles.orEmpty())

/**
 * A search-field edit: stores the new query and, when only-match opening is on and typing has
 * narrowed the search to an app, opens it and hides the keyboard.
 */
internal fun allAppsScreenTyped(
    launch: TypingLaunch, controller: HomeController, selecting: Boolean,
    book: HabitBook, state: MutableState<String>, keyboard: SoftwareKeyboardController?,
    text: String, skipOpen: Boolean,
) {
    // After a typing launch, edits are dropped until a resume sets opened back to false.
    if (launch.opened) return
    // The query before this edit; opensWhileTyping compares it with the new text.
    val previous = searchText(state)
    setSearchText(state, text)
    // Auto-open needs the setting on, no selection, a current app reload, ready storage, and the
    // caller not skipping it; otherwise the edit only stores text.
    if (controller.openOnlyMatch && !selecting && controller.appReload.current &&
        controller.storageReady && !skipOpen
    ) {
        // The search is rerun with the new text, because the remembered result in AllAppsScreen
        // still reflects the previous query.
        val found = AppSearch.find(controller.searchApps, text, book.picksFor(text), controller.hiddenKeys)
        val entry = AppSearch.opensWhileTyping(
            previous, text, found, controller.typingKey, skipOpen, controller.hiddenKeys,
        )
        if (entry != null) {
            // launch.open receives the open callback and returns the text to keep as the query,
            // which replaces the typed text.
            setSearchText(state, launch.open(text) { allAppsScreenOpen(controller, state, book, entry) })
            // The keyboard hides only when the launch reports that it opened.
            if (launch.opened) keyboard?.hide()
        }
    }
}

/**
 * The All Apps screen's body: the search field, the header [body] unless the keyboard leaves
 * little height, the app list, and the select bar while selecting.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun allAppsContent(
    launch: TypingLaunch, state: MutableState<String>, found: AppSearch.Found,
    selecting: Boolean, controller: HomeController, book: HabitBook, requester: FocusRequester,
    keyboard: SoftwareKeyboardController?, body: @Composable () -> Unit, listState: LazyListState,
    typedText: String?, apps: List<AppEntry>, pinned: List<AppEntry>, recents: List<AppEntry>,
    withShortcuts: State<Set<String>>, trays: Trays, reduceMotion: Boolean,
    swipe: Boolean, extras: List<ShortcutEntry>, hint: String?, boxScope: BoxWithConstraintsScope,
) {
    // Compact means the keyboard is up and under 300 dp remain. For example, 280 dp with the
    // keyboard up is compact, while 320 dp, or 280 dp without the keyboard, is not.
    val keyboardOpen = WindowInsets.isImeVisible
    val shortHeight = boxScope.maxHeight < 300.dp
    val compact = keyboardOpen && shortHeight
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        val query = searchText(state)
        // Edits arriving after a typing launch are ignored, matching the guard in
        // allAppsScreenTyped.
        val onChange = remember(launch, state) { { value: String -> if (!launch.opened) setSearchText(state, value) } }
        // Enter opens the entry that enterOpens picks for the current text and selection. The
        // query is cleared only when the launch succeeded.
        val enterOpens = remember(launch, found, selecting, state, controller, book) {
            {
                if (!launch.opened) {
                    AppSearch.enterOpens(searchText(state), found, selecting)
                        ?.let { top -> if (allAppsScreenOpen(controller, state, book, top)) setSearchText(state, "") }
                }
                // The lambda returns Unit, so its type stays () -> Unit whatever the let chain
                // yields.
                Unit
            }
        }
        val typeMods = Modifier.fillMaxWidth()
        // Passed to SearchField together with onChange; it routes through allAppsScreenTyped, the
        // only path that can auto-open an app while typing.
        val onSubmit = remember(launch, state, controller, selecting, book, keyboard) {
            { text: String, skipOpen: Boolean ->
                allAppsScreenTyped(launch, controller, selecting, book, state, keyboard, text, skipOpen)
            }
        }
        SearchField(query, onChange, "Search apps", enterOpens, typeMods, requester, onSubmit)
        // In compact mode the header is dropped here and added as the list's last item instead.
        if (!compact) body()
        Hairline()
        // The list takes all height left after the field, header and select bar.
        val listModifier = Modifier.weight(1f).fillMaxWidth()
        // The item builder is remembered on every input it reads, so LazyColumn gets a new lambda
        // only when one of them changes.
        val content: LazyListScope.() -> Unit = remember(
            controller, apps, selecting, compact, pinned, recents, trays, book, withShortcuts,
            swipe, reduceMotion, extras, hint, typedText, state,
        ) {
            {
                // Arguments map by position: selecting arrives as searching, compact as
                // showActions, the feedback line as note, and the hidden footer as hiddenTitle.
                allAppsListContent(
                    controller, apps, extras, pinned, recents, typedText, selecting, swipe,
                    reduceMotion, book, withShortcuts, hint, compact, trays, body, state,
                )
            }
        }
        LazyColumn(listModifier, listState, content = content)
        // The select bar sits below the list, so the weighted list shrinks to make room for it.
        if (selecting) SelectBar(controller)
    }
}

/**
 * Emits the list in a fixed order: feedback note, link offer, the Usual and New sections, apps,
 * shortcuts, hidden entry, and compact actions. From allAppsContent, searching carries the
 * selection flag and showActions carries the compact flag.
 */
fun LazyListScope.allAppsListContent(
    controller: HomeController,
    apps: List<AppEntry>,
    shortcuts: List<ShortcutEntry>,
    usualApps: List<AppEntry>,
    newApps: List<AppEntry>,
    note: String?,
    searching: Boolean,
    swipe: Boolean,
    reduceMotion: Boolean,
    book: HabitBook,
    withShortcuts: State<Set<String>>,
    hiddenTitle: String?,
    showActions: Boolean,
    trays: Trays,
    actions: @Composable () -> Unit,
    query: MutableState<String>,
) {
    // The live region stays composed even without a note, so screen readers
    // announce the note when it appears.
    if (controller.storageReady && controller.loaded) item(key = "search-feedback") {
        Box(Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite }) {
            note?.let { Note(it, Modifier.padding(vertical = 4.dp)) }
        }
    }
    // When no app matches, offer a typed address as a new link.
    if (controller.storageReady && controller.loaded && apps.isEmpty()) item(key = "no-results") {
        // The link is offered only when the query contains a dot and normalize accepts it. A query
        // such as notes never produces a link offer.
        val typed = Links.normalize(searchText(query))?.takeIf { '.' in searchText(query) }
        if (typed != null) TextAction("Add ${typed} as a link") {
            controller.addLink(typed, "")
            // After adding the link the query is cleared, which empties the no-results state.
            setSearchText(query, "")
        }
    }
    // Usual and New this week sit above the list and are hidden while a
    // query is typed.
    if (controller.loaded && searchText(query).isBlank() && !searching && !showActions) {
        // Each section gets its own key prefix, so its items stay distinct from the same app's key
        // in the main list below. LazyColumn rejects duplicate keys.
        for ((title, items, key) in listOf(
            Triple("Usual", usualApps, "usual"),
            Triple("New this week", newApps, "new"),
        )) {
            // An empty section emits nothing, not even its heading or rule.
            if (items.isNotEmpty()) {
                item(key = "$key-heading") {
                    Note(title, Modifier.padding(top = 8.dp).semantics { heading() })
                }
                // Section rows use AppListItem, while the main list uses SwipeAppListItem with the
                // swipe flag.
                items(
                    items.size,
                    key = { "$key:${items[it].target.key}" },
                    itemContent = { AppListItem(items, controller, trays, reduceMotion, query, book, withShortcuts)(this, it) },
                )
                item(key = "$key-rule") { Hairline() }
            }
        }
    }
    // The main list is keyed by the bare target key, so rows keep their identity and state as
    // results reorder.
    items(
        apps.size,
        key = { apps[it].target.key },
        itemContent = { SwipeAppListItem(apps, controller, trays, swipe, reduceMotion, query, book, withShortcuts)(this, it) },
    )
    // Shortcuts come after the app entries.
    if (controller.loaded && shortcuts.isNotEmpty()) {
        // The Hairline separating it from the apps and the heading share one item.
        item(key = "shortcuts-heading") {
            // The rule is drawn only when apps are listed above; with no app results, the heading
            // starts the section.
            if (apps.isNotEmpty()) Hairline()
            Note("Shortcuts", Modifier.padding(top = 8.dp).semantics { heading() })
        }
        items(shortcuts.size, key = { shortcuts[it].target.key }, itemContent = { ShortcutListItem(shortcuts, controller)(this, it) })
    }
    // Hidden apps are left out while searching.
    if (controller.loaded && !searching) hiddenTitle?.let { title ->
        item(key = "hidden-apps") { HiddenAppsItem(title, controller, query) }
    }
    // Shown only in compact mode, where the header actions were taken out of the column.
    if (showActions) item(key = "all-apps-actions") { actions() }
}

/**
 * One catalog row for an app: tap opens it (or toggles it while selecting),
 * a swipe or "more actions" reveals its action tray.
 */
@Composable
fun AppRow(
    c: HomeController,
    app: AppEntry,
    trays: Trays,
    swipe: Boolean,
    reduceMotion: Boolean,
    shortcuts: Boolean,
    open: (AppEntry) -> Unit,
) {
    // One row's pieces: selection state, the action tray, and a reveal offset driven by drag
    // gestures. RowPlace carries positions and insets that the gesture code reads without
    // recomposition.
    val palette = LocalPalette.current
    val density = LocalDensity.current
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val touch = LocalTouch.current
    val key = app.target.key
    val onHome = c.layout.contains(key)
    val hidden = c.isHidden(key)
    val selection = c.selection
    val selected = selection?.contains(key) == true
    // A key that is not in the layout gets a fresh Tile for the app, so tray actions always have
    // an entry to act on.
    val trayEntry = c.layout.entry(key) ?: Tile(app.target as TileTarget)
    val trayActions = c.actionsFor(app, shortcuts, trayEntry, open)
    // Only one tray is open at a time, since trays.open holds a single key.
    val isOpen = trays.open == key
    // How far the tray is revealed, in pixels: 0 is hidden, and lead() is fully shown.
    val reveal = remember { Animatable(0f) }
    // The tray's measured width in pixels. It stays 0 until onSizeChanged reports a size.
    val trayWidth = remember { mutableFloatStateOf(0f) }
    // 4 × 64 dp seed until the tray's real width is measured.
    val maxLead = with(density) { 64.dp.toPx() } * 4
    // Returns the measured tray width once known, else the 256 dp seed. Before measuring, a full
    // reveal slides 256 dp.
    val lead = remember(maxLead) { { if (trayWidth.floatValue > 0f) trayWidth.floatValue else maxLead } }
    // derivedStateOf makes this flip only when the reveal crosses zero, so per-frame drag updates
    // do not recompose the row.
    val revealing by remember { derivedStateOf { reveal.value > 0f } }
    // Kept across recompositions, so the gesture handler reads the newest values written below.
    val place = remember { RowPlace() }
    val safe = WindowInsets.systemGestures
    val minEdge = with(density) { 24.dp.toPx() }
    // Each edge uses the larger of 24 dp and the system gesture inset, both in pixels. At density
    // 2.75, 24 dp is 66 px, so an inset of 88 px gives 88 and an inset of 0 gives 66. Both edges
    // are read in LTR terms whatever the layout direction.
    place.left = max(minEdge, safe.getLeft(density, LayoutDirection.Ltr).toFloat())
    place.right = max(minEdge, safe.getRight(density, LayoutDirection.Ltr).toFloat())
    // Window width in pixels, stored for the drag code alongside the edge margins.
    place.screenWidth = LocalWindowInfo.current.containerSize.width
    // When another row opens or trays close, this row's reveal slides back to 0 over 180 ms, or
    // jumps there under reduced motion.
    LaunchedEffect(isOpen) {
        if (!isOpen && reveal.value != 0f) {
            if (reduceMotion) reveal.snapTo(0f) else reveal.animateTo(0f, tween(180))
        }
    }
    // On a reflow while open, the open tray re-seats to its new exact width.
    LaunchedEffect(trayWidth.floatValue, isOpen) {
        // Skipped while dragging, before the first measurement, while closed, or during an
        // animation, so only a settled, open tray snaps.
        if (isOpen && !place.dragging && trayWidth.floatValue > 0f &&
            reveal.value > 0f && !reveal.isRunning
        ) {
            // Only a resting open tray re-seats; a running settle is left alone.
            reveal.snapTo(trayWidth.floatValue)
        }
    }
    // clipToBounds hides the tray's unrevealed part outside the row.
    val positioned = Modifier.fillMaxWidth().clipToBounds().onGloballyPositioned {
        place.coords = it
        // Keep the open tray's row bounds current across relayouts.
        if (trays.open == key) trays.openRow = it
    }
    val swipes = if (swipe) {
        // The gesture handler restarts when the key, reduced motion or layout direction change,
        // since dragTray reads all three.
        Modifier.pointerInput(key, reduceMotion, isRtl) {
            coroutineScope {
                // The press is claimed for the row or left to the list by RowSwipe's rules.
                awaitEachGesture {
                    // dragTray gets the row's place, reveal and lead function, plus the enclosing
                    // scope, once for each gesture.
                    dragTray(touch, trays, place, reveal, key, isRtl, lead, reduceMotion, this@coroutineScope)
                }
            }
        }
    } else Modifier
    Box(positioned.then(swipes)) {
    val outer = Modifier
        .fillMaxWidth().heightIn(min = 52.dp)
        .semantics {
            // The tray's actions are also exposed as accessibility custom actions, so they are
            // reachable without the swipe.
            customActions = trayActions.map { it.custom() }
            // Toggle state and its description exist only in selection mode; outside it the row is
            // a plain button.
            if (selection != null) {
                toggleableState = ToggleableState(selected)
                stateDescription = if (selected) "Selected" else "Not selected"
            }
        }
    // The click and long-click labels and the role follow the mode: open or select and unselect,
    // with Button or Checkbox.
    Row(
        modifier = outer.tappable(
            onClick = { onTapAction(c, trays, key, open, app) },
            clickLabel = if (selection == null) "open" else if (selected) "unselect" else "select",
            onLongClick = { onMoreAction(trays, c, app) },
            longClickLabel = "more actions",
            role = if (selection != null) Role.Checkbox else Role.Button,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The check box shows only in selection mode, drawn unchecked or checked to match
        // selected.
        if (selection != null) {
            Canvas(
                Modifier.padding(end = 12.dp).size(glyphSize),
                onDraw = { drawSelection(selected, palette, this) },
            )
        }
        // Comma-joined tags. A hidden work app shows "Work, Hidden". "On home" is left out when
        // everyApp is set.
        val flags = listOfNotNull(
            if (app.work) "Work" else null,
            if (hidden) "Hidden" else null,
            if (onHome && !c.everyApp) "On home" else null,
        ).joinToString(", ")
        Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
            Lines(
                app.label,
                Type.row.copy(color = palette.text),
                Modifier.fillMaxWidth(),
            )
            if (flags.isNotEmpty()) {
                BasicText(
                    text = flags,
                    modifier = Modifier.padding(top = 2.dp),
                    style = Type.readout.copy(color = palette.secondary),
                )
            }
        }
    }
    // Tray beside the row: aligned to its end, pushed out by the unrevealed
    // width and clipped by the row bounds.
    if (revealing || isOpen) {
        // Offset is lead() minus reveal. With a 300 px tray and a 120 px reveal, it sits 180 px
        // toward the end, showing its first 120 px. At full reveal the offset is 0.
        Tray(
            c.trayFor(app, shortcuts, trayEntry, open),
            more = { onMoreAction(trays, c, app) },
            close = trays::close,
            Modifier.align(Alignment.CenterEnd)
                .offset { IntOffset((lead() - reveal.value).roundToInt(), 0) }
                .onSizeChanged { trayWidth.floatValue = it.width.toFloat() },
        )
    }
    }
}

/** Mutable slots for the drag-resolution (lambdas capture these, not recompose). */
internal class RowPlace {
    /**
     * Set from onGloballyPositioned on every layout.
     */
    var coords: LayoutCoordinates? = null
    /**
     * Left edge margin in pixels, refreshed on each composition of the row.
     */
    var left = 0f
    /**
     * Right edge margin in pixels, refreshed like left.
     */
    var right = 0f
    /**
     * Window container width in pixels.
     */
    var screenWidth = 0
    /**
     * Read by the re-seat effect, which stays idle while this is true.
     */
    var dragging = false
}

/** Row of the bound action buttons followed by a "More" button. */
@Composable
private fun Tray(
    actions: List<BoundAction>,
    more: () -> Unit,
    close: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The solid background hides the row content beneath the sliding tray.
    val palette = LocalPalette.current
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .background(palette.background)
            // Draw a 1dp hairline separator along the start edge: the left
            // edge for LTR, the right edge for RTL.
            .drawBehind {
                val w = 1.dp.toPx()
                // In RTL the line sits at the right edge. On a 300 px wide tray at 2.75 density, w
                // is 2.75 and lineX is 297.25.
                val lineX = if (isRtl) size.width - w else 0f
                drawRect(
                    color = palette.hairline,
                    topLeft = Offset(x = lineX, y = 0f),
                    size = Size(width = w, height = size.height),
                )
            }
            // Keep the content clear of the hairline.
            .padding(start = 1.dp),
    ) {
        // The tray closes before the action runs, so its open state is already cleared when the
        // action starts.
        for (bound in actions) {
            TrayButton(
                label = bound.label,
                action = bound.action,
                onClick = {
                    close()
                    bound.run()
                },
            )
        }
        // The trailing More button opens the full app sheet, not a bound action.
        TrayButton(
            label = "More",
            action = null,
            onClick = more,
        )
    }
}

/**
 * One tray button: a glyph over a one-line label, at least 56 by 52 dp. It has a border only when
 * outlines are on.
 */
@Composable
private fun TrayButton(
    label: String,
    action: AppAction?,
    onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    val outlines = LocalOutlines.current
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .widthIn(min = 56.dp)
            .heightIn(min = 52.dp)
            .then(if (outlines) Modifier.border(1.dp, palette.hairline) else Modifier)
            .tappable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        // A null action draws the More button's glyph.
        Canvas(modifier = Modifier.size(glyphSize)) {
            trayButtonDraw(action, palette, this)
        }
        BasicText(
            text = label,
            style = Type.note.copy(color = palette.text),
            modifier = Modifier.padding(top = 2.dp),
            maxLines = 1,
        )
    }
}

/**
 * Draws the action's glyph in the palette's text color on the given canvas.
 */
private fun trayButtonDraw(action: AppAction?, palette: Palette, canvas: DrawScope) {
    with(canvas) { glyph(action, palette.text) }
}

/* ──────────────────────── CheckBox ──────────────────────── */

private fun DrawScope.checkBox(on: Boolean, ink: Color) {
    // Drawing uses a 20-unit grid scaled to the smaller side. On a 24 px canvas, u is 1.2, so the
    // box spans 2.4 to 21.6 px with a 1.8 px stroke.
    val u = size.minDimension / 20f
    val stroke = Stroke(width = 1.5f * u, join = StrokeJoin.Round, cap = StrokeCap.Round)
    drawRect(ink, topLeft = Offset(2f * u, 2f * u), size = Size(16f * u, 16f * u), style = stroke)
    if (on) {
        // The check mark runs from the left middle down to the lower centre, then up to the upper
        // right.
        val path = Path().apply {
            moveTo(5.5f * u, 10.5f * u); lineTo(8.5f * u, 13.5f * u); lineTo(14.5f * u, 6.5f * u)
        }
        drawPath(path, ink, style = stroke)
    }
}

/* ──────────────────────── SelectBar (selection toolbar) ──────────────────────── */

@Composable
internal fun SelectBar(controller: HomeController) {
    // One read of the selection set -> selected entries in app-list order.
    val sel = controller.selection ?: emptySet()
    // Filtering appList keeps the selected entries in list order and drops keys with no matching
    // app.
    val selected = controller.appList.filter { it.target.key in sel }
    Hairline()
    // With nothing chosen, the bar shows only a hint and returns before the actions.
    if (selected.isEmpty()) {
        Note(
            "Tap apps to select them.",
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .wrapContentHeight(Alignment.CenterVertically),
        )
        return
    }
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(actionGap),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        // The count sits in a polite live region, so screen readers announce it as the selection
        // changes.
        Note(
            "${selected.size} selected",
            Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
        // Keyed on the selected list, so the action hides the current selection.
        val hideAction = remember(controller, selected) {
            {
                // Apps missing from the layout get a fresh Tile so hideApps receives one entry per
                // selected app.
                val entries = selected.map { controller.layout.entry(it.target.key) ?: Tile(it.target) }
                controller.hideApps(entries)
                // Hiding ends selection mode.
                controller.selection = null
            }
        }
        TextAction("Hide", onClick = hideAction)
        // Opens the move sheet with the selected keys; selection stays until that sheet completes.
        val moveAction = remember(controller, selected) {
            { controller.sheet = Sheet.MoveApps(selected.map { it.target.key }) }
        }
        TextAction("Move to group…", onClick = moveAction)
    }
}

// This part of the file holds the two sheet builders: one row that shows a labelled
// choice with a readout, and the app sheet that lists its actions and shortcuts.

@Composable
private fun SheetChoice(label: String, now: String, onClick: () -> Unit) {
    val c = LocalPalette.current
    // Label on the start, the current value as a readout on the end, and a rule below, like the
    // plain sheet actions.
    Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).tappable(onClick),
        verticalAlignment = Alignment.CenterVertically) {
        BasicText(label, Modifier.weight(1f), style = Type.body.copy(color = c.text))
        BasicText(now, Modifier.padding(start = 8.dp), style = Type.readout.copy(color = c.secondary))
    }
    Hairline()
}

/**
 * The sheet for one app: its actions, then its shortcuts when the launcher may use them. For each
 * shortcut it offers to pin it and, depending on the shown variant, to teach a drawing or put it
 * on the pie.
 */
@Composable fun AppSheet(c: HomeController, app: AppEntry) {
    // Fetched once per app rather than re-queried on every recomposition.
    val shortcuts = remember(app, c.canUseShortcuts) {
        // Without shortcut permission the list is empty, which also removes the shortcuts action
        // from the rungs below.
        if (c.canUseShortcuts) c.shortcutsFor(app) else emptyList()
    }
    val tile = c.layout.entry(app.target.key) ?: Tile(app.target)
    Heading(app.label)
    if (app.work) Note("Work app")
    Spacer(Modifier.height(8.dp))

    Hairline()
    for (rung in c.actionsFor(app, shortcuts.isNotEmpty(), tile)) {
        // Shortcuts get their own section below, and the group action shows the tile's current
        // line as a readout.
        when (rung.action) {
            AppAction.SHORTCUTS -> {} // section below
            AppAction.GROUP -> SheetChoice(rung.label, c.lineOf(tile), rung.run)
            else -> SheetAction(rung.label, rung.run)
        }
    }

    Spacer(Modifier.height(12.dp))
    // These early returns end the sheet with a note when shortcuts are not allowed, or when the
    // app offers none.
    if (!c.canUseShortcuts) { Note("App shortcuts appear here once LocalLauncher is your home app."); return }
    if (shortcuts.isEmpty()) { Note(app.label + " offers no shortcuts."); return }

    Heading("Shortcuts")
    Spacer(Modifier.height(4.dp))
    Hairline()
    for (s in shortcuts) {
        // Pinning is offered only for shortcuts not already on home; the pinned row's action does
        // nothing.
        val pinned = c.layout.contains(s.key)
        val label = s.label
        SheetAction(if (pinned) "$label, on home" else "Add \u201c$label\u201d",
            remember(pinned, c, s) { { if (!pinned) c.pin(s) } })
        // The teaching action closes the sheet before switching screens.
        if (c.shownVariant == HomeSettings.Variant.DRAW) SheetAction("Teach a drawing for \u201c${s.label}\u201d",
            remember(c, s) { { c.sheet = null; c.screen = Screen.TeachDrawing(s.key) } })
        if (c.shownVariant == HomeSettings.Variant.PATHS) SheetAction("Put \u201c${s.label}\u201d on the pie",
            remember(c, s) { { c.sheet = Sheet.PutOnPie(s) } })
    }
}

/**
 * Moves several apps to an existing group, to automatic placement, or to a new group typed in.
 * Each path closes the sheet and ends selection.
 */
@Composable
fun MoveAppsSheet(c: HomeController, keys: List<String>) {
    // Keys missing from the layout fall back to a fresh tile for the matching app.
    val entries = keys.mapNotNull { key ->
        c.layout.entry(key) ?: c.appList.firstOrNull { it.target.key == key }?.let { Tile(it.target) }
    }
    // The new group name survives recreation of the sheet.
    var newGroup by rememberSaveable { mutableStateOf("") }
    val groups = c.layout.groups.map { it.name }
    // When every entry shares one line, that line is shown as the current choice; mixed lines give
    // no common value.
    val currentLine = entries.map { it.line }.toSet().let { if (it.size == 1) it.first() else "" }
    Heading("Move to group")
    val selectedLabels = entries.map(c::label)
    // Up to three labels are listed; beyond that, two names and a count. Five apps read "A, B and
    // 3 more".
    Note(
        if (selectedLabels.size <= 3) selectedLabels.joinToString(", ")
        else "${selectedLabels.take(2).joinToString(", ")} and ${selectedLabels.size - 2} more",
    )
    // The null choice is "Automatic", and every named group maps to itself.
    ChoiceRow(
        label = "Group",
        choices = listOf<Pair<String?, String>>(null to "Automatic") + groups.map { it to it },
        selected = currentLine,
    ) { group ->
        c.moveApps(entries, group)
        c.sheet = null
        c.selection = null
    }
    val createSelectedGroup = {
        if (newGroup.isNotBlank()) {
            c.moveApps(entries, newGroup)
            c.sheet = null
            c.selection = null
        }
    }
    LabeledField(
        label = "New group",
        value = newGroup,
        onChange = { newGroup = it },
        onDone = createSelectedGroup,
    )
    Spacer(Modifier.height(12.dp))
    Actions {
        // Save with a blank name only closes the sheet, without moving anything.
        TextAction("Save", onClick = { if (newGroup.isNotBlank()) createSelectedGroup() else { c.sheet = null } })
        QuietAction("Cancel", onClick = { c.sheet = null })
    }
}

/**
 * A list row for a matching shortcut, opened through the controller with its layout entry or a
 * fresh tile.
 */
@Composable
internal fun ShortcutRow(controller: HomeController, entry: ShortcutEntry) {
    val palette = LocalPalette.current
    // activating opens the shortcut through the controller, same as rows
    val tile = controller.layout.entry(entry.target.key) ?: Tile(entry.target)
    // The status line always names the owning app, then adds Work and On home when they apply.
    val state = listOfNotNull(
        "Shortcut in ${entry.ownerLabel}",
        if (entry.work) "Work" else null,
        if (controller.layout.contains(tile.key) && !controller.everyApp) "On home" else null
    ).joinToString(", ")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .tappable(
                onClick = { controller.open(tile) },
                clickLabel = "open"
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The title uses the target's label, not the entry's own label field.
            Lines(
                text = entry.target.label,
                style = Type.row.copy(color = palette.text),
                modifier = Modifier.fillMaxWidth()
            )
            BasicText(
                text = state,
                modifier = Modifier.padding(top = 2.dp),
                style = Type.readout.copy(color = palette.secondary)
            )
        }
    }
}

/**
 * The hidden-apps entry at the list's end. A rule above it and its row carry the footer text.
 */
@Composable
internal fun LazyItemScope.HiddenAppsItem(s: String, controller: HomeController, query: MutableState<String>) {
    Hairline()
    EntryRow("Hidden apps", s) {
        // Passes the current query, so the hidden list can open with the same search.
        controller.openHiddenFromAllApps(query.value)
    }
}

/** The packages with shortcuts, as "serial/package" keys. */
internal fun allAppsWithShortcuts(state: State<Set<String>>): Set<String> = state.value

/** A tap on a row: toggles it while selecting, closes its open tray, else opens the app. */
private fun onTapAction(c: HomeController, trays: Trays, key: String, open: (AppEntry) -> Unit, app: AppEntry) {
    val selection = c.selection
    // Selection mode wins over trays: a tap toggles the key and never opens the app. Removing the
    // last key leaves an empty set, so selection stays on.
    when {
        selection != null -> c.selection = if (key in selection) selection - key else selection + key
        // A tap on the row whose tray is open closes the tray instead of opening the app.
        trays.open == key -> trays.close()
        else -> open(app)
    }
}

/** "More actions": closes the trays and opens the app's sheet. */
private fun onMoreAction(trays: Trays, c: HomeController, app: AppEntry) {
    // Trays close before the sheet opens, so no tray is left open behind it.
    trays.close()
    c.sheet = Sheet.ForApp(app)
}

/** The selection mark beside a row. */
private fun drawSelection(selected: Boolean, palette: Palette, canvas: DrawScope) {
    // Draws the selection box in the text color; checked when selected.
    with(canvas) { checkBox(selected, palette.text) }
}

/**
 * Closes open trays in response to touches on this element, tracking its position so that a tap
 * inside the open tray's row keeps it.
 */
@Composable
private fun Modifier.closesTrays(trays: Trays, touch: TouchState): Modifier {
    // Its own RowPlace records this element's position for closeTraysOnTap, which reads its
    // bounds.
    val here = remember { RowPlace() }
    // Position tracking runs first, so coordinates exist before the first gesture. The handler
    // restarts when trays or touch change.
    return onGloballyPositioned { here.coords = it }
        .pointerInput(trays, touch) { awaitEachGesture { closeTraysOnTap(trays, here, touch) } }
}
