package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Touch
import dev.localtype.launcher.system.HomeSettings

/**
 * Kept at file level, so this list is not rebuilt on each recomposition. Pairs show in this order,
 * and the strings are display labels only.
 */
private val holdNames = listOf(
    Touch.Hold.STANDARD to "0.5 s",
    Touch.Hold.LONGER to "0.8 s",
    Touch.Hold.LONGEST to "1.2 s",
)

@Composable
private fun TouchSection(controller: HomeController) {
    Part("Touch timing")
    Note(
        "Holds never come sooner than Android's Touch and hold delay. " +
            "TalkBack and Switch Access keep their own timing.",
        Modifier.padding(bottom = 4.dp),
    )
    Hairline()
    ChoiceRow("Hold for actions", holdNames, controller.touch.hold, controller::chooseTouchHold)
    ChoiceRow(
        "Rest before a lift opens",
        listOf(
            Touch.Settle.QUICK to "Quick",
            Touch.Settle.STEADY to "Steady",
            Touch.Settle.SLOW to "Slow",
        ),
        controller.touch.settle,
        controller::chooseTouchSettle,
    )
    ChoiceRow(
        "Ignore repeats",
        listOf(
            Touch.Repeats.OFF to "Off",
            Touch.Repeats.SHORT to "0.3 s",
            Touch.Repeats.MEDIUM to "0.6 s",
            Touch.Repeats.LONG to "1 s",
        ),
        controller.touch.repeats,
        controller::chooseTouchRepeats,
    )
    ChoiceRow(
        "Shortest tap",
        listOf(
            Touch.Shortest.ANY to "Any",
            Touch.Shortest.BRIEF to "0.1 s",
            Touch.Shortest.FIRM to "0.25 s",
            Touch.Shortest.LONG to "0.5 s",
        ),
        controller.touch.shortest,
        controller::chooseTouchShortest,
    )

    Part("Swipes")
    // The wording switches on swipesAnywhere, so it follows that value rather than a fixed text.
    Note(
        if (controller.swipesAnywhere) {
            "On this home, anywhere it doesn't scroll, and always on the clock. " +
                "A swipe down from the top edge is Android's."
        } else {
            "On this home, only on the clock and the space under it, as the home's own moves " +
                "take the rest. A swipe down from the top edge is Android's."
        },
        modifier = Modifier.padding(bottom = 4.dp),
    )
    Hairline()
    // One row per Direction entry. swipes.getValue throws if a direction is missing, so swipes
    // must hold every entry, while swipeApps may lack some.
    for (direction in HomeSettings.Direction.entries) {
        val open = controller.swipeApps[direction]
        // Name the chosen app in the "app" option, if it is still installed.
        val which = open?.let { controller.appList.firstOrNull { e -> e.target.key == it.key }?.label }
        // The APP option falls back to "An app" when no app is chosen or the chosen one is no
        // longer in appList.
        ChoiceRow(
            "Swipe ${direction.name.lowercase()}",
            listOf(
                HomeSettings.SwipeAction.ALL_APPS to "All apps",
                HomeSettings.SwipeAction.NOTIFICATIONS to "Notifications",
                HomeSettings.SwipeAction.BRIEFING to "Brief",
                HomeSettings.SwipeAction.APP to (which ?: "An app"),
                HomeSettings.SwipeAction.NOTHING to "Nothing",
            ),
            controller.swipes.getValue(direction),
        ) { controller.chooseSwipe(direction, it) }
    }
    ChoiceRow(
        "Swipe on All apps",
        listOf(true to "On", false to "Off"),
        controller.allAppsSwipe,
        controller::chooseAllAppsSwipe,
    )
    ChoiceRow(
        "Keyboard with search",
        listOf(true to "On", false to "Off"),
        controller.keyboardWithSearch,
        controller::chooseKeyboardWithSearch,
    )
    ChoiceRow(
        "Open the only match as I type",
        listOf(true to "On", false to "Off"),
        controller.openOnlyMatch,
        controller::chooseOpenOnlyMatch,
    )
    Note(
        "In All apps, once three letters are typed and one app fits them, it opens " +
            "without Enter. A paste or a swiped word waits for Enter. Shortcuts never " +
            "open this way.",
    )
}
