/*
 * Exercises Fan's pure decisions: what a row report about a group leads to, given the measured
 * groups and the one on show; what a rail tap does; and where a flung window comes to rest. The
 * helper decide fixes the three group keys and a callback that accepts anything, so only the
 * reported, measured, shown and shifted inputs vary.
 */
package dev.localtype.launcher.core

import org.junit.Assert.assertEquals
import org.junit.Test

class FanTest {
    private val keys = listOf("Work", "Play", "Tools")
    private val all = keys.toSet()

    private fun decide(key: String, measured: Set<String>, shown: String, shifted: Boolean = false): Fan.RowDecision =
        Fan.rowDecision(key, measured, keys, shown, shifted) { true }

    @Test
    fun aRowReportReplacesAGoneGroupAndChecksTheShownOneOnlyWhenItCouldHaveMoved() {
        val visible = mutableMapOf("Work" to 1f, "Gone" to 2f)
        // "Gone" is not among the keys, so the report replaces it, and the callback passed here,
        // retainAll, drops "Gone" from visible.
        assertEquals(Fan.RowDecision.Replace, Fan.rowDecision("Work", all, keys, "Gone", false, visible.keys::retainAll))
        assertEquals(setOf("Work"), visible.keys)
        assertEquals(Fan.RowDecision.Hold, decide("Work", setOf("Work"), "Play"))
        assertEquals(Fan.RowDecision.Display, decide("Play", all, "Play"))
        // Work is measured, but Play is on show and nothing shifted, so Work is held; with shifted
        // set on the next line it is displayed.
        assertEquals(Fan.RowDecision.Hold, decide("Work", all, "Play"))
        assertEquals(Fan.RowDecision.Display, decide("Work", all, "Play", shifted = true))
    }

    @Test
    fun aRailTapOpensClosesOrSwaps() {
        assertEquals(Fan.Tap.OPEN, Fan.tap(-1, 0f, 1))
        assertEquals(Fan.Tap.CLOSE, Fan.tap(1, 0.8f, 1))
        assertEquals(Fan.Tap.OPEN, Fan.tap(1, 0.2f, 1))
        assertEquals(Fan.Tap.SWAP, Fan.tap(0, 1f, 1))
    }

    @Test
    fun aFlungWindowRestsOnAWholeSlipInsideItsEnds() {
        // A positive fling from 4.2 carries on to 6 unless snap is set, which gives 4. A negative
        // one from 0.3 stops at 0, and when the third argument (3) is below the fourth (4) the
        // only rest is 0.
        assertEquals(6, Fan.windowRest(4.2f, 60f, 10, 4, snap = false))
        assertEquals(0, Fan.windowRest(0.3f, -60f, 10, 4, snap = false))
        assertEquals(4, Fan.windowRest(4.2f, 60f, 10, 4, snap = true))
        assertEquals(0, Fan.windowRest(2f, 60f, 3, 4, snap = false))
        assertEquals(2..5, Fan.inSight(2.5f, 10, 3))
    }
}
