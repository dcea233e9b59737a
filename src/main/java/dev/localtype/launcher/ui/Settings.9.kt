package dev.localtype.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

// About the version, the release notes and who makes this.
@Composable
private fun AboutSection(controller: HomeController, host: HomeHost, updates: Updates) {
    // Read once during composition, because the click handlers below run outside it and cannot
    // read LocalContext themselves.
    val context = LocalContext.current
    Spacer(Modifier.height(8.dp))

    // Update messages go out through controller.say, the same channel that reports browser
    // failures.
    UpdateSection(updates) { text -> controller.say(text) }

    Actions {
        TextAction("Release notes") {
            aboutBrowse(context, controller, "https://downloads.example/apps/locallauncher/changelog.html", "the release notes")
        }
    }
    if (controller.homeRoleHeld) {
        Note("LocalLauncher is your home app.", Modifier.padding(vertical = 8.dp))
    } else {
        // Shown only while the home role is not held. The request hands off to the system, which
        // asks the user to confirm.
        Note("Android asks you to confirm.", Modifier.padding(top = 8.dp))
        Actions { TextAction("Set as home app") { host.requestHomeRole() } }
    }

    // Only offered once at least one tip has been dismissed.
    if (controller.hintsDone.isNotEmpty()) {
        Actions(Modifier.padding(top = 8.dp)) {
            TextAction("Show the home's tips again") { controller.showHintsAgain() }
        }
    }

    Note("I'm Sam Maker, an applied linguist, speech-language pathologist and " +
            "assistive technology engineer. I made LocalLauncher to go with " +
            "LocalType, my keyboard.",
        Modifier.padding(top = 16.dp))

    Actions {
        TextAction("maker.example") { aboutBrowse(context, controller, "https://maker.example/", "maker.example") }
        TextAction("Bluesky") { aboutBrowse(context, controller, "https://bsky.app/profile/maker.example", "Bluesky") }
        TextAction("LinkedIn") { aboutBrowse(context, controller, "https://www.linkedin.com/in/example-maker", "LinkedIn") }
    }

    // The weather credit only appears while the clock actually uses weather.
    val attribution = buildString {
        if (shownClock(controller).weatherInUse) append("Weather data by Open-Meteo.com, CC BY 4.0. ")
        // Always appended. The weather sentence ends in a space so the two read as separate
        // sentences.
        append("Set in Cormorant Garamond (Christian Thalmann) and IBM Plex Mono (IBM), SIL Open Font License 1.1.")
    }
    Note(attribution, Modifier.padding(vertical = 16.dp))
}

// Opens the url in a browser, or says so when no browser can.
private fun aboutBrowse(context: Context, controller: HomeController, url: String, label: String) {
    // The message uses the label rather than the url, so the user sees a readable name.
    if (!openInBrowser(context, url)) controller.say("No browser could open $label.")
}
