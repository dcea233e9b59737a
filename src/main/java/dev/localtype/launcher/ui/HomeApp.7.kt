package dev.localtype.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.ClockSetup
import dev.localtype.launcher.core.Hints
import dev.localtype.launcher.core.LeadHomes
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.TileTarget
import dev.localtype.launcher.system.HomeSettings
import kotlin.math.abs
import kotlinx.coroutines.coroutineScope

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
            scaled(
                Type.note, if (compact) 0.9f else 1f).copy(color = LocalPalette.current.secondary, textAlign = c.align.textAlign)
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

// Swipe handling for the home screen; a swipe counts once it travels past 72dp.
fun Modifier.homeSwipes(
    c: HomeController,
    pull: BriefingPull?,
    band: SwipeBand? = null,
): Modifier =
    pointerInput(c, pull, band) {
        val th = 72.dp.toPx()
        var swipeLive = true
        coroutineScope {
            awaitEachGesture {
                val down =
                    awaitFirstDown(requireUnconsumed = true, pass = PointerEventPass.Initial)
                // The pull starts only outside a swipe band and never for a stylus.
                if (band == null && down.type != PointerType.Stylus) {
                    pull?.begin(
                        down,
                        c.systemStatus.calendar.isNotEmpty() ||
                            c.systemStatus.launched,
                    )
                }
                val slop = viewConfiguration.touchSlop
                var total = Offset.Zero
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    val change =
                        event.changes.firstOrNull { it.id == down.id } ?: break
                    total += change.positionChange()
                    // The totals are negated, so an upward or leftward drag reaches the pull as a
                    // positive distance.
                    pull?.pull(change, -total.y, -total.x, slop)
                    // The release event is still added to the total and passed to the pull before
                    // the loop ends.
                    if (!change.pressed) break
                }
                // A gesture taken by the pull-down shade is not a home swipe.
                if (pull?.shade?.dragging == true) {
                    swipeLive = false
                    return@awaitEachGesture
                }
                if (!swipeLive) {
                    swipeLive = true
                    return@awaitEachGesture
                }
                val where =
                    when {
                        // Horizontal wins only when strictly larger, so a tie such as (80, 80)
                        // falls through to the vertical check and counts as DOWN.
                        abs(total.x) > abs(total.y) && abs(total.x) >= th ->
                            if (total.x > 0f) HomeSettings.Direction.RIGHT else HomeSettings.Direction.LEFT
                        abs(total.y) >= th ->
                            if (total.y > 0f) HomeSettings.Direction.DOWN else HomeSettings.Direction.UP
                        else -> null
                    } ?: return@awaitEachGesture
                c.swipe(where)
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
