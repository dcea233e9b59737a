package dev.localtype.launcher.ui

import android.content.Context
import android.content.Intent
import android.text.InputType
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.AppSearch
import dev.localtype.launcher.core.Axial
import dev.localtype.launcher.core.ClockSetup
import dev.localtype.launcher.core.Hints
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.core.LeadHomes
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.TileTarget
import dev.localtype.launcher.system.HomeSettings
import java.util.Locale
import kotlin.jvm.internal.Ref

/** Whether the home swipes are taken anywhere on the screen; true unless provided otherwise. */
val LocalSwipesAnywhere: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/** Whether the home is shown in its split layout; false unless provided otherwise. */
val LocalSplitHome: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** The gap kept clear beside the split home's panes. */
val SPLIT_GUTTER = 12.dp

/** The swipe layout for the controller's shown variant, rose style and radial shape. */
val HomeController.swipesHome: HomeSwipes.Home
    get() = HomeSwipes.of(
        shownVariant, roseStyle, radialShape == HomeSettings.RadialShape.DIAL,
    )

/** Whether the swipes of [swipesHome] are taken anywhere on the screen. */
val HomeController.swipesAnywhere: Boolean
    get() = swipesHome.anywhere

/** Worded clock faces are only used when the default language is English. */
fun worded(c: HomeController): Boolean =
    c.clockSetup.face.worded && Locale.getDefault().language == "en"

/** The clock setup as shown, depending on whether the default language is English. */
fun shownClock(c: HomeController): ClockSetup = c.clockSetup.shown(
    Locale.getDefault().language == "en",
)

/** The home's swipes: pulls that open the briefing and plain four-way swipes of at least 72dp, taken
 * only from gestures that start inside [band] when there is one. */
fun Modifier.homeSwipes(c: HomeController, pull: BriefingPull?, band: SwipeBand?): Modifier = pointerInput(c, pull, band) {
    val here = Ref.BooleanRef().apply { element = true }
    detectHomeSwipes(band, pull, here, c, 72.dp.toPx())
}

/** Tracks whether each gesture on Home starts inside the swipe band. */
internal suspend fun PointerInputScope.bandFlashes(band: SwipeBand, here: Ref.BooleanRef) {
    // This runs once per gesture, so each new first down overwrites the previous result.
    awaitEachGesture {
        // Observe without claiming: the down is read on the initial pass, even if already consumed.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        here.element = band.holds(down.position)
    }
}

// One-line tip under the home; tapping the line skips the tip for good.
@Composable
fun HintLine(
    c: HomeController,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    anywhere: Boolean = true,
) {
    // No tips while touch exploration is on.
    if (rememberTouchExploration()) return
    val others =
        if (c.variant == HomeSettings.Variant.LIST)
            LeadHomes.offered { v -> c.fits(v) }
        else emptyList()
    val hint =
        Hints.next(
            c.shownVariant,
            c.hintsDone,
            c.swipes,
            c.clockSetup.face != ClockSetup.Face.OFF,
            c.radialShape == HomeSettings.RadialShape.DIAL,
            anywhere,
            others.isNotEmpty(),
        ) { direction ->
            // Label of the visible app bound to this swipe, if any.
            c.swipeApps[direction]
                ?.takeUnless { c.isHidden(it.key) }
                ?.let { app -> c.appList.firstOrNull { it.target.key == app.key }?.label }
        }
    if (hint != null) {
        val s =
            Type.note.scaled(if (compact) 0.9f else 1f).copy(color = LocalPalette.current.secondary, textAlign = c.align.textAlign)
        // At least 48dp tall, so the tip stays easy to tap.
        val g = Modifier.heightIn(min = 48.dp).wrapContentHeight(Alignment.CenterVertically)
        val dismissable = g.tappable({ c.hintDone(hint.key) }, "skip this tip")
        if (hint.key == "other_homes") {
            FlowRow(
                modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp, c.align.horizontal),
            ) {
                BasicText(hint.text, dismissable.align(Alignment.CenterVertically), style = s)
                for (v in others) {
                    // Every offered home must appear in allHomeNames, or first throws.
                    val name = allHomeNames.first { it.first == v }.second
                    QuietAction(
                        name,
                        Modifier.align(Alignment.CenterVertically),
                    ) { c.tryHome(v, name) }
                }
                QuietAction(
                    "More",
                    Modifier.align(Alignment.CenterVertically),
                ) {
                    // The tip is marked done before leaving for settings, so it does not come
                    // back.
                    c.hintDone(hint.key)
                    c.screen = Screen.SettingsPage(SettingsSection.HOME)
                }
            }
        } else {
            BasicText(hint.text, modifier.fillMaxWidth().then(dismissable), style = s)
        }
    }
}

