package dev.localtype.launcher.system

import java.util.concurrent.Executors

/** A single daemon worker that runs document work off the main thread. */
internal object DocumentTransfers {
    /**
     * Jobs run one at a time in submission order; the daemon thread never keeps the JVM alive.
     */
    val worker = Executors.newSingleThreadExecutor { work ->
        Thread(work, "home-documents").apply { isDaemon = true }
    }

    fun execute(work: () -> Unit) {
        worker.execute(work)
    }
}
