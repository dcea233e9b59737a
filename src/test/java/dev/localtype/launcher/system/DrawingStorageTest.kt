/*
 * Tests DrawingStorage on real files in a temporary folder. A book changed and saved loads again
 * in a new instance. When the book file is made unreadable, load fails and the phase is FAILED,
 * and changes are refused until restorePrevious brings back the earlier copy.
 */
package dev.localtype.launcher.system

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DrawingStorageTest {
    @get:Rule val folder = TemporaryFolder()
    private val key = "app:0/com.example.notes/.Main"
    private val ink = listOf(Drawing(listOf(listOf(0f, 0f, 1f, 1f))))

    /**
     * The writer passed in writes the bytes straight to the file, and the trailing callback is
     * empty.
     */
    private fun storage() = DrawingStorage(DrawingFiles(folder.root) { file, bytes -> file.writeBytes(bytes) }) {}

    @Test
    fun aSavedBookLoadsAgain() {
        storage().apply { load().getOrThrow(); change { it.with(key, ink) }.getOrThrow() }
        val again = storage().apply { load().getOrThrow() }
        assertEquals(ink, again.state.book!!.of(key))
    }

    @Test
    fun anUnreadableBookWaitsForThePreviousCopy() {
        // Results go unchecked here, as this only leaves an earlier save in the folder before the
        // file is broken.
        storage().apply { load(); change { it.with(key, ink) } }
        // Overwrites Drawings.FILE with text that is not valid JSON.
        File(folder.root, Drawings.FILE).writeText("{broken")
        val storage = storage()
        assertTrue(storage.load().isFailure)
        assertEquals(DrawingState.Phase.FAILED, storage.state.phase)
        assertTrue(storage.state.canRestorePrevious)
        // While the phase is FAILED, change returns a failure too.
        assertTrue(storage.change { it.with(key, emptyList()) }.isFailure)

        storage.restorePrevious().getOrThrow()
        assertEquals(ink, storage.state.book!!.of(key))
        // The unreadable file is kept aside, not overwritten.
        assertTrue(folder.root.list()!!.any { it.startsWith("drawings.set-aside-") })
    }
}
