/*
 * Keeps a JSON backup of the home layout and settings in a document tree the user picked, with a
 * generation counter guarding every step. Each choose and stop call bumps the counter under the
 * instance lock, and every background step compares the token it captured, so work begun for an
 * earlier folder stops. Writer.request freezes the settings and hands a Copy to LatestWork, which
 * calls write. write skips content whose digest already succeeded, then writes and reads back the
 * next file before the main one. Times and the digest are kept in preferences, and publish turns
 * them into the Status flow.
 */
package dev.localtype.launcher.system

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import dev.localtype.launcher.core.Backup
import dev.localtype.launcher.core.HomeLayout
import dev.localtype.launcher.core.LatestWork
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Keeps a copy of the home layout and settings in a folder the user chose through the system
 * picker, rewriting it whenever they change.
 */
class SafetyCopy private constructor(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("safety_copy", Context.MODE_PRIVATE)
    /**
     * Starts at 0 and is raised only by choose and stop. A token differing from it marks work that
     * must stop.
     */
    private val generation = AtomicLong()
    private val destination = AtomicReference<Destination?>(null)
    private val mutableStatus = MutableStateFlow(Status())
    val status: StateFlow<Status> = mutableStatus
    /**
     * Hands each queued Copy to write on DocumentTransfers.worker.
     */
    private val pending = LatestWork<Copy>(DocumentTransfers.worker, this::write)
    val folder: Uri? get() = destination.get()?.tree
    val folderName: String? get() = status.value.folder
    val writtenAt: Long get() = status.value.writtenAt
    val failedAt: Long get() = status.value.failedAt

    init {
        // Captured before the background read so a choose or stop made meanwhile wins. Init holds
        // token 0, and if choose raises the counter to 1 the stale result is dropped.
        val token = generation.get()
        DocumentTransfers.execute {
            // The stored folder is kept only while a persisted grant with write permission still
            // exists for it.
            val saved = prefs.getString(KEY_TREE, null)?.let(Uri::parse)?.takeIf { saved ->
                app.contentResolver.persistedUriPermissions.any {
                    it.uri == saved && it.isWritePermission
                }
            }
            // Same monitor as choose, stop and the @Synchronized publish, so the token check and
            // the update happen together.
            synchronized(this) {
                if (token == generation.get()) {
                    destination.set(saved?.let { Destination(it, token) })
                    publish(token)
                }
            }
        }
    }

    data class Status(
        val folder: String? = null,
        val writtenAt: Long = 0,
        val failedAt: Long = 0,
        val error: String? = null,
    )

    /** Queues a copy of the given layout and settings once home state is ready and a folder is set. */
    inner class Writer {
        fun request(
            layout: HomeLayout,
            settings: Map<String, Map<String, Any?>>,
        ) {
            val snapshot = HomePersistence.of(app).snapshot
            // Requests are dropped until home state is ready with no recovery pending, and while
            // no folder is set.
            if (!snapshot.ready || snapshot.recoveryPending) return
            val target = destination.get() ?: return
            // New maps are built, and Set values are copied with toSet, so the queued copy does
            // not share those sets with the caller.
            val frozen = settings.mapValues { (_, store) ->
                store.mapValues { (_, value) ->
                    when (value) {
                        is Set<*> -> value.toSet()
                        else -> value
                    }
                }
            }
            pending.request(Copy(layout, frozen, target.token, target.tree))
        }
    }

    fun choose(next: Uri) {
        // Clearing the destination under the lock makes Writer.request ignore changes until the
        // new folder is confirmed.
        val (token, previous) = synchronized(this) {
            val token = generation.incrementAndGet()
            val previous = destination.getAndSet(null)?.tree
            mutableStatus.value = Status()
            token to previous
        }
        DocumentTransfers.execute {
            if (token != generation.get()) return@execute
            // Falls back to the stored tree when no folder was active, so its grant can still be
            // released.
            val replaced = previous ?: prefs.getString(KEY_TREE, null)?.let(Uri::parse)
            runCatching {
                app.contentResolver.takePersistableUriPermission(next, GRANTS)
                // A later choose or stop won during the grant, so the new grant is given back.
                if (token != generation.get()) {
                    runCatching { app.contentResolver.releasePersistableUriPermission(next, GRANTS) }
                    return@execute
                }
                // Clearing also removes the digest and times, so the first write to the new folder
                // cannot be skipped as unchanged. A failed commit throws into onFailure.
                check(prefs.edit().clear().putString(KEY_TREE, next.toString()).commit())
                synchronized(this) {
                    if (token == generation.get()) destination.set(Destination(next, token))
                }
                // Choosing the same folder again keeps its grant.
                if (replaced != null && replaced != next) {
                    runCatching { app.contentResolver.releasePersistableUriPermission(replaced, GRANTS) }
                }
            }.onSuccess {
                publish(token)
                // Queues a full copy to the new folder once home state is ready.
                HomePersistence.of(app).snapshotWhenReady { snapshot ->
                    writer.request(snapshot.layout, snapshot.settings)
                }
            }.onFailure {
                synchronized(this) {
                    // The error is shown only if no later choice superseded this one. The folder
                    // stays unset.
                    if (token == generation.get()) mutableStatus.value = status.value.copy(
                        error = "That folder can't keep a safety copy. Try another.",
                    )
                }
            }
        }
    }

    val writer = Writer()

    fun stop() {
        val (token, previous) = synchronized(this) {
            val token = generation.incrementAndGet()
            val previous = destination.getAndSet(null)?.tree
            mutableStatus.value = Status()
            token to previous
        }
        DocumentTransfers.execute {
            if (token != generation.get()) return@execute
            // Releases the active folder's grant, or else the one still stored in preferences.
            previous?.let {
                runCatching { app.contentResolver.releasePersistableUriPermission(it, GRANTS) }
            } ?: prefs.getString(KEY_TREE, null)?.let(Uri::parse)?.let {
                runCatching { app.contentResolver.releasePersistableUriPermission(it, GRANTS) }
            }
            // Clearing drops the tree, digest and times, and the status is replaced with an error
            // only if the commit fails.
            if (!prefs.edit().clear().commit()) synchronized(this) {
                if (token == generation.get()) mutableStatus.value = Status(
                    error = "The safety-copy choice couldn't be saved. Try again.",
                )
            }
        }
    }

    @Synchronized
    private fun publish(token: Long) {
        if (token != generation.get()) return
        val tree = destination.get()?.tree
        val name = tree?.let {
            runCatching {
                // Shows the tree id after its first colon, so "primary:Backups" gives "Backups".
                // An id without a colon is shown whole.
                DocumentsContract.getTreeDocumentId(it).substringAfter(':').ifBlank { "the folder you chose" }
            }.getOrDefault("the folder you chose")
        }
        val written = prefs.getLong(KEY_WRITTEN_AT, 0)
        val failed = prefs.getLong(KEY_FAILED_AT, 0)
        // A failure time is shown only when newer than the last success. Written 1000 with failed
        // 900 gives 0.
        mutableStatus.value = Status(name, written, failed.takeIf { it > written } ?: 0)
    }

    private fun write(copy: Copy) {
        if (copy.token != generation.get()) return
        val attempt = System.currentTimeMillis()
        runCatching {
            // Sorted maps and a zero timestamp make this encoding depend on content alone, so
            // equal data gives an equal digest.
            val identity = Backup.encode(
                copy.layout,
                copy.settings.mapValues { it.value.toSortedMap() }.toSortedMap(),
                0,
            ).toByteArray()
            require(identity.size <= MAX_BYTES)
            val digest = MessageDigest.getInstance("SHA-256").digest(identity)
                .joinToString("") { "%02x".format(it) }
            // Uses the published times, so a copy is skipped only when the last recorded outcome
            // was a success.
            if (prefs.getString(KEY_DIGEST, null) == digest && writtenAt > 0 && failedAt == 0L) return
            // The stored file carries the attempt time, unlike the identity encoding.
            val backup = Backup.encode(copy.layout, copy.settings, attempt).toByteArray()
            require(backup.size <= MAX_BYTES)
            // The next-named file is written and verified first, then the main one.
            check(writeChecked(copy, NEXT_BACKUP_FILE, backup))
            // Stops before touching the main file if the folder changed after the next file was
            // written.
            check(copy.token == generation.get())
            check(writeChecked(copy, BACKUP_FILE, backup))
            if (copy.token == generation.get()) {
                check(
                    prefs.edit().putString(KEY_DIGEST, digest).putLong(KEY_WRITTEN_AT, attempt)
                        .remove(KEY_FAILED_AT).commit(),
                )
            }
        }.onFailure {
            if (copy.token == generation.get()) {
                // At least one past the last success, so publish still shows the failure if the
                // clock went back. Written 5000 with attempt 4000 gives 5001.
                prefs.edit().putLong(KEY_FAILED_AT, maxOf(attempt, writtenAt + 1)).commit()
            }
        }
        if (copy.token == generation.get()) publish(copy.token)
    }

    private fun writeChecked(copy: Copy, name: String, bytes: ByteArray): Boolean {
        if (copy.token != generation.get()) return false
        val file = findOrCreate(copy.tree, name) ?: return false
        if (copy.token != generation.get()) return false
        // "wt" truncates the file, so a shorter backup leaves no old trailing bytes.
        app.contentResolver.openOutputStream(file, "wt")?.use { it.write(bytes) } ?: return false
        if (copy.token != generation.get()) return false
        // Reads at most one byte past the expected size, so a longer file fails the comparison.
        val readBack = app.contentResolver.openInputStream(file)?.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (output.size() <= bytes.size) {
                // Asks for no more than the remaining size plus one. For a 10-byte backup it reads
                // at most 11 bytes.
                val read = input.read(buffer, 0, minOf(buffer.size, bytes.size + 1 - output.size()))
                if (read < 0) break
                if (read > 0) output.write(buffer, 0, read)
            }
            output.toByteArray()
        } ?: return false
        // Besides matching byte for byte, the text must decode as a valid backup.
        return readBack.contentEquals(bytes) &&
            Backup.decode(readBack.decodeToString())?.isSuccess == true
    }

    private fun findOrCreate(tree: Uri, name: String): Uri? {
        val parentId = DocumentsContract.getTreeDocumentId(tree)
        val parent = DocumentsContract.buildDocumentUriUsingTree(tree, parentId)
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId)
        app.contentResolver.query(
            children,
            arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME),
            null, null, null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Column 1 is the display name, from the projection order. The first child with
                // that name is used.
                if (cursor.getString(1) == name) {
                    return DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0))
                }
            }
        }
        // May return null, which writeChecked treats as failure.
        return DocumentsContract.createDocument(app.contentResolver, parent, "application/json", name)
    }

    companion object {
        @Volatile private var instance: SafetyCopy? = null
        fun of(context: Context): SafetyCopy =
            instance ?: synchronized(this) { instance ?: SafetyCopy(context).also { instance = it } }

        private const val KEY_TREE = "tree"
        private const val KEY_WRITTEN_AT = "written_at"
        private const val KEY_FAILED_AT = "failed_at"
        private const val KEY_DIGEST = "written_digest"
        private const val GRANTS = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        private const val BACKUP_FILE = "locallauncher-safety-copy.json"
        private const val NEXT_BACKUP_FILE = "locallauncher-safety-copy-next.json"
        /**
         * 4 MiB, or 4,194,304 bytes. It applies to both the identity encoding and the timestamped
         * encoding.
         */
        const val MAX_BYTES = 4 * 1024 * 1024

        /** Names of the settings stores. */
        val STORES = listOf(
            "home_settings",
            "today_settings",
        )
    }

    internal data class Copy(
        val layout: HomeLayout,
        val settings: Map<String, Map<String, Any?>>,
        val token: Long,
        val tree: Uri,
    )
    /**
     * Pairs a folder with the generation it was set under, and that token is copied into each
     * Copy.
     */
    private data class Destination(val tree: Uri, val token: Long)
}
