/*
 * Round-trips a two-tile layout and a nested settings map through Backup.encode and Backup.decode,
 * and compares layout, settings and the saved time. LayoutCodec is also checked alone. Encoding
 * then decoding gives back the same layout, and a wrong version or a JSON array is refused as a
 * failed Result.
 */
package dev.localtype.launcher.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BackupTest {
    private val layout = HomeLayout()
        .pin(Tile(TileTarget.App(0, "com.example.notes/.Main"), name = "Notes"))
        .pin(Tile(TileTarget.Link("https://example.org/", "Example")))

    @Test
    fun safetyCopyReadsBackItsLayoutAndSettings() {
        // 42L is the saved-at stamp, which comes back unchanged as savedAt.
        val text = Backup.encode(layout, mapOf("home_settings" to mapOf("look" to "paper", "pie_count" to 4)), 42L)
        val restored = Backup.decode(text)!!.getOrThrow()
        assertEquals(layout, restored.layout.layout)
        assertEquals(mapOf("look" to "paper", "pie_count" to 4), restored.settings["home_settings"])
        assertEquals(42L, restored.savedAt)
        assertEquals(layout, LayoutCodec.decode(LayoutCodec.encode(layout)).getOrThrow())
    }

    @Test
    fun badDocumentsAreRefused() {
        // Not a copy at all: null; a copy whose layout is broken: a failure.
        assertNull(Backup.decode("""{"kind":"something-else"}"""))
        // The kind matches Backup.KIND, so decode returns a Result rather than null, and the empty
        // plane makes that Result a failure.
        assertTrue(Backup.decode("""{"kind":"${Backup.KIND}","layout":{"plane":{}}}""")!!.isFailure)
        assertTrue(LayoutCodec.read("""{"version":2}""").isFailure)
        assertTrue(LayoutCodec.read("[1,2]").isFailure)
    }
}
