/*
 * Tests the started home's clock line, place entry, Brief, closing line and model download page,
 * each against local servers, a fake calendar provider, a set alarm and shared-model pieces. Each
 * test starts a home through startHome, makes its choices on the main thread through runOnIdle,
 * then calls settle and waits. The until helper turns the main looper while background work
 * finishes, because results arrive there through TodayState, ClockLineState and HabitBook. The
 * @Before and @After pair points the forecast and quote addresses at fresh servers for each test
 * and clears those addresses afterwards.
 */
package dev.localtype.launcher.ui

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.core.ClockSetup
import dev.localtype.launcher.core.today.SharedModel
import dev.localtype.launcher.core.today.TodayNote
import dev.localtype.launcher.core.today.Tone
import dev.localtype.launcher.system.HabitBook
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.modelkit.GemmaArtifact
import dev.localtype.modelkit.GemmaModelFiles
import dev.localtype.modelkit.ModelDownloadProgress
import dev.localtype.modelkit.ModelDownloads
import dev.localtype.modelkit.ModelImportRules
import dev.localtype.modelkit.SharedModelService
import dev.localtype.stubs.ForecastServer
import dev.localtype.stubs.LocalTypeStandIn
import dev.localtype.stubs.QuoteServer
import dev.localtype.stubs.ShadowSigningPackageManager
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import dev.localtype.launcher.system.TodaySettings
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The clock line, the place and the Brief from the started home, with the calendar, alarm, forecast, quotes and model standing in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartingLauncherApps::class])
class TodayTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val forecast = ForecastServer()
    private val quotes = QuoteServer()

    @Before
    fun serve() {
        // These are set before any home starts, so every read of the properties during the test
        // gets this test's servers.
        System.setProperty("launcher.weather.url", forecast.address)
        System.setProperty("launcher.markets.url", quotes.address)
    }

    @After
    fun stop() {
        // The servers and properties are dropped after every test, so the next test cannot reach
        // an old server.
        forecast.close()
        quotes.close()
        System.clearProperty("launcher.weather.url")
        System.clearProperty("launcher.markets.url")
    }

    /** Runs the main looper until [done], for at most twenty seconds. */
    private fun until(done: () -> Boolean) {
        // The deadline uses wall-clock time because the awaited work runs on real threads, not on
        // the test clock.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            // Each turn runs the posted main-thread work, then sleeps 5 ms so background threads
            // can post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // done() is asked once more, so a timeout fails the test with this message instead of
        // passing silently.
        assertTrue("waited twenty seconds", done())
    }

    /** The calendar provider, answering every query with one event an hour from now. */
    class Calendar : ContentProvider() {
        override fun onCreate() = true
        /**
         * The query ignores the uri, selection and sort. Its one row has five values, so the
         * caller's projection must name five columns in that order. At 09:00 it gives Standup from
         * 10:00 to 10:30 (60 × 60,000 ms later and 30 × 60,000 ms long).
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val start = System.currentTimeMillis() + 60 * 60_000L
            return MatrixCursor(projection).apply { addRow(arrayOf<Any?>("Standup", start, start + 30 * 60_000L, 0, null)) }
        }
        /**
         * Every write answers null or 0: the tests only read the calendar.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun withAPlaceSetTheClockLineSaysItsWeather() {
        // Chosen before the start, as an earlier visit to the clock's settings leaves them.
        val (_, c) = startHome {
            // Inside startHome's block the weather fact is set to show with the time, before the
            // home is built.
            clockSetup = clockSetup.with(ClockSetup.Fact.WEATHER, ClockSetup.Place.WITH_TIME)
            TodaySettings(context).place = "97214"
        }
        compose.waitForIdle()
        // The forecast has to come back from the local server before the clock line can say it.
        until { ClockLineState.of(context).forecast != null }
        // The match uses a substring because text surrounds the weather phrase.
        compose.onNodeWithText("will be cloudy.", substring = true).assertExists()
        // The ZIP is looked up on the phone; the forecast is asked for its rounded place alone.
        assertTrue(forecast.asked.single().startsWith("latitude=45.5&longitude=-122.6&"))
        // Weather turned off forgets the forecast; turned on again, it is fetched again at once.
        compose.runOnIdle { c.chooseClockSetup(c.clockSetup.with(ClockSetup.Fact.WEATHER, ClockSetup.Place.OFF)) }
        settle(context)
        until { compose.waitForIdle(); ClockLineState.of(context).forecast == null }
        compose.runOnIdle { c.chooseClockSetup(c.clockSetup.with(ClockSetup.Fact.WEATHER, ClockSetup.Place.WITH_TIME)) }
        settle(context)
        until { compose.waitForIdle(); ClockLineState.of(context).forecast != null }
        // One request for the first showing and one for the showing after weather is turned back
        // on: the forecast is fetched again, not served from memory.
        assertEquals(2, forecast.asked.size)
    }

    @Test
    fun aZipIsFoundInTheCensusListAnUnknownOneRefusedAndCoordinatesTaken() {
        val (_, c) = startHome()
        compose.runOnIdle {
            c.chooseClockSetup(c.clockSetup.with(ClockSetup.Fact.WEATHER, ClockSetup.Place.WITH_TIME))
            // Opening the Clock sheet, with weather on, is what brings up the place field that the
            // lookups below fill in.
            c.sheet = Sheet.Clock
        }
        compose.onNode(hasSetTextAction()).performScrollTo().performTextReplacement("99999")
        // A ZIP absent from the list gets this refusal rather than a place.
        compose.onNodeWithText("That ZIP code isn't in the phone's Census list. Try a nearby one.").assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("59801")
        // A known ZIP is echoed with its coordinates rounded to two decimals.
        compose.onNodeWithText("ZIP 59801, around 46.85, -114.01.").assertExists()
        // A latitude and longitude are taken as they are.
        compose.onNode(hasSetTextAction()).performTextReplacement("45.52, -122.68")
        compose.onNodeWithText("45.52, -122.68.").assertExists()
    }

    @Test
    fun theBriefOpensByItsSwipeWithTheDayMarketsAndASuggestion() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_CALENDAR)
        // The provider is registered under the calendar authority, so the Brief's calendar query
        // reaches the Calendar class above.
        Robolectric.setupContentProvider(Calendar::class.java, "com.android.calendar")
        // The alarm is eight hours ahead, so it is surely still to come while the Brief is read.
        val ring = LocalDateTime.now().plusHours(8).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        context.getSystemService(AlarmManager::class.java).setAlarmClock(
            AlarmManager.AlarmClockInfo(ring, null),
            PendingIntent.getBroadcast(context, 0, Intent("alarm"), PendingIntent.FLAG_IMMUTABLE),
        )
        // One app only, so appList.single() below can name the app to open.
        val (_, c) = startHome("com.example.notes")
        val today = TodayState.of(context)
        // The habit memory, the markets and the down-swipe Brief are all chosen before the launch,
        // so the launch is recorded.
        compose.runOnIdle {
            today.chooseRememberHabits(true)
            today.chooseMarkets("Bitcoin")
            c.chooseSwipe(HomeSettings.Direction.DOWN, HomeSettings.SwipeAction.BRIEFING)
        }
        settle(context)
        // A launch from the home is recorded, and the app is suggested after it.
        compose.runOnIdle { c.openApp(c.appList.single()) }
        // The open is written away from the main thread, so the test waits for it before opening
        // the Brief.
        until { HabitBook.of(context).opens().orEmpty().isNotEmpty() }
        compose.onRoot().performTouchInput { swipeDown() }
        // Both the suggestion and the quote come back asynchronously, so the test waits for both
        // before it reads the page.
        until { today.picks.isNotEmpty() && today.quotes.isNotEmpty() }
        assertEquals(listOf("com.example.notes"), today.picks.map { it.app.label })
        // The markets server was asked once, for the symbol of the chosen name Bitcoin.
        assertEquals(listOf("BTC-USD"), quotes.asked)
        for (said in listOf("Next is Standup", "Your alarm is set for", "Bitcoin is ", "May I suggest")) {
            compose.onNodeWithText(said, substring = true).assertExists()
        }
    }

    @Test
    fun readAgainWritesTheClosingLineThroughTheModelOnceThereIsOne() {
        startHome()
        val today = TodayState.of(context)
        compose.runOnIdle {
            today.chooseTone(Tone.CALM)
            // With an empty list the Brief is shown, and the closing line is wanted at once.
            today.showBriefing(emptyList())
        }
        // With no model at all, the Brief says why there is no line.
        until { today.noLine != null }
        // Until then the package has no signature, no bound model service and no imported model.
        compose.onNodeWithText(TodayNote.NoLine.NO_MODEL.text).assertExists()
        // The package is given SharedModel's own release certificate and SharedModelService's
        // binder is registered for binding. Together with the import below, this is what the test
        // expects a line to need.
        ShadowSigningPackageManager.sign(context.packageName, SharedModel.OWN_RELEASE_CERT)
        shadowOf(context as Application).setComponentNameAndServiceForBindService(
            ComponentName(context, SharedModelService::class.java),
            Robolectric.buildService(SharedModelService::class.java).create().get().onBind(Intent()),
        )
        // A model file named gemma.litertlm is imported from an in-memory stream.
        GemmaModelFiles(context).import("weights".byteInputStream(), "gemma.litertlm")
        compose.onNodeWithText("Read again").performScrollTo().performClick()
        until { today.closing != null }
        compose.onNodeWithText("A quiet ", substring = true).assertExists()
        // The line is kept for Earlier until the Brief's record is forgotten.
        assertEquals(today.closing, today.keptLines.single().text)
        compose.onNodeWithText("Done").performScrollTo().performClick()
        // Done is what records the visit.
        assertTrue(today.lastVisit != null)
        today.forgetBriefRecord()
        // forgetBriefRecord clears the kept lines and the visit together.
        assertTrue(today.keptLines.isEmpty() && today.lastVisit == null)
        // Choosing None takes the line off the home's note.
        compose.onNodeWithText("A quiet ", substring = true).assertExists()
        // The closing line written under CALM is still on the note until the tone changes.
        compose.runOnIdle { today.chooseTone(Tone.PLAIN) }
        settle(context)
        compose.onNodeWithText("A quiet ", substring = true).assertDoesNotExist()
    }

    @Test
    fun theGemmaPageFollowsARunningDownload() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (_, c) = startHome()
        compose.runOnIdle { c.screen = Screen.SettingsPage(SettingsSection.GEMMA) }
        compose.onNodeWithText("Download Gemma").performScrollTo().performClick()
        compose.onNodeWithText("Download").performScrollTo().performClick()
        // The total is formatted the same way as on the page, so the strings match.
        val size = ModelImportRules.formatBytes(GemmaArtifact.MODEL.bytes)
        // Before any report is read, the page shows the waiting state with zero bytes done.
        compose.onNodeWithText("Waiting for a network (0 B of $size).").assertExists()
        // The job's reports, as its download writes them: read within five seconds, then every second while it runs.
        fun downloaded(bytes: Long, after: Long) {
            // Progress goes in through the download's own report, and then the test clock moves on
            // so the page can read it.
            ModelDownloads.writeProgress(context, ModelDownloadProgress(ModelDownloadProgress.State.DOWNLOADING, bytes))
            compose.mainClock.advanceTimeBy(after)
            compose.onNodeWithText("Downloading Gemma: ${ModelImportRules.formatBytes(bytes)} of $size.").assertExists()
        }
        // The first report is asked for within five seconds, and the next one a second later.
        downloaded(2_000_000, 5_000)
        downloaded(3_000_000, 1_000)
    }

    @Test
    fun theBriefOffersCalendarAccessAndTakingItAsksForThePermission() {
        val (activity, _) = startHome()
        // A swipe to the right opens the Brief on a fresh home.
        compose.onRoot().performTouchInput { swipeRight() }
        // The test waits for the Brief to open, because the offer button exists only there.
        until { TodayState.of(context).briefing }
        compose.onNodeWithText("Show calendar events in the Brief").performScrollTo().performClick()
        compose.waitForIdle()
        // The activity's latest request asks for the calendar permission alone.
        assertEquals(listOf(Manifest.permission.READ_CALENDAR), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Taken, the offer is settled and gone, whatever the answer.
        settle(context)
        // shouldOfferCalendar(false) now answers false, so the offer is not made again.
        assertFalse(TodaySettings(context).shouldOfferCalendar(false))
        compose.onNodeWithText("Show calendar events in the Brief").assertDoesNotExist()
    }

    @Test
    fun withoutAnOwnModelTheClosingLineIsBorrowedFromLocalType() {
        val localType = LocalTypeStandIn()
        // The other app is installed and its access granted before the home starts.
        localType.install(context, granted = true)
        // The tone is written into the settings inside the start block, before the home reads it.
        startHome { TodaySettings(context).tone = Tone.CALM }
        compose.onRoot().performTouchInput { swipeRight() }
        // No model of its own is imported here, so any closing line has to come from the other
        // app.
        until { TodayState.of(context).closing != null }
        compose.onNodeWithText("A quiet ", substring = true).assertExists()
        // The last message the other app received asks it to generate.
        assertEquals(SharedModel.MSG_GENERATE, localType.received.last())
    }
}
