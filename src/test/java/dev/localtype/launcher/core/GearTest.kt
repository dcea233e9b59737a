package dev.localtype.launcher.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GearTest {
    private val step = 0.5f

    @Test
    fun dragThenFlickCoastsOnToTheDetentItsSpeedCarriesTo() {
        val speed = Gear.Speed()
        var turn = 0f
        var held = 0
        var bearing = 0f
        speed.add(0L, turn)
        // The finger goes anticlockwise by 0.3 of a slot every 10 ms, ten times.
        for (i in 1..10) {
            val next = bearing - 0.3f * step
            turn = Gear.turned(turn, bearing, next, step, 8, loop = true)
            bearing = next
            speed.add(i * 10L, turn)
            held = Gear.detent(turn, held, 8)
        }
        assertEquals(3f, turn, 1e-4f)
        assertEquals(3, held)
        assertEquals(30f, speed.speed(), 1e-3f)
        val target = Gear.coastTarget(turn, speed.speed(), 8)
        assertEquals(10, target)
        // The coast leaves at the release speed and ends on the target.
        assertEquals(speed.speed() * 0.01f, Gear.coast(turn, target, 0.01f) - turn, 0.02f)
        assertEquals(target.toFloat(), Gear.coast(turn, target, 2f), 0.003f)
    }

    @Test
    fun detentHoldsPastHalfWayUntilTheGiveUnlessSnapped() {
        assertEquals(3, Gear.detent(3.65f, 3, 8))
        assertEquals(4, Gear.detent(3.75f, 3, 8))
        assertEquals(3, Gear.detent(2.35f, 3, 8))
        assertEquals(4, Gear.detent(3.65f, 3, 8, snap = true))
        // Held positions run on past the ring; itemOf maps them back.
        assertEquals(-1, Gear.detent(-0.8f, 0, 8, 0f, true))
        // A ring that does not wrap stops at its ends.
        assertEquals(0, Gear.detent(-0.8f, 0, 8, 0f, true, wraps = false))
        assertEquals(7, Gear.itemOf(-1, 8))
        assertEquals(-1, Gear.itemOf(5, 0))
    }

    @Test
    fun aTurnAcrossBearingZeroMovesBySlotsNotByAWholeRound() {
        val across = Gear.turned(2f, 6.2f, 0.1f, step, 8, true)
        assertEquals(2f - 0.1832f / step, across, 1e-3f)
        assertEquals(0f, Gear.turned(0.2f, 0f, 0.5f, step, 8, false), 0f)
        // Half a round apart counts as clockwise, not as either way.
        assertTrue(Gear.apart(Math.PI.toFloat(), 0f) > 0f)
    }

    @Test
    fun coastTargetSettlesSlowReleasesAndStopsAtTheEndsOfARingThatDoesNotWrap() {
        // 0.45 a second would carry 3.4 on to 3.5, but is too slow to carry at all.
        assertEquals(3, Gear.coastTarget(3.4f, 0.45f, 8))
        assertEquals(7, Gear.coastTarget(6f, 40f, 8, wraps = false))
        assertEquals(-2, Gear.coastTarget(0f, -9f, 8))
    }

    @Test
    fun speedIsSignedAndForgetsSamplesOlderThanItsWindow() {
        val speed = Gear.Speed()
        speed.add(0L, 0f)
        speed.add(500L, 10f)
        speed.add(520L, 8f)
        assertEquals(-100f, speed.speed(), 1e-3f)
        speed.reset()
        speed.add(600L, 1f)
        assertEquals(0f, speed.speed(), 0f)
    }
}
