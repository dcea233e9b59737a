package dev.localtype.launcher.system

import dev.localtype.launcher.core.ReleaseInfo
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches the release feed and reads it with [ReleaseInfo.parse]. The feed's address is the
 * `launcher.updates.url` system property when set, else [ReleaseInfo.LATEST_URL].
 */
object UpdateChecker {
    private const val TIMEOUT_MS = 10_000
    private const val MAX_BYTES = 16 * 1024

    private val url: String get() = System.getProperty("launcher.updates.url") ?: ReleaseInfo.LATEST_URL

    /** The announced release; null when the feed can't be reached, isn't 200 or isn't valid. */
    fun latest(): ReleaseInfo? = runCatching {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return@runCatching null
            // A body over the cap throws, and so counts as no release.
            val body = connection.inputStream.use { DrawingFiles.bounded(it, MAX_BYTES) }
            ReleaseInfo.parse(body.decodeToString())
        } finally {
            connection.disconnect()
        }
    }.getOrNull()
}
