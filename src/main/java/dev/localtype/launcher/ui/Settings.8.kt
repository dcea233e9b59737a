package dev.localtype.launcher.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.format.DateUtils
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.ClockSetup

@Composable
private fun PrivacySection(controller: HomeController, host: HomeHost) {
    val state = rememberToday()
    Note(
        "Your layout stays on the phone. LocalLauncher goes online for the Gemma download you start, the update check and, if you turn them on, the clock's weather and the Brief's markets.",
        Modifier.padding(vertical = 8.dp),
    )
    RememberHabitsSettings(state)
    Part("Usage access")
    val usageCopy = if (controller.canReadUsage) "On. Each time you come home, the homes that go by use and All apps' Usual read your time on screen over the last four weeks, kept only in memory; with Remember my app habits, how often you open apps. You can turn it off after."
    else "Off. Most used asks for it and reads your last four weeks once; you can turn it off after."
    Note(usageCopy, Modifier.padding(bottom = 4.dp))
    Actions {
        QuietAction(
            label = if (controller.canReadUsage) "Usage access settings"
            else "Allow usage access",
            onClick = { host.openUsageAccess() },
        )
    }

    Part("Calendar access")
    // The context is read here, during composition, because LocalContext can't be read from inside
    // the onClick lambda.
    val calendar = LocalContext.current
    // The result runs on both grant and denial, so calendarAnswered is recorded either way. Next
    // event only moves to the note when it was off, so a place the user already chose is kept.
    val calendarRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        state.calendarAnswered()
        // When allowed, put the next event in the note if the clock doesn't show it yet.
        if (granted && controller.clockSetup.placeOf(ClockSetup.Fact.NEXT_EVENT) == ClockSetup.Place.OFF) {
            controller.chooseClockSetup(
                controller.clockSetup.with(ClockSetup.Fact.NEXT_EVENT, ClockSetup.Place.IN_NOTE),
            )
        }
    }
    Note(
        if (state.canReadCalendar) "Allowed. The clock's Next event and the Brief read your next events on the phone."
        else "Not allowed. The clock's Next event, in Clock, asks for it.",
        Modifier.padding(bottom = 4.dp),
    )
    Actions {
        // The request button shows only while the calendar can't be read. App permissions stays in
        // both cases.
        if (!state.canReadCalendar) TextAction(
            "Allow calendar access",
            onClick = {
                calendarRequest.launch(android.Manifest.permission.READ_CALENDAR)
            },
        )
        QuietAction("App permissions", onClick = {
            runCatching {
                calendar.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", calendar.packageName, null),
                    ),
                )
            }.onFailure { controller.say("Android's app settings couldn't be opened.") }
        })
    }

    Part("Your home")
    Note(
        "Start over with eight tiles. Groups and hidden apps stay; Undo brings yours back.",
        Modifier.padding(bottom = 4.dp),
    )
    StarterActions(controller, host)
    Spacer(Modifier.height(16.dp))
    Note(
        "Export saves your whole home layout: apps, shortcuts, links, positions, groups, names and hidden apps. Settings, drawings and habits stay out. Import also reads a safety copy with settings.",
    )
    Spacer(Modifier.height(8.dp))
    Note(
        "Moving to another phone? Export with settings saves the layout and your settings in one file, the same kind a safety copy keeps. Take the file to the new phone and choose Import there. Drawings and habits stay behind. Usage and calendar access belong to each phone: allow them again on the new one.",
    )
    Spacer(Modifier.height(8.dp))
    Actions {
        TextAction(
            label = "Export",
            onClick = { host.exportLayout() },
        )
        TextAction(
            label = "Export with settings",
            onClick = { host.exportWithSettings() },
        )
        TextAction(
            label = "Import",
            onClick = { host.importLayout() },
        )
        // Undo is offered only while there is at least one step to go back.
        if (controller.undoSteps > 0) QuietAction(
            label = "Undo",
            onClick = controller::undo,
        )
    }
    if (controller.undoSteps > 0) {
        // Exactly one step takes the singular wording; 3 steps give "…one change at a time, 3 in
        // all."
        val back = if (controller.undoSteps == 1) "Undo goes back one change."
        else "Undo goes back one change at a time, " + controller.undoSteps + " in all."
        Note(
            back,
            Modifier.padding(vertical = 8.dp),
        )
    }
    // This section shows only while a set-aside layout is counted.
    if (controller.setAside > 0) {
        Note(
            "A layout this version couldn't fully read was set aside, not deleted. Bringing it back keeps yours for Undo.",
            Modifier.padding(vertical = 8.dp),
        )
        Actions {
            TextAction(
                label = "Bring back the set-aside layout",
                onClick = controller::trySetAside,
            )
        }
    }

    Part("Safety copy")
    val copy = controller.safetyFolder
    // A null folder means no safety copy is set up, so only the folder choice is offered.
    if (copy == null) {
        Note(
            "Your home and settings, copied to a folder you choose. It leaves the phone only if that folder does.",
            Modifier.padding(bottom = 8.dp),
        )
        Actions {
            TextAction(
                label = "Choose a folder",
                onClick = { host.chooseSafetyFolder() },
            )
        }
    } else {
        // A time of zero or less means nothing was written yet. Otherwise the relative span is
        // lowercased, giving e.g. ", written 5 minutes ago."
        val written = if (controller.safetyWrittenAt > 0) DateUtils.getRelativeTimeSpanString(
            controller.safetyWrittenAt,
        ).toString().lowercase().let { ", written $it." } else ", written when you next leave the home."
        // Empty unless a failure time is set. The pieces join as "In <folder>, written 5 minutes
        // ago. The newest copy couldn't be written 2 minutes ago; … leave it. Import reads it
        // back."
        val lastFailed = if (controller.safetyFailedAt > 0) {
            " The newest copy couldn't be written " +
                DateUtils.getRelativeTimeSpanString(
                    controller.safetyFailedAt,
                ).toString().lowercase() +
                "; the last good one is still there, and the home tries again when you next leave it."
        } else ""
        Note(
            "In $copy$written$lastFailed Import reads it back.",
            Modifier.padding(bottom = 8.dp),
        )
        Actions {
            TextAction(
                label = "Choose another folder",
                onClick = { host.chooseSafetyFolder() },
            )
            QuietAction(
                label = "Stop",
                onClick = { host.stopSafetyCopy() },
            )
        }
    }

}
