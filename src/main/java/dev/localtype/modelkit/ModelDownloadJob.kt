/*
 * Runs the model download as a scheduled job on a thread of its own, and keeps the stored progress
 * in line with how each run ends. onStartJob starts the thread and returns at once. The thread
 * calls ModelDownloads.download with a cancel check and a progress reporter, and both read the
 * shared stopped flag. onStopJob sets that flag first, so the thread's next check throws and the
 * thread leaves without calling jobFinished; onStopJob itself writes the progress and answers
 * whether the job runs again.
 */
package dev.localtype.modelkit

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build
import dev.localtype.modelkit.ModelDownloadProgress.State
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.concurrent.thread

/** Runs [ModelDownloads.download] for the job that [ModelDownloads.start] scheduled. */
class ModelDownloadJob : JobService() {
    /**
     * Written on the main thread by onStartJob and onStopJob and read on the download thread,
     * hence volatile.
     */
    @Volatile private var stopped = false

    override fun onStartJob(params: JobParameters): Boolean {
        // Cleared so that a stop left over from an earlier run of this same service object doesn't
        // end the new run at its first check.
        stopped = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && params.isUserInitiatedJob) {
            setNotification(params, NOTIFICATION_ID, notification(), JOB_END_NOTIFICATION_POLICY_REMOVE)
        }
        thread(name = "model-download") {
            val again = try {
                ModelDownloads.download(
                    GemmaModelFiles(this).downloaded,
                    GemmaArtifact.ADDRESS,
                    checkCancelled = { if (stopped) throw CancellationException() },
                    report = { if (!stopped) ModelDownloads.writeProgress(this, it) },
                )
                ModelDownloads.writeProgress(this, ModelDownloadProgress(State.IDLE))
                false
            } catch (error: CancellationException) {
                // onStopJob has written the progress and told the system whether to run it again.
                return@thread
            } catch (error: IllegalStateException) {
                ModelDownloads.writeProgress(this, ModelDownloadProgress(State.FAILED, message = error.message))
                false
            } catch (error: IOException) {
                // A dropped connection waits for the network, and the part is picked up again.
                ModelDownloads.writeProgress(this, ModelDownloadProgress(State.QUEUED, GemmaModelFiles(this).downloaded.partial.length()))
                true
            }
            jobFinished(params, again)
        }
        // True tells the system the work goes on after this returns, until jobFinished or a stop.
        return true
    }

    /** A cancel from the app ends the download; any other stop runs it again later. */
    override fun onStopJob(params: JobParameters): Boolean {
        stopped = true
        // ModelDownloads.cancel writes IDLE before it cancels, so only other stops record QUEUED
        // here, and returning true asks for the job to run again.
        val cancelled = params.stopReason == JobParameters.STOP_REASON_CANCELLED_BY_APP
        if (!cancelled) {
            ModelDownloads.writeProgress(this, ModelDownloadProgress(State.QUEUED, GemmaModelFiles(this).downloaded.partial.length()))
        }
        return !cancelled
    }

    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Gemma download", NotificationManager.IMPORTANCE_LOW),
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle("Downloading Gemma")
            .setProgress(0, 0, true)
            .setOngoing(true)
            .build()
    }

    private companion object {
        const val CHANNEL = "model_download"
        const val NOTIFICATION_ID = 41_001
    }
}
