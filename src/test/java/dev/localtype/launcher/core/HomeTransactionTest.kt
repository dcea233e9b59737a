/*
 * Drives HomeTransaction over MemoryDisk, which keeps files in a sorted map and the settings in
 * one JSON object. Each test loads, applies changes through change, and calls undo. A change made
 * with keepUndo can be taken back, and a fresh transaction loading the same disk sees the undone
 * state. Undo throws when the caller's expected layout differs from the current one, and a change
 * made without keepUndo records no step.
 */
package dev.localtype.launcher.core

import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTransactionTest {
    /** Files in memory, as the transaction sees its storage. */
    private class MemoryDisk : HomeTransaction.Disk {
        val files = sortedMapOf<String, ByteArray>()
        var stored: JsonObject = HomeTransaction.emptySettings()

        /**
         * A missing file gives null, while a file longer than limit throws OversizedFile instead
         * of returning its bytes.
         */
        override fun read(name: String, limit: Int) =
            files[name]?.also { if (it.size > limit) throw HomeTransaction.OversizedFile(name) }
        override fun list(directory: String) =
            files.keys.filter { it.startsWith("$directory/") }.map { it.removePrefix("$directory/") }
        override fun write(name: String, bytes: ByteArray) { files[name] = bytes }
        override fun delete(name: String) { files.remove(name) }
        override fun settings() = stored
        override fun settings(value: JsonObject) { stored = value }
        /**
         * The !! throws a NullPointerException if name is absent, so only existing files can be
         * moved.
         */
        override fun moveAside(name: String, destination: String) { files[destination] = files.remove(name)!! }
    }

    private val notes = Tile(TileTarget.App(0, "com.example.notes/.Main"))

    @Test
    fun undoTakesAChangeBack() {
        val disk = MemoryDisk()
        val home = HomeTransaction(disk).apply { load() }
        val before = home.home.layout
        home.change({ it.copy(layout = it.layout.pin(notes)) }, keepUndo = true)
        assertTrue(notes.key in home.home.layout)

        assertTrue(home.undo())
        assertEquals(before, home.home.layout)
        // Only one step was kept, so a second undo finds nothing and returns false.
        assertFalse(home.undo())
        // What is on disk reads back as the undone home, its Undo record gone.
        val again = HomeTransaction(disk).apply { load() }
        assertEquals(before, again.home.layout)
        assertEquals(emptyList<UndoReference>(), again.manifest.steps)
        // The undo directory keeps only its index once the step is gone.
        assertEquals(listOf("index.json"), disk.list("undo"))
    }

    @Test
    fun undoRefusesWhenTheLayoutMovedOnAndSkipsChangesWithoutUndo() {
        val home = HomeTransaction(MemoryDisk()).apply { load() }
        home.change({ it.copy(layout = it.layout.pin(notes)) })
        // Without keepUndo the pin adds no step to the manifest.
        assertEquals(0, home.manifest.steps.size)
        home.change({ it.copy(layout = it.layout.unpin(notes.key)) }, keepUndo = true)
        val stale = home.home.layout.pin(notes)
        // The expected layout has notes pinned while the current one does not, so undo throws
        // rather than returning false.
        assertTrue(runCatching { home.undo(expectedLayout = stale) }.isFailure)
        assertTrue(home.undo(expectedLayout = home.home.layout))
        // Undoing the unpin brings notes back, so the earlier pin, made without undo, is still
        // there beneath it.
        assertTrue(notes.key in home.home.layout)
    }
}
