package dev.localtype.modelkit

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An imported model loads and writes through the engine stand-in (stubs/ShadowEngine.kt). */
@RunWith(RobolectricTestRunner::class)
class GemmaEngineTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val files = GemmaModelFiles(context)

    @Test
    fun importedModelLoadsOnTheCpuAndWrites() {
        files.import("weights".byteInputStream(), "gemma.litertlm")
        val engine = GemmaEngine(context)
        assertEquals(GemmaStatus.INITIALIZING, engine.status())
        // The stand-in has no GPU, so the load falls back to the CPU.
        engine.ensureLoaded()
        assertEquals(GemmaStatus.READY, engine.status())
        assertEquals(
            "A quiet Tuesday evening.",
            engine.generate("It is Tuesday evening.\nClosing line:", Sampling(1, 1.0, 0.0, 1), 48),
        )
        assertEquals("A gentle", engine.generate("It is Tuesday evening.", Sampling(40, 0.95, 0.8, 1), 2))
    }

    @Test
    fun acceleratorBuildTriesItsNpuOnceAndNoOtherBackend() {
        // Robolectric gives no native library folder, which a phone always has.
        context.applicationInfo.nativeLibraryDir = context.filesDir.path
        files.import("weights".byteInputStream(), "gemma_qualcomm_sm8750.litertlm")
        val engine = GemmaEngine(context)
        engine.ensureLoaded()
        assertEquals(GemmaStatus.UNAVAILABLE, engine.status())
        // The marker left by the failed attempt keeps the NPU from being tried again.
        assertTrue(files.npuAttemptMarker(files.imported).exists())
        engine.forgetFailure()
        engine.ensureLoaded()
        assertEquals(GemmaStatus.UNAVAILABLE, engine.status())
    }

    @Test
    fun importRefusesWhatIsNotAModelAndKeepsTheOneBefore() {
        files.import("weights".byteInputStream(), "gemma.litertlm")
        assertThrows(IllegalArgumentException::class.java) { files.import("notes".byteInputStream(), "notes.txt") }
        assertThrows(IllegalArgumentException::class.java) { files.import("".byteInputStream(), "empty.litertlm") }
        assertEquals("gemma.litertlm", files.activeName())
        assertEquals("weights", files.active()!!.readText())
    }
}
