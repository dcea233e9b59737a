package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.today.Markets
import dev.localtype.launcher.core.today.ZipCodes
import java.util.Locale

/** Settings for the Brief: showing it, suggestions, markets, the closing line, the kept record and the Gemma model. */
@Composable
fun BriefSettingsSection(
    today: TodayState,
    appList: List<AppEntry>,
    open: (AppEntry) -> Unit,
    everyApp: List<AppEntry>? = null,
    openGemma: () -> Unit = {},
) {
    Note(
        "A full page of the day, on the swipe you choose in Touch and gestures: the date, the sun, the moon, your next events, the alarm and the battery, then apps you may want. Nothing in it leaves the phone but the market symbols you type below. What the clock says is set in Clock.",
        Modifier.padding(vertical = 8.dp)
    )
    TextAction("Show the Brief") { today.showBriefing(appList) }
    Spacer(Modifier.height(8.dp))
    ChoiceRow("May I suggest, in the Brief", listOf(true to "On", false to "Off"), today.suggest, today::chooseSuggest)
    // The usage-access note shows only while suggestions are on.
    if (today.suggest) {
        // Names the leaning learned so far, and points to the habits setting while it is off.
        val leaning = today.leaning?.let { " For you, $it matters most so far." } ?: ""
        Note(
            "With usage access, suggestions learn from the time of day, the app you just left and recent apps, over the ten days Android keeps." +
                leaning +
                (if (!today.rememberHabits) " Remember my app habits, in Privacy and data, helps them learn." else ""),
            Modifier.padding(vertical = 8.dp)
        )
    }
    MarketSettings(today)
    ClosingLineSettings(today)
    Note(
        "The Brief remembers when you last opened it and the battery then, to say what changed, and the closing lines of the last few days, to show them under Earlier. That stays in one small file on the phone, out of Export and the safety copy.",
        Modifier.padding(vertical = 8.dp)
    )
    // The forget action appears only while there is a kept line or a last visit to clear.
    if (today.keptLines.isNotEmpty() || today.lastVisit != null) {
        TextAction("Forget earlier lines and the last look") { today.forgetBriefRecord() }
    }
    EntryRow("Gemma model", gemmaSummary(today), openGemma)
}

/** The place used for the sun and weather, with a line saying how it was read. */
@Composable
fun PlaceField(today: TodayState) {
    LabeledField(
        "Your place, for the sun and weather (US ZIP code, or latitude and longitude)",
        today.place,
        today::choosePlace
    )
    // placeFor is asked only for non-blank text; blank leaves place null and takes the first hint.
    val place = if (today.place.isBlank()) null else today.placeFor(today.place)
    val hint = when {
        today.place.isBlank() -> "Like 97214, or 45.52, -122.68. It never reads the phone's location; ZIP codes are looked up on the phone."
        // Order matters: a place that fails to resolve while its text still parses as a ZIP means
        // the ZIP is absent from the list, so this is checked before the general "not yet" hint.
        place == null && ZipCodes.zipIn(today.place) != null -> "That ZIP code isn't in the phone's Census list. Try a nearby one."
        place == null -> "Not a US ZIP code or a latitude and longitude yet."
        // Locale.ROOT keeps the decimal point a dot, so "45.52, -122.68" stays readable under
        // locales whose decimal mark is a comma, which would clash with the separating comma.
        place.zip != null -> "ZIP ${place.zip}, around %.2f, %.2f.".format(Locale.ROOT, place.lat, place.lon)
        else -> "%.2f, %.2f.".format(Locale.ROOT, place.lat, place.lon)
    }
    Note(hint, Modifier.padding(bottom = 8.dp))
}

/** The market symbols shown in the Brief, and which of them have no price yet. */
@Composable
private fun MarketSettings(today: TodayState) {
    LabeledField("Markets in the Brief (like S&P 500, AAPL, Bitcoin)", today.markets, today::chooseMarkets)
    val symbols = Markets.symbols(today.markets)
    // A symbol counts as missing until some quote carries the same symbol; the list keeps the
    // order symbols() returns.
    val missing = symbols.filter { symbol -> today.quotes.none { it.symbol == symbol } }
    Note(
        "Up to five. Each time the Brief opens, it asks Yahoo Finance's public chart service for their delayed prices, one symbol to a request and nothing else. It's unofficial and needs no key, so it may stop answering; the server sees your connection's address." +
            (if (symbols.isNotEmpty() && missing.isNotEmpty()) " No price yet for ${missing.joinToString(", ")}." else ""),
        Modifier.padding(bottom = 8.dp)
    )
}
