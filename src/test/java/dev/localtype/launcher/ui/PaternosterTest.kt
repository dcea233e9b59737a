package dev.localtype.launcher.ui

import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The paternoster over a real controller: a drag brings another app to the line, and tapping it starts it. */
@RunWith(RobolectricTestRunner::class)
class PaternosterTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val host = composeHost()

    @get:Rule
    val rules = host.first
    private val compose = host.second

    /** The app the lift says is on its line. */
    private fun onLine(): String {
        val said = compose.onNodeWithContentDescription("Paternoster").fetchSemanticsNode().config[SemanticsProperties.StateDescription]
        return said.substringBefore(" at the line")
    }

    @Test
    fun draggedUpBringsAnotherAppToTheLineAndATapStartsIt() {
        freshInstances()
        // More apps than the screen holds, so the lift loops and can be dragged.
        (10..29).forEach { installApp(context, "org.example.app$it") }
        var opened: String? = null
        val c = readController(context) { opened = it }
        compose.setContent {
            CompositionLocalProvider(LocalTouch provides TouchState()) {
                PaternosterHome(c, HomeHost({}, {}, {}, { false }, { _, _ -> }, "test"), reduceMotion = true)
            }
        }
        compose.waitForIdle()
        val before = onLine()
        compose.onNodeWithContentDescription("Paternoster").performTouchInput { swipeUp(bottom - 1f, top + 1f) }
        compose.waitForIdle()
        val after = onLine()
        assertNotEquals(before, after)
        compose.onAllNodes(hasText(after))[0].performClick()
        assertEquals(after, opened)
    }
}