// Accessibility actions offered on a home tile.
fun tileActions(c: HomeController, tile: Tile, ordered: Boolean): List<CustomAccessibilityAction> =
    buildList {
        if (tile.target is TileTarget.App)
            add(CustomAccessibilityAction("Hide") { c.hide(tile); true })
        // With everyApp on, app tiles can only be hidden, not removed; other tiles can always be
        // removed.
        if (!c.everyApp || tile.target !is TileTarget.App)
            add(CustomAccessibilityAction(label = "Remove from home") { c.unpin(tile); true })
        add(CustomAccessibilityAction("Rename") { c.sheet = Sheet.Rename(tile); true })
        add(CustomAccessibilityAction("Move to group") { c.sheet = Sheet.Group(tile); true })
        // Reordering is offered only where the order is the user's own.
        if (ordered && !c.everyApp) {
            add(CustomAccessibilityAction("Move earlier") { c.move(tile, -1); true })
            add(CustomAccessibilityAction("Move later") { c.move(tile, +1); true })
        }
        (tile.target as? TileTarget.App)?.let { target ->
            val app = c.app(target)
            if (app != null) add(CustomAccessibilityAction(AppAction.NOTIFICATIONS.label) { c.openNotificationSettings(app); true })
            // App info needs only the target, so it stays even when the app cannot be resolved.
            add(CustomAccessibilityAction(AppAction.APP_INFO.label) { c.showDetails(target); true })
            if (app != null && !app.system) {
                add(CustomAccessibilityAction(AppAction.UNINSTALL.label) { c.uninstall(app); true })
            }
        }
    }

// The word-based faces are only offered when the device language is English.
fun clockFaceNames(): List<Pair<ClockSetup.Face, String>> = listOfNotNull(
    ClockSetup.Face.DIGITAL to "Digital",
    ClockSetup.Face.WORDS.takeIf { Locale.getDefault().language == "en" }
        ?.let { ClockSetup.Face.WORDS to "Words" },
    ClockSetup.Face.SPOKEN.takeIf { Locale.getDefault().language == "en" }
        ?.let { ClockSetup.Face.SPOKEN to "Spoken" },
    ClockSetup.Face.OFF to "Off",
)
/** Shown when there are no apps to list: if apps are hidden, explains how to reach them and offers
 * to show every hidden app; otherwise says there are no apps yet. */
@Composable
fun EveryAppEmpty(c: HomeController) {
    // A single hidden app is enough to show the hint and the show-all action.
    if (c.hiddenCount > 0) {
        Note("Every app is hidden. Type an app's full name in All apps to open it.", modifier = Modifier.padding(vertical = 12.dp))
        Actions { TextAction("Show every hidden app", onClick = c::showAllHidden) }
    } else {
        Note("No apps to show yet.", modifier = Modifier.padding(vertical = 12.dp))
    }
}

