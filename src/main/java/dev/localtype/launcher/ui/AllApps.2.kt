package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.AppSearch
import dev.localtype.launcher.system.HabitBook
import kotlin.concurrent.thread

/** The current search query. */
private fun searchText(state: MutableState<String>) = state.value

/**
 * Launch [entry] and, when it opened, record the pick under the current query on a background
 * thread. Returns whether it opened.
 */
private fun openAllAppsEntry(controller: HomeController, state: MutableState<String>, book: HabitBook, entry: AppEntry): Boolean {
    // The query is read before launching, so the pick is recorded under the text that led to it.
    val query = searchText(state)
    val launched = controller.openApp(entry)
    // Failed launches and blank queries record nothing.
    if (launched && query.isNotBlank()) {
        // The pick is written off the calling thread.
        thread(name = "habits") { book.recordPick(query, entry.target.component) }
    }
    return launched
}

/** The shortcut pool built from the drawing book's shortcut tiles; empty when there is no book. */
private fun shortcutsFor(controller: HomeController, state: State<DrawingState>) =
    controller.shortcutPool(state.value.book?.shortcutTiles.orEmpty())

/**
 * A search-field edit: stores the new query and, when only-match opening is on and typing has
 * narrowed the search to an app, opens it and hides the keyboard.
 */
private fun onQueryTyped(
    launch: TypingLaunch, controller: HomeController, selecting: Boolean,
    book: HabitBook, state: MutableState<String>, keyboard: SoftwareKeyboardController?,
    text: String, skipOpen: Boolean,
) {
    // Once a launch has opened, later edits are ignored, so the query is not overwritten after an
    // app starts.
    if (launch.opened) return
    // The previous query is captured before storing the new one because opensWhileTyping compares
    // the old and new text.
    val previous = searchText(state)
    setSearchText(state, text)
    // Auto-opening is skipped while selecting, before storage is ready, when the app reload is not
    // current, or when skipOpen is set.
    if (controller.openOnlyMatch && !selecting && controller.appReload.current &&
        controller.storageReady && !skipOpen
    ) {
        val found = AppSearch.find(controller.searchApps, text, book.picksFor(text), controller.hiddenKeys)
        val entry = AppSearch.opensWhileTyping(
            previous, text, found, controller.typingKey, skipOpen, controller.hiddenKeys,
        )
        if (entry != null) {
            // Whatever text launch.open returns replaces the query.
            setSearchText(state, launch.open(text) { openAllAppsEntry(controller, state, book, entry) })
            // The keyboard is hidden only when the launch actually opened.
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
private fun allAppsBoxContent(
    launch: TypingLaunch, state: MutableState<String>, found: AppSearch.Found,
    selecting: Boolean, controller: HomeController, book: HabitBook, requester: FocusRequester,
    keyboard: SoftwareKeyboardController?, body: @Composable () -> Unit, listState: LazyListState,
    typedText: String, apps: List<AppEntry>, pinned: List<AppEntry>, recents: List<AppEntry>,
    drawing: State<DrawingState>, trays: Trays, loading: Boolean,
    suppressed: Boolean, extras: List<AppEntry>, hint: String, boxScope: BoxWithConstraintsScope,
) {
    val keyboardOpen = WindowInsets.isImeVisible
    val shortHeight = boxScope.maxHeight < 300.dp
    // Compact mode needs both a visible keyboard and under 300dp of height; only then is the
    // header body dropped.
    val compact = keyboardOpen && shortHeight
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        val query = searchText(state)
        val onChange = remember(launch, state) { { value: String -> if (!launch.opened) setSearchText(state, value) } }
        val enterOpens = remember(launch, found, selecting, state, controller, book) {
            {
                if (!launch.opened) {
                    // Enter clears the query only when the app opened; on failure the typed text
                    // stays.
                    AppSearch.enterOpens(searchText(state), found, selecting)
                        ?.let { top -> if (openAllAppsEntry(controller, state, book, top)) setSearchText(state, "") }
                }
                // This keeps the lambda's type as () -> Unit whatever the let chain yields.
                Unit
            }
        }
        val typeMods = Modifier.fillMaxWidth()
        val onSubmit = remember(launch, state, controller, selecting, book, keyboard) {
            { text: String, skipOpen: Boolean ->
                onQueryTyped(launch, controller, selecting, book, state, keyboard, text, skipOpen)
            }
        }
        SearchField(query, onChange, "Search apps", enterOpens, typeMods, requester, onSubmit)
        if (!compact) body()
        Hairline()
        // The list takes the remaining height, so the select bar below it stays on screen.
        val listModifier = Modifier.weight(1f).fillMaxWidth()
        val content: LazyListScope.() -> Unit = remember(
            controller, apps, selecting, compact, pinned, recents, trays, book, drawing,
            suppressed, loading, extras, hint, typedText, state,
        ) {
            {
                allAppsListContent(
                    controller, apps, selecting, compact, pinned, recents, extras, hint,
                    typedText, state, trays, loading, book, drawing, suppressed, body,
                )
            }
        }
        LazyColumn(listModifier, listState, content = content)
        if (selecting) SelectBar(controller)
    }
}
