/*
 * Checks AppSearch.find on three apps whose labels all begin "Ca". A misspelt query still finds
 * its app and sets the typo flag. A plain match ranks ahead of typo matches, and apps named in
 * picks lead their tier. The hidden set limits which queries can show an app.
 */
package dev.localtype.launcher.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppSearchTest {
    /**
     * Every entry gets user 0 and the component "<pkg>/.Main", and the label is the text that is
     * searched.
     */
    private fun app(label: String, pkg: String) = AppEntry(TileTarget.App(0, "$pkg/.Main"), label)
    private val calendar = app("Calendar", "com.example.calendar")
    private val calculator = app("Calculator", "com.example.calc")
    private val camera = app("Camera", "com.example.camera")
    private val apps = listOf(calculator, calendar, camera)

    @Test
    fun aTypoStillFindsTheApp() {
        val found = AppSearch.find(apps, "calendra")
        assertEquals(listOf(calendar), found.apps)
        assertTrue(found.typo)
    }

    @Test
    fun exactMatchesComeFirstAndPicksOrderATier() {
        val found = AppSearch.find(apps, "cal", picks = listOf(calendar.target.component))
        // The input list puts calculator before calendar, so calendar leading here comes from the
        // picks list; camera is absent for "cal".
        assertEquals(listOf(calendar, calculator), found.apps)
        assertFalse(found.typo)
        // Hidden apps show only for their whole name, and never through a typo.
        assertEquals(emptyList<AppEntry>(), AppSearch.find(apps, "camra", hidden = setOf(camera.target.key)).apps)
        assertEquals(listOf(camera), AppSearch.find(apps, "camera", hidden = setOf(camera.target.key)).apps)
    }
}