/** Starting points for the app list: common apps, the most used ones, or a random pick. */
@Composable
fun StarterActions(c: HomeController, host: HomeHost) {
    Actions {
        TextAction("Common apps", onClick = { c.startWith(Starter.COMMON) })
        // Unlike the other starters, this one is also handed the host's openUsageAccess.
        TextAction("Most used", onClick = { c.startWithMostUsed(host.openUsageAccess) })
        TextAction("Random", onClick = { c.startWith(Starter.RANDOM) })
    }
}

// A full-width tappable row with the label in the palette's text colour, followed by a hairline.
@Composable
fun SheetAction(label: String, onClick: () -> Unit) {
    val p = LocalPalette.current
    // Height is at least 52dp and grows if the label wraps; the label stays centred vertically at
    // the leading edge.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .tappable(onClick = onClick),
        contentAlignment = Alignment.CenterStart
    ) {
        BasicText(label, style = Type.body.copy(color = p.text))
    }
    // The hairline sits outside the Box, so taps on it do not trigger onClick.
    Hairline()
}

// LabeledField: a text field with a label that keeps a draft of its value
// while it is being edited and reports changes and completion to its caller.

@Composable
fun LabeledField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    focus: FocusRequester? = null,
    onDone: () -> Unit = {},
) {
    val palette = LocalPalette.current
    // Keep a local buffer while the user types; it syncs from `value`
    // only while the field is not focused.
    var buffer by remember(label) { mutableStateOf(value) }
    // This and buffer are keyed on label, so a field given a new label starts over from the
    // current value and unfocused.
    var focused by remember(label) { mutableStateOf(false) }
    // While focused, changes to value are ignored so the caller cannot overwrite text mid-edit;
    // once focus leaves, buffer takes the latest value, dropping any draft the caller did not
    // adopt.
    LaunchedEffect(value, focused) { if (!focused) buffer = value }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        BasicText(label, style = Type.row.copy(color = palette.text))
        var mod = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
        // Attached only when a requester is passed, so the caller can move focus here.
        if (focus != null) mod = mod.focusRequester(focus)
        // Each keystroke updates buffer and is also reported through onChange; onDone fires only
        // from the keyboard Done action, never on focus loss.
        BasicTextField(
            value = buffer,
            onValueChange = { buffer = it; onChange(it) },
            singleLine = true,
            textStyle = Type.label.copy(color = palette.text),
            cursorBrush = SolidColor(palette.text),
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                imeAction = ImeAction.Done,
                autoCorrectEnabled = false,
            ),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            modifier = mod.onFocusChanged { focused = it.isFocused }
                .semantics { contentDescription = label },
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterStart) { innerTextField() }
            },
        )
        Hairline()
    }
}

@Composable
fun RenameSheet(controller: HomeController, tile: Tile) {
    // Starts from the custom name, or the displayed label when there is none; rememberSaveable
    // keeps the edit across recreation.
    val name = rememberSaveable { mutableStateOf(tile.name ?: controller.label(tile)) }
    val focus = remember { FocusRequester() }
    // requestFocus throws if the requester is not yet attached to a node, and runCatching stops
    // that from failing the effect.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Heading("Rename")
    // The keyboard's done action saves and closes exactly like Save.
    LabeledField("Name", name.value, { name.value = it }, focus = focus, onDone = {
        controller.rename(tile, name.value); controller.sheet = null
    })
    Note("Leave it empty to use the original name.")
    Spacer(Modifier.height(12.dp))
    Actions {
        TextAction("Save", onClick = { controller.rename(tile, name.value); controller.sheet = null })
        QuietAction("Cancel", onClick = { controller.sheet = null })
    }
}

/**
 * Text field kept in step with the caller's query. When onEdit is given it receives every edit
 * instead of onChange, but the Clear action always goes through onChange.
 */
