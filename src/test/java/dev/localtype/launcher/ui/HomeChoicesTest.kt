package dev.localtype.launcher.ui

import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.system.HomeSettings
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings › Home's list of homes: a choice is stored and read back by a new controller. */
@RunWith(RobolectricTestRunner::class)
class HomeChoicesTest {
    private val host = composeHost()
    @get:Rule val rules = host.first
    private val compose = host.second
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aChosenHomeIsKeptForTheNextStart() {
        val c = readController(context)
        compose.setContent { HomeChoiceList(c) }
        compose.onNodeWithText("Checker").performClick()
        settle(context)
        assertEquals(HomeSettings.Variant.CHECKER, c.variant)
        c.dispose()
        assertEquals(HomeSettings.Variant.CHECKER, readController(context).variant)
    }
}
