package dev.localtype.launcher.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Index and Parting homes over a real controller: a tap on an app's name starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LooksPart3Test.Starting::class])
class IndexPartingTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val host = composeHost()

    @get:Rule
    val rules = host.first
    private val compose = host.second

    private val home = HomeHost({}, {}, {}, { false }, { _, _ -> }, "test")
    private val opened = mutableListOf<String>()

    private fun show(look: @Composable (HomeController, HomeHost) -> Unit) {
        freshInstances()
        listOf(ATLAS, BIRCH).forEach { installApp(context, it) }
        val c = readController(context) { opened += it }
        // A touch state of its own, quiet from the start.
        compose.setContent { CompositionLocalProvider(LocalTouch provides TouchState()) { look(c, home) } }
        compose.waitForIdle()
    }

    @Test
    fun indexTapOnAnAppsWordStartsIt() {
        show { c, h -> IndexHome(c, h, reduceMotion = true) }
        // The page is measured off the main thread; the words' nodes come with it.
        val word = hasContentDescription("$BIRCH, in ", substring = true)
        compose.waitUntil(5_000) { compose.onAllNodes(word).fetchSemanticsNodes().isNotEmpty() }
        val at = compose.onNode(word).fetchSemanticsNode().boundsInRoot.center
        compose.onRoot().performTouchInput { click(at) }
        compose.waitForIdle()
        assertEquals(listOf(BIRCH), opened)
    }

    @Test
    fun partingTapOnAnAppsRowStartsIt() {
        show { c, h -> PartingHome(c, h, reduceMotion = true) }
        compose.onNodeWithText(ATLAS).performTouchInput { click() }
        compose.waitForIdle()
        assertEquals(listOf(ATLAS), opened)
    }

    private companion object {
        const val ATLAS = "org.example.atlas"
        const val BIRCH = "org.example.birch"
    }
}