@Composable
fun SearchField(
    query: String,
    onChange: (String) -> Unit,
    hint: String,
    onGo: () -> Unit,
    modifier: Modifier = Modifier,
    focus: FocusRequester? = null,
    onEdit: ((String, Boolean) -> Unit)? = null,
) {
    // Fall back to a locally remembered requester when the caller supplies none.
    val focusRequester = focus ?: remember { FocusRequester() }
    // The caret is tracked locally as a TextFieldValue so edits can be applied at the caret.
    val field = remember { mutableStateOf(TextFieldValue(text = query, selection = TextRange(query.length))) }
    // Re-sync when the parent's `query` changes; the parent is the source of truth and
    // the adopted value puts the caret at the end.
    if (field.value.text != query) field.value = TextFieldValue(text = query, selection = TextRange(query.length))
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        NoSuggestions {
            SearchFieldContent(focusRequester, query, onChange, onEdit, hint, onGo, LocalPalette.current, field)
        }
        // Clear appears only while the parent's query is non-empty. It empties the query through
        // onChange and then requests focus back, so the user can type again right away.
        if (query.isNotEmpty()) {
            // Explicit content description for accessibility.
            QuietAction(
                "Clear",
                Modifier
                    .padding(start = 12.dp)
                    .semantics { contentDescription = "Clear search" },
                { onChange(""); focusRequester.requestFocus() },
            )
        }
    }
}

// Search text field. Edits are reported only when the text changes, together with whether an
// IME composition was active before or after the edit.
@Composable
private fun RowScope.SearchFieldContent(
    focusRequester: FocusRequester,
    query: String,
    onTextChange: (String) -> Unit,
    onSearchChange: ((String, Boolean) -> Unit)?,
    placeholder: String,
    onGo: () -> Unit,
    palette: Palette,
    fieldState: MutableState<TextFieldValue>,
) {
    val fieldValue = fieldState.value
    BasicTextField(
        value = fieldValue,
        onValueChange = { next ->
            val previous = fieldState.value
            val composing = previous.composition != null || next.composition != null
            fieldState.value = next
            if (next.text != query) {
                // An edit reaches here only when its text differs from query, so cursor, selection
                // and composition-only changes are never reported. When onSearchChange is given,
                // it replaces onTextChange rather than adding to it.
                if (onSearchChange != null) {
                    onSearchChange(next.text, composing)
                } else {
                    onTextChange(next.text)
                }
            }
        },
        modifier = Modifier
            .weight(1f)
            .heightIn(min = 52.dp)
            .focusRequester(focusRequester)
            .semantics { contentDescription = placeholder },
        textStyle = Type.row.copy(color = palette.text),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            imeAction = ImeAction.Go,
        ),
        keyboardActions = KeyboardActions(onGo = { onGo() }),
        singleLine = true,
        cursorBrush = SolidColor(palette.text),
        decorationBox = { inner ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder depends on query, not on the field's own text, so it only
                // disappears once a change has come back through query.
                if (query.isEmpty()) {
                    BasicText(
                        placeholder,
                        style = Type.row.copy(color = palette.secondary),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // Drawn after the placeholder, so the typed text and cursor sit on top of it.
                inner()
            }
        },
    )
}

// Intercepts text input started inside content so the keyboard offers no suggestions.
@Composable
internal fun NoSuggestions(content: @Composable () -> Unit) {
    // Remembered so that the same interceptor instance is passed on every recomposition.
    val interceptor = remember {
        PlatformTextInputInterceptor { request, nextHandler ->
            val modifiedRequest = PlatformTextInputMethodRequest { outAttributes ->
                request.createInputConnection(outAttributes).also {
                    // The flag is ORed in after createInputConnection has filled outAttributes, so
                    // the request's own settings cannot overwrite it. The other input type bits
                    // are kept.
                    outAttributes.inputType =
                        outAttributes.inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                }
            }
            // The changed request is handed to the next handler, so any outer interceptor and the
            // platform still start the session.
            nextHandler.startInputMethod(modifiedRequest)
        }
    }
    InterceptPlatformTextInput(interceptor = interceptor, content = content)
}

