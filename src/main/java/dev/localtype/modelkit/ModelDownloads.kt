package dev.localtype.modelkit

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import dev.localtype.modelkit.ModelDownloadProgress.State
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * The model download: a job that runs on the network [ModelDownloadNetwork.request] asks for, and
 * goes on from the `.part` file each time it starts again.
 */
object ModelDownloads {
    private const val JOB_ID = 41_001
    private const val PREFS = "modelkit_download"
    /** How often, in bytes, the progress is written while downloading. */
    private const val REPORT_EVERY = 1L shl 20
    /** How long, in milliseconds, connecting or a single read may wait before it gives up. */
    private const val TIMEOUT_MS = 30_000

    /** Schedules the download; it waits for a network of the kind chosen. */
    fun start(context: Context, unmeteredOnly: Boolean): Result<Unit> = runCatching {
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, ModelDownloadJob::class.java))
            .setRequiredNetwork(ModelDownloadNetwork.request(unmeteredOnly))
            // From Android 14 a user-initiated transfer may run as long as it takes, with its
            // notification.
            .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) setUserInitiated(true) }
            .build()
        check(scheduler(context).schedule(job) == JobScheduler.RESULT_SUCCESS) {
            "Android wouldn't start the download."
        }
        writeProgress(context, ModelDownloadProgress(State.QUEUED, partialBytes(context)))
    }

    /** Stops the download; the bytes it has stay in the `.part` file. */
    fun cancel(context: Context) {
        writeProgress(context, ModelDownloadProgress(State.IDLE, partialBytes(context)))
        scheduler(context).cancel(JOB_ID)
    }

    /** The last progress written; an active one whose job is gone (after a restart) reads IDLE. */
    fun readProgress(context: Context): ModelDownloadProgress {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val state = prefs.getString("state", null)?.let { name -> State.entries.firstOrNull { it.name == name } }
            ?: State.IDLE
        val progress = ModelDownloadProgress(state, prefs.getLong("bytes", 0L), prefs.getString("message", null))
        return if (progress.isActive && scheduler(context).getPendingJob(JOB_ID) == null)
            ModelDownloadProgress(State.IDLE, progress.bytes)
        else progress
    }

    fun writeProgress(context: Context, progress: ModelDownloadProgress) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("state", progress.state.name)
            .putLong("bytes", progress.bytes)
            .putString("message", progress.message)
            .apply()
    }

    /**
     * Fetches [address] into [store]'s partial file, asking only for the bytes it lacks, then
     * verifies and activates it. [checkCancelled] may throw to stop between reads; [report] hears
     * the progress.
     */
    internal fun download(
        store: GemmaModelStore,
        address: String,
        checkCancelled: () -> Unit,
        report: (ModelDownloadProgress) -> Unit,
    ) {
        store.partial.parentFile?.mkdirs()
        val have = if (store.partial.isFile) store.partial.length() else 0L
        val connection = URL(address).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        try {
            if (have > 0) connection.setRequestProperty("Range", "bytes=$have-")
            when (val code = connection.responseCode) {
                HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_PARTIAL -> {
                    // A server that ignores the range sends the whole file, which starts it over.
                    val resumed = code == HttpURLConnection.HTTP_PARTIAL
                    var done = if (resumed) have else 0L
                    var reported = -REPORT_EVERY
                    FileOutputStream(store.partial, resumed).use { out ->
                        connection.inputStream.use { input ->
                            input.eachChunk(checkCancelled) { buffer, read ->
                                out.write(buffer, 0, read)
                                done += read
                                if (done - reported >= REPORT_EVERY) {
                                    report(ModelDownloadProgress(State.DOWNLOADING, done))
                                    reported = done
                                }
                            }
                        }
                    }
                }
                // Nothing lies past the bytes already here.
                HTTP_RANGE_NOT_SATISFIABLE -> Unit
                else -> error("The server answered $code.")
            }
        } finally {
            connection.disconnect()
        }
        report(ModelDownloadProgress(State.VERIFYING, store.partial.length()))
        store.activate(checkCancelled)
    }

    private const val HTTP_RANGE_NOT_SATISFIABLE = 416

    private fun partialBytes(context: Context): Long =
        GemmaModelFiles(context).downloaded.partial.let { if (it.isFile) it.length() else 0L }

    private fun scheduler(context: Context): JobScheduler =
        context.getSystemService(JobScheduler::class.java)
}
