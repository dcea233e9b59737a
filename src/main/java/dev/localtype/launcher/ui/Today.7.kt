package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun RememberHabitsSettings(today: TodayState) {
    // Plain remember, not rememberSaveable, so the two-step prompt is lost when the activity is
    // recreated and starts again at the first step.
    var confirming by remember { mutableStateOf(false) }
    // The callback is remembered per today, so recompositions pass the same instance until today
    // changes.
    ChoiceRow(
        "Remember my app habits",
        listOf(true to "On", false to "Off"),
        today.rememberHabits,
        remember(today) { today::chooseRememberHabits },
    )
    Note(
        "Suggestions, Most used first and Petals by use learn from it. " +
            "On, it keeps fading counts on the phone, never a timeline: how often you " +
            "open each app from here, which app follows which, when you use each, what " +
            "you open for letters typed in All apps, and which suggestions you take. " +
            "Export and the safety copy leave them out.",
        Modifier.padding(vertical = 8.dp),
    )
    if (!confirming) {
        Actions {
            QuietAction("Forget my app habits", onClick = { confirming = true })
        }
    } else {
        // A polite live region lets screen readers announce this warning when it replaces the
        // first button.
        Note(
            "Forget my app habits? This deletes the counts of the apps you open, " +
                "what suggestions learned from them and the Rose's petal sizes by " +
                "use. It can't be undone. Your tiles, groups and settings stay.",
            Modifier.padding(bottom = 4.dp).semantics { liveRegion = LiveRegionMode.Polite },
        )
        Actions {
            // The prompt is closed before forgetHabits runs, so it stays closed even if that call
            // throws.
            TextAction(
                "Forget",
                onClick = {
                    confirming = false
                    today.forgetHabits()
                },
            )
            QuietAction("Cancel", onClick = { confirming = false })
        }
    }
    // Debuggable builds only: on demand, replays the suggestions against the
    // retained habits and lists each finding.
    if (today.debuggable) {
        Spacer(Modifier.height(8.dp))
        Actions { TextAction("How would suggestions have done?", onClick = { today.runReplay() }) }
        // A null replay shows nothing.
        today.replay?.forEach { finding -> Note(finding, Modifier.padding(top = 4.dp)) }
    }
}