// App picker for a swipe direction: heading with a cancel action, a search field and the filtered app list.
@Composable
fun PickAppScreen(c: HomeController, direction: HomeSettings.Direction) {
    // The query survives rotation and activity recreation.
    var query by rememberSaveable { mutableStateOf("") }
    val all = c.shownApps
    // Filtering reruns only when the query or the shownApps list changes, not on every
    // recomposition.
    val visible = remember(query, all) { AppSearch.filter(all, query) }
    val p = LocalPalette.current
    Column(
        modifier = Modifier.fillMaxSize().imePadding().padding(horizontal = 24.dp),
    ) {
        Spacer(Modifier.height(16.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Heading("Swipe ${direction.name.lowercase()} opens", modifier = Modifier.weight(1f))
            // Cancel returns to the touch settings section without assigning an app.
            QuietAction(label = "Cancel",) {
                c.screen = Screen.SettingsPage(SettingsSection.TOUCH)
            }
        }

        // Submitting picks whatever AppSearch.onGo returns for the current query and visible list.
        // A null result leaves the screen unchanged.
        SearchField(
            query = query,
            onChange = { query = it },
            hint = "Search apps",
            onGo = { AppSearch.onGo(query, visible)?.let { app -> c.pickSwipeApp(direction, app) } },
            modifier = Modifier.fillMaxWidth(),
        )
        Hairline()

        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Keys must be unique within the list, so two entries sharing a target key would make
            // the LazyColumn throw. Keying by target also keeps each row's identity stable as the
            // filter changes.
            items(visible, key = { it.target.key }) { app ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .pressable { c.pickSwipeApp(direction, app) }
                        .padding(vertical = 14.dp),
                ) {
                    Text(app.label, color = p.text, fontSize = 17.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                }
                Hairline()
            }
        }
    }
}

@Composable
fun PlaceOnCellScreen(c: HomeController, cell: Axial) {
    // rememberSaveable keeps the typed query across configuration changes such as rotation.
    var q by rememberSaveable { mutableStateOf("") }
    val all = c.shownApps
    // Filtering reruns only when the query or the shown app list changes, not on every
    // recomposition.
    val results = remember(q, all) { AppSearch.filter(all, q) }
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .padding(horizontal = 24.dp),
    ) {
        Spacer(Modifier.height(16.dp))
        Heading("Add to this place")
        Row(verticalAlignment = Alignment.CenterVertically) {
            SearchField(
                q,
                { q = it },
                "Search apps",
                {
                    // Going from the field pins the match chosen by the search.
                    (AppSearch.onGo(q, results) as AppEntry?)?.let {
                        // When onGo yields null, nothing is pinned and this screen stays open with
                        // the query intact.
                        c.pin(it.target, cell)
                        c.screen = Screen.Home
                    }
                },
                Modifier.weight(1f),
            )
            QuietAction("Link") { c.screen = Screen.AddLink(cell) }
        }
        Hairline()

        LazyColumn(Modifier.fillMaxSize()) {
            // Keys must be unique within the list, or LazyColumn throws; they also keep each row's
            // identity stable as the results change.
            items(results, key = { it.target.key }) { app ->
                QuietAction(
                    app.label,
                    Modifier.fillMaxWidth(),
                ) { c.pin(app.target, cell); c.screen = Screen.Home }
            }
        }
    }
}

/** Gap between bar items that [BarFit] allows for when fitting. */
internal val BAR_GAP = 12.dp

const val TILES_UNDER_WORDS = 0.78f

/**
 * Display names for the turning-ring styles, each paired with the setting it names.
 */
internal val bezelNames = listOf(
    HomeSettings.TurningRing.PLAIN to "Plain",
    HomeSettings.TurningRing.GRAY to "Gray",
    HomeSettings.TurningRing.BRASS to "Brass",
    HomeSettings.TurningRing.STEEL to "Steel",
)

