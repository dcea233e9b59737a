package dev.localtype.launcher.core.mandala

import dev.localtype.launcher.core.Mandaza
import dev.localtype.launcher.core.MandazaLabels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MandazaTest {

    @Test
    fun grownMandalaIsCutIntoOnePetalPerGroup() {
        val art = Mandaza.mandala(1080.0, 1920.0, "k3v9")!!
        // The seed alone decides the art, so it looks the same on every start.
        assertEquals(art, Mandaza.mandala(1080.0, 1920.0, "k3v9"))
        // Every loop is one closed, unbroken path.
        for (loop in art.loops) {
            assertEquals(loop.curves.first().start, loop.curves.last().end)
            assertTrue(loop.curves.zipWithNext().all { (a, b) -> a.end == b.start })
        }
        val petals = Mandaza.petals(art.width, art.height, 5, 40.0)
        val pieces = Mandaza.cut(art, petals)
        // Each of the five groups gets art in its petal, and a tap on a piece opens its group.
        assertEquals((0 until 5).toSet(), pieces.map { it.petal }.toSet())
        for (piece in pieces) {
            val middle = splitCubic(piece.path.curves.first().cubic, 0.5).first.end
            assertEquals(piece.petal, petals.petalAt(middle.x, middle.y))
        }
    }

    @Test
    fun tapsFindPetalsClockwiseFromTheTop() {
        val petals = Mandaza.petals(400.0, 400.0, 4, 20.0)
        assertEquals(0, petals.petalAt(200.0, 50.0))
        assertEquals(1, petals.petalAt(350.0, 200.0))
        assertEquals(2, petals.petalAt(200.0, 350.0))
        // Both sides of atan2's seam at the left belong to the last petal.
        assertEquals(3, petals.petalAt(50.0, 201.0))
        assertEquals(3, petals.petalAt(50.0, 199.0))
        assertEquals(-1, petals.petalAt(210.0, 190.0))
    }

    @Test
    fun labelsSitInTheirPetalsAndTheBiggerGroupKeepsItsSpot() {
        val bounds = MandazaLabels.Bounds(0.0, 0.0, 400.0, 400.0)
        val petals = Mandaza.petals(400.0, 400.0, 8, 20.0)
        for (g in 0 until 8) {
            val at = Mandaza.anchor(petals, g, 80.0, 20.0, bounds, 4.0)
            // The whole label, not just its centre, stays between its petal's spokes.
            for (sx in listOf(-40.0, 40.0)) for (sy in listOf(-10.0, 10.0)) {
                assertEquals(g, petals.petalAt(at.x + sx, at.y + sy))
            }
        }
        val placed = MandazaLabels.place(
            listOf(
                MandazaLabels.Label("few", MandazaPoint(100.0, 120.0), 40.0, 20.0, 1),
                MandazaLabels.Label("many", MandazaPoint(100.0, 100.0), 40.0, 20.0, 9),
            ),
            bounds,
        )
        // "many" is placed first, so "few" moves down off it rather than the other way round.
        assertEquals(listOf(MandazaPoint(100.0, 130.0), MandazaPoint(100.0, 100.0)), placed.map { it.center })
    }
}
