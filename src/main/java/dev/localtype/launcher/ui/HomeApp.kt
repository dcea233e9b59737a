package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.AppEntry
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

/** Lists apps; tapping one pins it to the given cell and returns Home. */
@Composable
fun PlaceOnCellScreen(c: HomeController, cell: Axial, apps: List<AppEntry>) {
    LazyColumn {
        items(apps) { app ->
            val palette = LocalPalette.current
            // The tap pins the app before switching to Home, so Home shows the new tile. Every
            // entry's target must be a TileTarget, or the cast throws.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .tappable(
                        clickLabel = "place here",
                        onClick = {
                            c.pin(app.target as TileTarget, cell)
                            c.screen = Screen.Home
                        },
                    ),
                contentAlignment = Alignment.CenterStart,
            ) {
                Lines(
                    app.label,
                    Type.row.copy(color = palette.text),
                    modifier = Modifier.padding(vertical = 6.dp),
                )
            }
        }
    }
}

/** A sheet that dismisses when the scrim around it is tapped. */
@Composable
fun SheetHost(c: HomeController, content: @Composable () -> Unit) {
    // A tap on the scrim clears the sheet. Taps the inner box consumes never reach this detector.
    Box(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures(onTap = { c.sheet = null }) }) {
        // Taps on the sheet itself are swallowed so they don't reach the scrim.
        Box(Modifier.pointerInput(Unit) { detectTapGestures(onTap = {}) }) {
            content()
        }
    }
}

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