/** Display names for the rose styles. */
internal val roseNames = listOf(
    HomeSettings.RoseStyle.PETALS to "Petals",
    HomeSettings.RoseStyle.CIRCLE to "Circle",
    HomeSettings.RoseStyle.TURNING to "Turning",
)

/** Display names for every layout variant, retired ones included. */
internal val allHomeNames = listOf(
    HomeSettings.Variant.LIST to "List",
    HomeSettings.Variant.HEX to "Hex",
    HomeSettings.Variant.RADIAL to "Radial",
    HomeSettings.Variant.DRAW to "Draw",
    HomeSettings.Variant.ARRIVALS to "Arrivals",
    HomeSettings.Variant.ROSE to "Rose",
    HomeSettings.Variant.PATHS to "Pie",
    HomeSettings.Variant.MARGIN to "Margin",
    HomeSettings.Variant.PARTING to "Parting",
    HomeSettings.Variant.INDEX to "Index",
    HomeSettings.Variant.CHECKER to "Checker",
    HomeSettings.Variant.MANDAZA to "Mandaza",
    HomeSettings.Variant.REELS to "Reels",
    HomeSettings.Variant.ALMANAC to "Almanac",
    HomeSettings.Variant.DUST to "Dust",
    HomeSettings.Variant.SHATTER to "Shatter",
    HomeSettings.Variant.ROTOR to "Rotor",
    HomeSettings.Variant.MOBILE to "Mobile",
    HomeSettings.Variant.FILTER to "Filter",
    HomeSettings.Variant.TRAIL to "Trail",
    HomeSettings.Variant.PEOPLE to "People",
    HomeSettings.Variant.PATERNOSTER to "Paternoster",
    HomeSettings.Variant.MARBLES to "Marbles",
    HomeSettings.Variant.LENS to "Lens",
    HomeSettings.Variant.ACCORDION to "Accordion",
    HomeSettings.Variant.PLATES to "Plates",
    HomeSettings.Variant.GEAR to "Gear",
    HomeSettings.Variant.FAN to "Fan",
    HomeSettings.Variant.WELL to "Well",
    HomeSettings.Variant.CORD to "Cord",
    HomeSettings.Variant.FLAPS to "Flaps",
)

/** The non-retired layouts that head their own family, in row order. */
internal val homeNames = allHomeNames.filter { !it.first.retired && it.first.family == it.first }

/** The retired layouts. */
internal val experimentNames = allHomeNames.filter { it.first.retired }

/**
 * Display names for the color modes; By group and By app stand for KINDS and APPS.
 */
internal val colorNames = listOf(
    HomeSettings.Colors.OFF to "Off",
    HomeSettings.Colors.KINDS to "By group",
    HomeSettings.Colors.APPS to "By app",
)

fun changeWallpaper(context: Context, c: HomeController) {
    val chooser = Intent.createChooser(
        Intent(Intent.ACTION_SET_WALLPAPER),
        "Wallpaper",
    )
    // Any exception from starting the chooser becomes the message instead of a crash;
    // chooseWallpaper(true) runs only after startActivity returns.
    runCatching { context.startActivity(chooser) }
        .onSuccess { c.chooseWallpaper(true) }
        .onFailure { c.say("No wallpaper app answered on this phone.") }
}

