package dev.localtype.launcher.ui

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.style.TextAlign
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.core.ClockSetup
import dev.localtype.launcher.core.today.TodayNote
import dev.localtype.launcher.core.today.Tone
import dev.localtype.launcher.core.today.Why
import dev.localtype.launcher.system.Apps
import dev.localtype.launcher.system.HabitBook
import dev.localtype.launcher.system.HomePersistence
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.LayoutStore
import dev.localtype.stubs.ForecastServer
import dev.localtype.stubs.LocalTypeStandIn
import dev.localtype.stubs.QuoteServer
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The clock line, Today and the Brief over the real readers, with the calendar, alarm, forecast, quotes and model standing in. */
@RunWith(RobolectricTestRunner::class)
class TodayTest {
    private val host = composeHost()
    @get:Rule val chain = host.first
    private val compose = host.second

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val forecast = ForecastServer()
    private val quotes = QuoteServer()

    @Before
    fun fresh() {
        freshInstances()
        System.setProperty("launcher.weather.url", forecast.address)
        System.setProperty("launcher.markets.url", quotes.address)
    }

    @After
    fun stop() {
        forecast.close()
        quotes.close()
        System.clearProperty("launcher.weather.url")
        System.clearProperty("launcher.markets.url")
    }

    /** Runs the main looper until [done], for at most ten seconds. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("waited ten seconds", done())
    }

    private fun install(packageName: String) = installApp(context, packageName)

    /** The calendar provider, answering every query with one event an hour from now. */
    class Calendar : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val start = System.currentTimeMillis() + 60 * 60_000L
            return MatrixCursor(projection).apply { addRow(arrayOf<Any?>("Standup", start, start + 30 * 60_000L, 0, null)) }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun theClockLineSaysThePlacesWeatherFromTheForecast() {
        TodayState.of(context).choosePlace("97214")
        val setup = ClockSetup().with(ClockSetup.Fact.WEATHER, ClockSetup.Place.WITH_TIME)
        compose.setContent { Clock(setup, TextAlign.Start) }
        until { ClockLineState.of(context).forecast != null }
        // The ZIP is looked up on the phone; the forecast is asked for its rounded place alone.
        assertTrue(forecast.asked.single().startsWith("latitude=45.5&longitude=-122.6&"))
        compose.onNodeWithText("will be cloudy.", substring = true).assertExists()
    }

    @Test
    fun anUnknownZipIsRefusedAndCoordinatesAreTaken() {
        val today = TodayState.of(context)
        assertNull(today.placeFor("99999"))
        assertEquals("97214", today.placeFor("97214")?.zip)
        assertEquals(45.52, today.placeFor("45.52, -122.68")!!.lat, 0.001)
    }

    @Test
    fun theBriefOpensBySwipeWithTheDayMarketsAndASuggestionAndDoneClosesIt() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_CALENDAR)
        Robolectric.setupContentProvider(Calendar::class.java, "com.android.calendar")
        val ring = LocalDateTime.now().plusHours(8).withSecond(0).withNano(0)
        context.getSystemService(AlarmManager::class.java).setAlarmClock(
            AlarmManager.AlarmClockInfo(ring.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), null),
            PendingIntent.getBroadcast(context, 0, Intent("alarm"), PendingIntent.FLAG_IMMUTABLE),
        )
        install("com.example.notes")
        val today = TodayState.of(context)
        today.chooseRememberHabits(true)
        today.chooseMarkets("Bitcoin")
        val habits = HabitBook.of(context)
        val c = HomeController(Apps(context), LayoutStore(context), HomeSettings(context), habits::recordOpen, today::showBriefing)
        c.reloadApps()
        until { c.appList.isNotEmpty() }
        // Launches from the home are recorded (as the home's recordApp does), and the app is suggested after them.
        val notes = c.appList.single()
        repeat(3) { habits.recordOpen(notes.target.packageName) }
        compose.setContent {
            // As the home holds it: the pull follows the Brief's state.
            val scope = rememberCoroutineScope()
            val pull = remember { BriefingPull(false, scope) }
            LaunchedEffect(today.briefing) { pull.settle(if (today.briefing) 1f else 0f) }
            BriefingHost(c, pull)
        }
        c.chooseSwipe(HomeSettings.Direction.DOWN, HomeSettings.SwipeAction.BRIEFING)
        until { c.opensBriefing(HomeSettings.Direction.DOWN) }
        c.swipe(HomeSettings.Direction.DOWN)
        until { today.picks.isNotEmpty() && today.quotes.isNotEmpty() }
        assertEquals(listOf(notes to Why.COMMON), today.picks.map { it.app to it.why })
        assertEquals(listOf("BTC-USD"), quotes.asked)
        for (said in listOf("Next is Standup", "Your alarm is set for", "Bitcoin is ", "May I suggest", notes.label)) {
            compose.onNodeWithText(said, substring = true).assertExists()
        }
        compose.onNodeWithText("Done").performClick()
        assertFalse(today.briefing)
        c.dispose()
    }

    @Test
    fun theClosingLineComesBackFromTheModelAndIsKept() {
        val today = TodayState.of(context)
        today.chooseTone(Tone.CALM)
        // With no model at all, the Brief says why there is no line.
        today.showBriefing(emptyList())
        until { today.noLine != null }
        assertEquals(TodayNote.NoLine.NO_MODEL, today.noLine)
        LocalTypeStandIn().install(context, granted = true)
        today.showBriefing(emptyList())
        until { today.closing != null }
        assertTrue(today.closing!!.startsWith("A quiet "))
        assertNull(today.noLine)
        assertEquals(today.closing, today.keptLines.single().text)
        today.closeBriefing()
        assertNotNull(today.lastVisit)
        today.forgetBriefRecord()
        assertTrue(today.keptLines.isEmpty() && today.lastVisit == null)
    }
}
