package dev.localtype.launcher.ui

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import dev.localtype.launcher.core.TileTarget
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The List home as the home activity shows it: a tile's sheet renames it, and a link tile opens its link. */
@RunWith(RobolectricTestRunner::class)
class ListHomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aPinnedTileIsRenamedAndAnUndoStepBringsItsNameBack() {
        val (_, c) = startHome("com.example.notes")
        c.pin(c.appList.single().target)
        settle(context)
        compose.onNodeWithText("com.example.notes").performTouchInput { longClick() }
        compose.onNodeWithText("Rename").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Jottings")
        compose.onNodeWithText("Save").performClick()
        settle(context)
        compose.onNodeWithText("Jottings").assertExists()
        // A rename offers no Undo on the status line; the step-by-step undo takes it back.
        c.undo()
        settle(context)
        compose.onNodeWithText("com.example.notes").assertExists()
    }

    /** A link tile, as LauncherApps' own starts aren't seen by the host's shadows. */
    @Test
    fun aTapOnALinkTileStartsWhatItOpens() {
        val (_, c) = startHome()
        c.pin(TileTarget.Link("https://example.org/atlas", "Atlas"))
        settle(context)
        compose.onNodeWithText("Atlas").performClick()
        assertEquals("https://example.org/atlas", shadowOf(context as Application).nextStartedActivity.dataString)
    }
}
