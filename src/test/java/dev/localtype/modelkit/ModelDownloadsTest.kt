/*
 * Robolectric tests of ModelDownloads against a ModelFileServer serving 300,000 seeded random
 * bytes. pinned() describes those bytes by name, size and lowercase hex SHA-256, and each
 * GemmaModelStore keeps its partial and finished files under noBackupFilesDir/models. The tests
 * cover resuming an interrupted download with a Range request before verifying and activating it,
 * refusing a file whose digest differs, and scheduling or cancelling the download as a
 * JobScheduler job that waits for the chosen kind of network.
 */
package dev.localtype.modelkit

import android.app.job.JobScheduler
import android.content.Context
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import dev.localtype.stubs.ModelFileServer
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The download, from the stand-in host (stubs/ModelFileServer.kt). */
@RunWith(RobolectricTestRunner::class)
class ModelDownloadsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Seed 7 gives the same body on every run, so its size and digest are fixed.
     */
    private val body = Random(7).nextBytes(300_000)
    private val server = ModelFileServer(body)
    private val directory = File(context.noBackupFilesDir, "models")

    @After
    fun stop() = server.close()

    /**
     * Each digest byte becomes two lowercase hex digits, for 64 characters in all.
     */
    private fun pinned(sha256: String = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }) =
        PinnedModel("test.litertlm", body.size.toLong(), sha256, "Test")

    @Test
    fun stoppedDownloadResumesThenIsVerifiedAndActivated() {
        val store = GemmaModelStore(directory, pinned())
        var reads = 0
        assertThrows(CancellationException::class.java) {
            // The callback throws on its second call, so the first attempt stops after a single
            // pass and leaves a partial file.
            ModelDownloads.download(store, server.address, { if (++reads > 1) throw CancellationException() }) {}
        }
        val kept = store.partial.length()
        // Some bytes were kept, but not the whole body.
        assertTrue(kept in 1 until body.size)
        assertFalse(store.isInstalled())

        val seen = mutableListOf<ModelDownloadProgress.State>()
        ModelDownloads.download(store, server.address, {}) { seen += it.state }
        // The first request carried no Range header; the second asked only for the bytes from the
        // kept length onward.
        assertEquals(listOf(null, "bytes=$kept-"), server.ranges)
        assertEquals(ModelDownloadProgress.State.VERIFYING, seen.last())
        assertTrue(store.isInstalled())
        assertArrayEquals(body, store.model.readBytes())
        // After verification, the whole body is in the model file and the partial file is gone.
        assertFalse(store.partial.exists())
    }

    @Test
    fun fileWhoseDigestDiffersIsRefusedAndItsPartialRemoved() {
        // This digest has the right length for SHA-256 but does not match the body's.
        val store = GemmaModelStore(directory, pinned(sha256 = "00".repeat(32)))
        assertThrows(IllegalStateException::class.java) { ModelDownloads.download(store, server.address, {}) {} }
        assertFalse(store.partial.exists())
        assertFalse(store.hasModelFiles())
    }

    @Test
    fun startWaitsForTheChosenNetworkAndCancelEndsIt() {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        // getOrThrow fails the test if start reports an error.
        ModelDownloads.start(context, unmeteredOnly = true).getOrThrow()
        val job = scheduler.allPendingJobs.single()
        assertTrue(job.requiredNetwork!!.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
        // The progress reads as active as soon as the job is scheduled, before any network is
        // available.
        assertTrue(ModelDownloads.readProgress(context).isActive)

        ModelDownloads.cancel(context)
        assertTrue(scheduler.allPendingJobs.isEmpty())
        assertEquals(ModelDownloadProgress.State.IDLE, ModelDownloads.readProgress(context).state)

        ModelDownloads.start(context, unmeteredOnly = false).getOrThrow()
        // With unmeteredOnly false, the newly scheduled job no longer requires an unmetered
        // network.
        assertFalse(scheduler.allPendingJobs.single().requiredNetwork!!.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
    }
}