// A single tile row: a full-width tap target that centers the label+readout vertically
// and fills a phone cell. Tap opens the tile; long-press opens the tile's sheet.
@Composable
fun TileRow(
    c: HomeController,
    tile: Tile,
    scale: Float = 1f,
    marks: Boolean = false,
) {
    val p = LocalPalette.current
    val label = c.label(tile)
    val readout = c.kind(tile)
    val hAlign = c.align.textAlign
    // Accessibility: on large font (>=1.3) labels may wrap to 3 lines instead of 2.
    val maxLines = if (LocalDensity.current.fontScale >= 1.3f) 3 else 2
    // Rows always pass ordered = true, so the order, pin and remove actions apply here. The
    // vertical padding comes after tappable, so it sits inside the tap area and the 56dp minimum.
    val rowMod = Modifier.fillMaxWidth().heightIn(min = 56.dp)
        .semantics { customActions = tileActions(c, tile, true) }
        .tappable(
            { c.open(tile) },
            "open",
            { c.sheet = Sheet.ForTile(tile) },
            "more actions",
        )
        .padding(vertical = 8.dp)
    val vAlign = c.align.horizontal
    // Start-aligned lists with marks indent the readout by the marks width so it lines up with
    // the label text.
    val tileStyle = Type.tile.scaled(scale).copy(color = p.text, textAlign = hAlign)
    val marksW = if (marks) nameMarkHeight(tileStyle) else 0.dp
    // Without marks, marksW and this indent are both 0.dp. The readout is indented only for START
    // alignment.
    val readAlign = if (marks && c.align == HomeSettings.Align.START) c.listMarksWidth(marksW) else 0.dp

    Column(
        modifier = rowMod,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = vAlign,
    ) {
        // With marks the name is drawn by MarkedName; otherwise it is plain Lines.
        if (marks) MarkedName(
            c, tile, c.lineOf(tile), label, tileStyle, marksW, c.align, maxLines,
        ) else Lines(label, tileStyle, Modifier.fillMaxWidth(), maxLines)
        // App tiles never show a readout line, even when kind returns one.
        if (readout != null && tile.target !is TileTarget.App) {
            OneLine(
                readout,
                Type.readout.copy(color = p.secondary, textAlign = hAlign),
                Modifier.fillMaxWidth().padding(start = readAlign),
            )
        }
    }
}

/** The stand-in line of the home screen: the stand-in words, if there are any, next to a Change
 * action that opens the home sheet. Nothing is shown when there are no words. */
@Composable
internal fun StandInLine(controller: HomeController) {
    // A null result returns before the Row is built, so the line takes no space at all, not even
    // its bottom padding.
    val words = standInWords(controller) ?: return
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(actionGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the words whatever width the action leaves, so long words wrap instead
        // of pushing Change off the row.
        Note(words, modifier = Modifier.weight(1f))
        QuietAction("Change", onClick = { controller.sheet = Sheet.Home })
    }
}

// List-style home screen: the scrollable tile list, with a note and starter actions when it is empty.
@Composable
fun ListHome(controller: HomeController, host: HomeHost) {
    val tiles = controller.visibleTiles
    val scroll = rememberScrollState()
    val density = LocalDensity.current
    // Pixels depend on density: 96dp is 192px at density 2.0.
    val overscrollPx = with(density) { 96.dp.toPx() }
    HomeFrame(controller, host, HomeSwipes.Home.LIST) {
        // Kept across recompositions so pastEnds gets the same callback, renewed only when the
        // controller changes.
        val onPastEnd = remember(controller) { controller::swipe }
        val edges = Modifier.fillMaxSize().padding(horizontal = 24.dp).pastEnds(scroll, overscrollPx, onPastEnd)
        Box(modifier = edges, contentAlignment = controller.align.top) {
            // Scrolling is turned on only when the content is taller than the box (maxValue above
            // 0), so a list that fits does not take drag gestures.
            Column(
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .verticalScroll(scroll, enabled = scroll.maxValue > 0),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = controller.align.horizontal,
                ) {
                    StandInLine(controller)
                    // Waits for loaded so the empty note and starter actions do not appear before
                    // the tiles arrive.
                    if (controller.loaded && tiles.isEmpty()) {
                        Note("Nothing here yet. Start with a set of apps, or open All apps and hold an app to add it.", Modifier.padding(vertical = 12.dp))
                        StarterActions(controller, host)
                    }
                    // Tiles get depth 0.78 when worded(controller) holds, otherwise 1.
                    val depth = if (worded(controller)) 0.78f else 1f
                    tiles.forEach { TileRow(controller, it, depth, true) }
                }
            }
        }
    }
}
