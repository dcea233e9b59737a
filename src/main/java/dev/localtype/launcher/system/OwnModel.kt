package dev.localtype.launcher.system

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import dev.localtype.launcher.core.today.LineTries
import dev.localtype.launcher.core.today.SharedModel
import dev.localtype.modelkit.GemmaModelFiles
import dev.localtype.modelkit.GemmaStatus
import dev.localtype.modelkit.ModelDownloadProgress
import dev.localtype.modelkit.ModelDownloads
import dev.localtype.modelkit.ModelSharing
import dev.localtype.modelkit.Sampling
import dev.localtype.modelkit.SharedModelClient
import kotlinx.coroutines.delay

/**
 * Drives the launcher's own Gemma under the user's toggle.
 *
 * The launcher downloads the model itself and talks to it through a [SharedModelClient] bound to
 * its own package.
 */
class OwnModel(context: Context) {
    private val context = context.applicationContext
    private val files = GemmaModelFiles(this.context)
    /**
     * This flag picks which certificates the client accepts and whether trace logs anything.
     */
    private val debuggable = (this.context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
    private val door =
        SharedModelClient(
            this.context,
            this.context.packageName,
            SharedModel.ownCerts(debuggable),
        )

    private fun trace(what: String) {
        if (debuggable) Log.d("LocalTypeModel", "own: $what")
    }

    fun downloaded(): Boolean = files.active() != null

    /** True when the weights are on disk, so they need no download. */
    fun hasFiles(): Boolean = files.downloaded.hasModelFiles()

    fun progress(): ModelDownloadProgress = ModelDownloads.readProgress(context)

    /** Start the download and return at once. */
    fun startDownload(unmeteredOnly: Boolean): Result<Unit> = runCatching {
        check(SharedModel.ownDownloadOffered(Build.VERSION.SDK_INT)) { "Gemma needs Android 12 or later." }
        ModelDownloads.start(context, unmeteredOnly).getOrThrow()
    }

    /** Ask a download to stop. */
    fun cancelDownload() = ModelDownloads.cancel(context)

    /** The bytes a paused download has kept, or zero when there is no partial file. */
    fun partialBytes(): Long = files.downloaded.partial.takeIf { it.isFile }?.length() ?: 0L

    /** Drop a paused download's progress so the next start begins from nothing. */
    fun deletePartial() = files.downloaded.removePartial()

    /** Stop drifting and give the weights back, complete or partial. */
    fun remove() {
        // Unbind comes before the files are deleted, so the client does not hold the service while
        // its weights disappear.
        door.unbind()
        files.downloaded.remove()
        // Progress is reset to IDLE so a stale download state is not shown after the files are
        // gone.
        ModelDownloads.writeProgress(context, ModelDownloadProgress(ModelDownloadProgress.State.IDLE))
    }

    /** [remove], with its failure as the result. */
    fun removeOwnCopy(): Result<Unit> = runCatching { remove() }

    /** Turn [sharing] on or off, with a failure to save as the result. */
    fun shareWithLocalType(on: Boolean): Result<Unit> = runCatching { sharing = on }

    /** Hand the weights to apps that ask. */
    var sharing: Boolean
        get() = ModelSharing.enabled(context)
        set(on) = ModelSharing.setEnabled(context, on)

    fun sharingOffered(): Boolean = ModelSharing.offered(Build.VERSION.SDK_INT)

    /**
     * Produce one next line, or null when the model is not ready.
     *
     * @param mayLoad true for the panel's deliberate read.  When false the call is declined while
     * the model is cold.
     */
    suspend fun write(prompt: String, mayLoad: Boolean, sampling: LineTries.Sampling): String? {
        if (!SharedModel.ownDownloadOffered(Build.VERSION.SDK_INT)) return null
        if (!downloaded()) return null
        // lastUse starts at zero and elapsedRealtime counts from boot. So before the first reply
        // the model counts as cold, except in the first WARM_MS (150 s) after boot.
        val warm = SystemClock.elapsedRealtime() - lastUse < WARM_MS
        // Without mayLoad, a cold model is never woken. Only a call within WARM_MS of the last
        // reply goes ahead.
        if (!mayLoad && !warm) return null
        val asked = SystemClock.elapsedRealtime()
        // Wait out the service's own cold or warm load rather than turning away mid-start: a drift
        // that gives up the moment the weights are loading can never land.  Bounded, so a service
        // that stays initializing cannot hang the panel.
        while (true) {
            val status = (door.status() as? SharedModelClient.Peer.Answered)?.status
            if (status == GemmaStatus.READY) break
            // Any status other than READY or INITIALIZING gives up at once, and so does no answer
            // at all. INITIALIZING is polled once a second until LOAD_WAIT_MS (90 s) has passed
            // since the call began.
            if (status != GemmaStatus.INITIALIZING || SystemClock.elapsedRealtime() - asked > LOAD_WAIT_MS) {
                trace("not ready: ${status ?: "no answer"} after ${SystemClock.elapsedRealtime() - asked} ms")
                return null
            }
            delay(1_000)
        }
        trace("ready after ${SystemClock.elapsedRealtime() - asked} ms")
        val text =
            door.generate(
                prompt,
                Sampling(
                    sampling.topK, sampling.topP, sampling.temperature, sampling.seed,
                ),
                MAX_TOKENS,
                REPLY_WAIT_MS,
            )
        // This is stamped even when generate returns null, so a failed reply still keeps the model
        // counted as warm.
        lastUse = SystemClock.elapsedRealtime()
        trace("generate: ${text?.length ?: "none"} chars after ${lastUse - asked} ms")
        // A reply that is empty or only whitespace becomes null, the same as no reply.
        return text?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Volatile because write can run on different threads, and each call must see the last stamp.
     */
    @Volatile
    private var lastUse = 0L

    private companion object {
        const val LOAD_WAIT_MS = 90_000L
        const val REPLY_WAIT_MS = 15_000L
        const val MAX_TOKENS = 48

        /** How long after the last use the model still counts as warm. */
        const val WARM_MS = 150_000L
    }
}
