/*
 * Keeps the home layout and two SharedPreferences stores as one stored root behind a
 * HomeTransaction. All changes run on a single worker thread, and an immutable Snapshot is
 * published to the main thread after each one. Public calls go through submit, which runs
 * external-add recovery around the action and records any failure under a running operation count.
 * publish then reads the transaction, builds the next Snapshot and posts it to the listeners.
 * Settings move between SharedPreferences maps and a typed JSON object through encodeSettings and
 * decodeSettings, and HomeTransaction validates both directions. Live shortcut pins are reconciled
 * from the snapshot only after storage is loaded and recovered and no external add is in flight.
 */
package dev.localtype.launcher.system

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import dev.localtype.launcher.core.Backup
import dev.localtype.launcher.core.ClockSetup
import dev.localtype.launcher.core.ExternalHomeAdd
import dev.localtype.launcher.core.HomeLayout
import dev.localtype.launcher.core.HomeShortcuts
import dev.localtype.launcher.core.HomeTransaction
import dev.localtype.launcher.core.LayoutCodec
import dev.localtype.launcher.core.ShortcutLeases
import dev.localtype.launcher.core.StoredHome
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.TileTarget
import dev.localtype.launcher.core.today.Segments
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.long
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Chooses the editor call by runtime type. A null value removes the key, and an unsupported type
 * throws rather than being dropped silently.
 */
internal fun SharedPreferences.Editor.putValue(key: String, value: Any?): SharedPreferences.Editor = when (value) {
    null -> remove(key)
    is String -> putString(key, value)
    is Boolean -> putBoolean(key, value)
    is Int -> putInt(key, value)
    is Long -> putLong(key, value)
    is Float -> putFloat(key, value)
    // Only the string items of a set are kept.
    is Set<*> -> putStringSet(key, buildList {
        // For example, a set holding "a" and 3 is stored as the set {"a"}.
        for (item in value) {
            if (item is String) add(item)
        }
    }.toSet())
    else -> throw IllegalStateException("A setting has an unsupported type.")
}

/**
 * Coordinates the stored home layout and settings on one background queue.
 * Observers see the snapshot published after each change.
 */
class HomePersistence private constructor(context: Context) {
    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * The fields operation, lastFailure and workerSnapshot, and every transaction call, are
     * written only from this one thread. That is what serializes changes without locks.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "home-storage")
    }
    /**
     * The copy-on-write list lets listeners subscribe or unsubscribe from any thread while the
     * main thread iterates over it.
     */
    private val listeners = CopyOnWriteArrayList<(Snapshot) -> Unit>()
    private val acceptingShortcuts = ShortcutLeases()
    private val drawings = Drawings.of(app)
    private val shortcutScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val dir: File = app.noBackupFilesDir
    private val transaction = HomeTransaction(AndroidDisk())
    /**
     * The lambda answers, per id, whether pinnedByThisLauncher counts the shortcut as its own.
     */
    private val externalAdd =
        ExternalHomeAdd(ExternalAddDisk(app), transaction) { pinnedByThisLauncher(app, it) }
    /**
     * Counts external adds and discards that have been queued but not yet reported. It is raised
     * on the main thread before queuing and lowered there before done runs. syncShortcuts does
     * nothing while the count is non-zero.
     */
    private val addingOutside = AtomicInteger()
    /**
     * Grows by one for each finished worker step. A Failure carries this number, so observers can
     * tell a new failure from one they have already seen.
     */
    private var operation = 0L
    private var lastFailure: Failure? = null

    /**
     * Assigned only inside runnables posted to the main thread. workerSnapshot is the worker's
     * copy and can be ahead of it until that post runs.
     */
    @Volatile
    var snapshot = Snapshot()
        private set
    @Volatile
    private var workerSnapshot = snapshot

    init {
        // Reconcile pins whenever the drawing store reports it is ready.
        shortcutScope.launch {
            drawings.state.collect { state ->
                if (state.ready) syncShortcuts()
            }
        }
        // Startup order: load first, recover an interrupted external add only when storage is not
        // blocked, then migrate the clock settings without forcing. runCatching swallows a
        // migration failure, so it cannot stop the first publish, which sets ready.
        worker.execute {
            transaction.load()
            if (!transaction.blocked) externalAdd.recover()
            if (!transaction.blocked) {
                runCatching { transaction.change({ migrateClock(it, false) }) }
            }
            // A notice left by recovery is turned into a Failure, so observers see it in the first
            // snapshot.
            externalAdd.notice?.let {
                operation += 1
                lastFailure = Failure(operation, it)
            }
            publish()
        }
    }

    /** Replays the current snapshot, then delivers every later state. */
    fun observe(listener: (Snapshot) -> Unit): () -> Unit {
        listeners += listener
        // The replay checks that the listener is still registered, so unsubscribing before the
        // post runs suppresses it.
        main.post { if (listener in listeners) listener(snapshot) }
        return { listeners -= listener }
    }

    /** Delivers the snapshot after any pending queued work has run. */
    fun snapshotWhenReady(done: (Snapshot) -> Unit) {
        // The worker is a single FIFO thread, so this runs after every change queued before it. It
        // reads workerSnapshot because the main-thread copy may not have been posted yet.
        worker.execute {
            val state = workerSnapshot
            main.post { done(state) }
        }
    }

    fun refresh(done: (Result<Snapshot>) -> Unit = {}) =
        submit(done) { transaction.refresh() }

    fun mutate(
        transform: (HomeLayout) -> HomeLayout,
        keepUndo: Boolean = false,
        done: (Result<Snapshot>) -> Unit = {}
    ) = submit(done) {
        transaction.change({ it.copy(layout = transform(it.layout)) }, keepUndo, clearNotice = true)
    }

    /**
     * Records an external Home shortcut; [done] receives the outcome and any
     * id that stayed unresolved.
     */
    fun addExternal(
        id: String,
        target: TileTarget,
        accept: () -> Boolean?,
        done: (ExternalHomeAdd.Outcome, unresolved: String?) -> Unit
    ) {
        // Must run on the main thread. That way the increment happens before any later
        // syncShortcuts check, which also runs on the main thread.
        check(Looper.myLooper() == Looper.getMainLooper())
        addingOutside.incrementAndGet()
        worker.execute {
            val outcome = externalAdd.add(id, target, accept)
            val unresolved = externalAdd.unresolvedId
            operation += 1
            // Replaced on every add. An add that leaves no notice clears any earlier failure.
            lastFailure = externalAdd.notice?.let { Failure(operation, it) }
            publish()
            main.post {
                // Lowered before done runs and before the follow-up sync, so the sync sees zero
                // once no other external add is pending.
                addingOutside.decrementAndGet()
                done(outcome, unresolved)
                syncShortcuts()
            }
        }
    }

    /** Discards an external layout add. */
    fun discardExternal(id: String, done: (ExternalHomeAdd.Outcome) -> Unit) {
        check(Looper.myLooper() == Looper.getMainLooper())
        addingOutside.incrementAndGet()
        worker.execute {
            val outcome = externalAdd.discard(id)
            operation += 1
            lastFailure = externalAdd.notice?.let { Failure(operation, it) }
            publish()
            main.post {
                addingOutside.decrementAndGet()
                done(outcome)
                syncShortcuts()
            }
        }
    }

    /** Internal atomic whole-root graph operation. */
    internal fun mutateState(
        transform: (StoredHome) -> StoredHome,
        done: (Result<Snapshot>) -> Unit
    ) = submit(done) { transaction.change(transform) }

    /**
     * Installs one decoded root through the same serial write point. Supplied
     * settings may only name the declared persistence stores.
     */
    fun restore(
        layout: HomeLayout,
        settings: Map<String, Map<String, Any?>>? = null,
        done: (Result<Snapshot>) -> Unit = {}
    ) = submit(done) {
        // Starts from a copy of every stored store and overlays the supplied values key by key.
        // Stored keys that the supplied map does not mention are kept.
        transaction.change({ previous ->
            val current = decodeSettings(previous.settings).mapValues { (_, values) ->
                values.toMutableMap()
            }.toMutableMap()
            // An unknown store name throws inside the transform. submit then reports the restore
            // as failed.
            settings?.forEach { (store, values) ->
                require(store in STORES)
                // getValue cannot miss here because decodeSettings returns an entry for every name
                // in STORES.
                current.getValue(store).putAll(values)
            }
            val restored = StoredHome(layout, encodeSettings(current))
            // The clock migration is forced unless the supplied settings carry their own
            // clock_setup. For example, a backup whose home_settings lacks clock_setup gets a
            // setup rebuilt from the older clock and Today keys. A layout-only restore, where
            // settings is null, keeps the stored settings as they are.
            if (settings == null || settings["home_settings"]?.containsKey("clock_setup") == true) {
                restored
            } else {
                migrateClock(restored, true)
            }
        }, true, settings != null, true)
    }

    /**
     * Imports either a full backup or a plain layout. The root changes in one
     * atomic, undoable commit.
     */
    fun importText(
        text: String,
        done: (Result<Snapshot>, message: String) -> Unit = { _, _ -> }
    ) {
        // Parsing runs on DocumentTransfers, off the storage worker. The commit itself still goes
        // through restore and the serial worker.
        DocumentTransfers.execute {
            runCatching {
                val backup = Backup.decode(text)
                // A null result means the text is not a backup. It is then read as a plain layout
                // with no settings and zero dropped settings.
                if (backup != null) {
                    val incoming = backup.getOrThrow()
                    Triple(incoming.layout, incoming.settings, incoming.droppedSettings)
                } else {
                    Triple(LayoutCodec.read(text).getOrThrow(), null, 0)
                }
            }.fold(
                onSuccess = { (incoming, settings, droppedSettings) ->
                    restore(incoming.layout, settings) { result ->
                        val layoutDroppings = if (incoming.dropped == 0) "" else
                            " ${incoming.dropped} couldn't be read in this version and " +
                                "were left out."
                        // For example, two dropped settings add " 2 settings were left out." to
                        // the message.
                        val settingDroppings = if (droppedSettings == 0) "" else
                            " $droppedSettings settings were left out."
                        val message = if (settings == null) {
                            "Layout imported: ${incoming.layout.tiles.size} tiles." +
                                layoutDroppings + " Undo brings back the one it replaced."
                        } else {
                            "Safety copy restored: ${incoming.layout.tiles.size} tiles and your settings." +
                                layoutDroppings + settingDroppings + " Undo brings back your earlier home and settings."
                        }
                        // The success message is used only when the commit succeeded. submit
                        // already delivers this callback on the main thread.
                        done(result, if (result.isSuccess) message else
                            "That file couldn't be imported. Your earlier home is kept.")
                    }
                },
                onFailure = {
                    main.post {
                        // Posted so that parse failures also reach done on the main thread, like
                        // the restore path does.
                        done(
                            Result.failure(it),
                            "That file wasn't imported. Nothing changed."
                        )
                    }
                }
            )
        }
    }

    fun undo(expectedLayout: HomeLayout? = null, done: (Result<Snapshot>) -> Unit) =
        submit(done) {
            // If transaction.undo returns false, check throws. submit reports that as a failed
            // result and a generic Failure.
            check(transaction.undo(expectedLayout)) { "There is nothing to undo." }
        }

    /** Removes the given keys from one settings store. */
    fun removeSettings(store: String, keys: Set<String>, done: (Result<Snapshot>) -> Unit = {}) =
        editSettings(store, false, keys.associateWith { null }, done)

    /**
     * Returns a CommittedPreferences view bound to this instance. The require rejects any store
     * outside STORES.
     */
    fun preferences(store: String): SharedPreferences {
        require(store in STORES)
        return CommittedPreferences(this, store)
    }

    /**
     * The returned function releases the hold and then reconciles pins, so a pin kept only by the
     * hold can be dropped.
     */
    fun holdShortcut(tile: Tile): () -> Unit {
        val release = acceptingShortcuts.hold(tile)
        return {
            release()
            syncShortcuts()
        }
    }

    /** The shortcuts this copy owns: committed now, undoable one step back,
     *  held by the drawing book, or temporarily accepting an external add. */
    fun getShortcutTiles(): List<Tile> = (snapshot.ownedShortcuts + snapshot.undoTiles +
        drawings.state.value.book?.shortcutTiles.orEmpty() +
        acceptingShortcuts.tiles()).distinctBy { it.key }

    /**
     * Reconciles live pins to [getShortcutTiles]. A no-op while an external
     * add is in flight, before the first snapshot, during pending recovery, or
     * before the drawing store is ready.
     */
    fun syncShortcuts() {
        // Posted so the snapshot and the addingOutside count are read on the main thread, which is
        // where they change.
        main.post {
            val current = snapshot
            if (current.ready && !current.recoveryPending &&
                current.externalAddsSettled &&
                addingOutside.get() == 0 && drawings.state.value.ready
            ) {
                Apps(app).syncPinned(getShortcutTiles())
            }
        }
    }

    internal fun editSettings(
        store: String,
        clear: Boolean,
        changes: Map<String, Any?>,
        done: (Result<Snapshot>) -> Unit = {}
    ) = updateSettings(store, done) { settings ->
        if (clear) settings.clear()
        // A null value removes the key. Other values pass through copyValue, so a set is stored as
        // a fresh set holding only its strings.
        changes.forEach { (key, value) ->
            if (value == null) settings.remove(key) else settings[key] = copyValue(value)
        }
    }

    /**
     * Delegates the change to HomeSettings.countDrawOpen, applied to the home_settings map.
     */
    internal fun countDrawOpen() = updateSettings("home_settings") {
        HomeSettings.countDrawOpen(it)
    }

    private fun updateSettings(
        store: String,
        done: (Result<Snapshot>) -> Unit = {},
        update: (MutableMap<String, Any?>) -> Unit
    ) = submit(done) {
        transaction.change({ previous ->
            val settings = decodeSettings(previous.settings).toMutableMap()
            // A missing store is treated as empty, so update always receives a map.
            val changed = settings[store].orEmpty().toMutableMap()
            update(changed)
            settings[store] = changed
            previous.copy(settings = encodeSettings(settings))
        })
    }

    /**
     * Restores the home from the newest set-aside or damaged file that now
     * parses, through the normal serial transaction. The file is removed only
     * if storage is no longer blocked afterwards.
     */
    fun restoreSetAside(done: (Result<Snapshot>) -> Unit = {}) =
        submit(done) {
            // Candidates are tried newest first by modification time. A file over 1048576 bytes
            // throws OversizedFile, and a file that fails to parse throws; runCatching turns both
            // into skips. The first file that parses wins, and if none does, an error is reported.
            val source = setAsideFiles().asSequence().mapNotNull { file ->
                runCatching {
                    readBounded(file, 1048576)?.let { bytes ->
                        LayoutCodec.read(bytes.decodeToString()).getOrThrow()
                    }
                }.getOrNull()?.let { file to it.layout }
            }.firstOrNull() ?: error("That file still can't be read. It stays where it is.")
            transaction.change({ it.copy(layout = source.second) }, keepUndo = true, clearNotice = true)
            // The set-aside file is deleted only when storage is no longer blocked, so it survives
            // a commit that left storage blocked.
            if (!transaction.blocked) source.first.delete()
        }

    private fun submit(done: (Result<Snapshot>) -> Unit, action: () -> Unit) {
        worker.execute {
            // Recovery runs before the action so it starts from a settled root, and again after
            // it, both times only while storage is not blocked.
            val result = runCatching {
                if (!transaction.blocked) externalAdd.recover()
                action()
                if (!transaction.blocked) externalAdd.recover()
            }
            operation += 1
            // Any exception is replaced by one fixed message. A successful step resets lastFailure
            // to null.
            lastFailure = result.exceptionOrNull()?.let {
                Failure(
                    operation,
                    "Home storage couldn't finish that change. Your saved files are kept."
                )
            }
            publish()
            // The result carries the snapshot that publish has just built.
            val outcome = result.map { workerSnapshot }
            main.post { done(outcome) }
        }
    }

    private fun publish() {
        val current = transaction.home
        val settings = decodeSettings(current.settings)
        val undoCount = transaction.manifest.steps.size
        // If undoShortcuts throws, the previous snapshot's undo tiles are kept.
        val undoShortcutTiles = runCatching { transaction.undoShortcuts() }
            .getOrDefault(workerSnapshot.undoTiles)
        // The constructor arguments are positional. ready is always true here, and isNew is true
        // while the manifest is not initialized.
        val next = Snapshot(
            current.layout, settings, undoCount, undoShortcutTiles,
            setAsideFiles().size,
            true, transaction.blocked, transaction.manifest.revision, transaction.notice,
            !transaction.manifest.initialized, lastFailure,
            HomeShortcuts.tiles(current.layout, current.settings),
            externalAdd.settled
        )
        workerSnapshot = next
        main.post {
            snapshot = next
            listeners.forEach { it(next) }
            syncShortcuts()
        }
    }

    /**
     * listFiles gives null when the directory cannot be listed; that is treated as no files. The
     * newest file comes first.
     */
    private fun setAsideFiles(): List<File> =
        (dir.listFiles { file ->
            file.name.startsWith("home_layout.set-aside-") ||
                file.name.startsWith("home_layout.damaged-")
        } ?: emptyArray()).sortedByDescending { it.lastModified() }

    private inner class AndroidDisk : HomeTransaction.Disk {
        private fun target(name: String): File {
            // Accepts one or two segments made of letters, digits, "_", "." and "-", and rejects
            // "." and ".." as segments. For example, "undo/step.json" passes and "../x" fails, so
            // every name stays inside dir.
            require(Regex("[A-Za-z0-9_.-]+(?:/[A-Za-z0-9_.-]+)?")
                .matches(name) && name.split('/').none { it == "." || it == ".." })
            return File(dir, name)
        }

        override fun read(name: String, limit: Int): ByteArray? =
            readBounded(target(name), limit, name)

        override fun moveAside(name: String, destination: String) {
            require(name in setOf("home_layout.json", "home_layout.last-good.json"))
            // Only a name whose middle part is 36 hex digits or hyphens, the shape of a UUID, is
            // accepted.
            require(Regex("home_layout\\.set-aside-[0-9a-f-]{36}\\.json").matches(destination))
            val source = target(name)
            val final = target(destination)
            // Refuses to move onto an existing destination or onto one that still has AtomicFile
            // siblings.
            check(
                !final.exists() && !File("${final.path}.bak").exists() &&
                    !File("${final.path}.new").exists()
            )
            // Opening through AtomicFile lets it settle a leftover backup into the base file
            // before the rename.
            AtomicFile(source).openRead().close()
            if (!source.renameTo(final)) error("The oversized home couldn't be kept safely.")
        }

        override fun write(name: String, bytes: ByteArray) {
            val file = target(name)
            val parent = file.parentFile!!
            // A missing parent directory, such as one for a two-segment name, is created first.
            if (!parent.isDirectory) check(parent.mkdirs())
            val atomic = AtomicFile(file)
            val out = atomic.startWrite()
            try {
                out.write(bytes)
                atomic.finishWrite(out)
            } catch (error: Exception) {
                atomic.failWrite(out)
                throw error
            }
            // Reads the file back with the exact byte count as the limit and compares it with what
            // was written. A mismatch fails the write.
            check(readBounded(file, bytes.size)?.contentEquals(bytes) == true) {
                "The saved file couldn't be checked."
            }
        }

        override fun delete(name: String) {
            val file = target(name)
            AtomicFile(file).delete()
            // Checks both the base file and its ".bak" sibling, so the file cannot come back from
            // a backup.
            check(!file.exists() && !File("${file.path}.bak").exists())
                { "The old file couldn't be removed." }
        }

        override fun list(directory: String): List<String> =
            target(directory).list()?.toList().orEmpty()

        override fun settings(): JsonObject =
            encodeSettings(STORES.associateWith { app.getSharedPreferences(it, 0).all })

        /**
         * Each store is cleared and rewritten with a synchronous commit. It is then compared with
         * the staged map, and any difference throws.
         */
        override fun settings(value: JsonObject) {
            decodeSettings(value).forEach { (store, values) ->
                val preferences = app.getSharedPreferences(store, 0)
                // Cleared first so the store ends exactly equal to the staged values.
                val writer = preferences.edit().clear()
                values.forEach { (key, item) -> writer.putValue(key, item) }
                check(writer.commit()) { "Settings couldn't be saved." }
                check(preferences.all == values) { "Settings couldn't be checked." }
            }
        }
    }

    data class Snapshot(
        val layout: HomeLayout = HomeLayout(),
        val settings: Map<String, Map<String, Any?>> = emptyMap(),
        val undoCount: Int = 0,
        val undoTiles: List<Tile> = emptyList(),
        val setAside: Int = 0,
        val ready: Boolean = false,
        val recoveryPending: Boolean = false,
        val revision: Long = 0,
        val notice: String? = null,
        val isNew: Boolean = false,
        val failure: Failure? = null,
        val ownedShortcuts: List<Tile> = emptyList(),
        // While false, live pins are not reconciled.
        val externalAddsSettled: Boolean = false
    )

    /**
     * Pairs a message with the operation number during which it arose.
     */
    data class Failure(val operation: Long, val message: String)

    companion object {
        @Volatile
        private var instance: HomePersistence? = null

        /**
         * Fixes both the set of stores and their order in the encoded JSON.
         */
        val STORES = listOf("home_settings", "today_settings")

        /**
         * Double-checked locking on the volatile field creates at most one instance per process.
         */
        fun of(context: Context): HomePersistence =
            instance ?: synchronized(this) {
                instance ?: HomePersistence(context.applicationContext).also { instance = it }
            }

        private fun readBounded(file: File, limit: Int, name: String = file.name): ByteArray? {
            val atomic = AtomicFile(file)
            // Absent only when neither the file nor its ".bak" sibling exists. A lone backup can
            // still be read through AtomicFile.
            if (!file.exists() && !File("${file.path}.bak").exists()) return null
            return atomic.openRead().use { input ->
                val result = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                // Reads at most one byte past the limit, then throws OversizedFile with the given
                // name, which may be a relative path.
                while (result.size() <= limit) {
                    val remaining = limit + 1 - result.size()
                    val read = input.read(buffer, 0, minOf(buffer.size, remaining))
                    if (read < 0) break
                    result.write(buffer, 0, read)
                }
                if (result.size() > limit) {
                    throw HomeTransaction.OversizedFile(name)
                }
                result.toByteArray()
            }
        }

        internal fun copyValue(value: Any): Any =
            if (value is Set<*>) value.filterIsInstance<String>().toSet() else value

        /**
         * Each value becomes a one-key object named after its type. For example, "dark" = true
         * becomes {"dark":{"boolean":true}}. Sets are sorted, so equal sets encode equally. A
         * store missing from the input is written as an empty object.
         */
        fun encodeSettings(stores: Map<String, Map<String, Any?>>): JsonObject {
            val root = buildJsonObject {
                STORES.forEach { store ->
                    val values = stores[store].orEmpty()
                    put(store, buildJsonObject {
                        values.forEach { (key, value) ->
                            put(key, buildJsonObject {
                                when (value) {
                                    is String -> put("string", JsonPrimitive(value))
                                    is Boolean -> put("boolean", JsonPrimitive(value))
                                    is Int -> put("int", JsonPrimitive(value))
                                    is Long -> put("long", JsonPrimitive(value))
                                    is Float -> put("float", JsonPrimitive(value))
                                    is Set<*> -> put("strings", JsonArray(
                                        value.filterIsInstance<String>().sorted().map(::JsonPrimitive)
                                    ))
                                    else -> error("A setting has an unsupported type.")
                                }
                            })
                        }
                    })
                }
            }
            HomeTransaction.validateSettings(root)
            return root
        }

        fun decodeSettings(stores: JsonObject): Map<String, Map<String, Any?>> {
            HomeTransaction.validateSettings(stores)
            return STORES.associateWith { store ->
                (stores.getValue(store) as JsonObject).mapValues { (_, encoded) ->
                    val value = (encoded as JsonObject).entries.single()
                    val payload = value.value as? JsonPrimitive
                    when (value.key) {
                        "strings" -> (value.value as JsonArray).map { (it as JsonPrimitive).content }.toSet()
                        "string" -> payload!!.content
                        "int" -> payload!!.int
                        "long" -> payload!!.long
                        "boolean" -> payload!!.boolean
                        "float" -> payload!!.float
                        else -> error("A setting has an unsupported type.")
                    }
                }.toMap()
            }
        }

        // Folds the former clock and Today settings into one stored clock
        // setup. Without [force], a readable stored setup is left untouched.
        private fun migrateClock(state: StoredHome, force: Boolean): StoredHome {
            // Works on mutable copies of every store, so a migrated value can be written back and
            // re-encoded.
            val settings = decodeSettings(state.settings).mapValues { (_, values) ->
                values.toMutableMap()
            }.toMutableMap()
            val home = settings.getValue("home_settings")
            val today = settings.getValue("today_settings")
            val setup = ClockSetup.decode(home["clock_setup"] as? String)
            // Without force, a stored setup that ClockSetup.decode can read leaves the state
            // untouched.
            if (!force && setup != null) return state
            // Missing older keys fall back to the defaults listed here. The existing setup,
            // possibly null, is also passed on.
            val migrated = ClockSetup.migrate(
                ClockSetup.Old(
                    clock = home["clock"] as? String,
                    date = home["clock_date"] as? Boolean ?: false,
                    weather = home["clock_weather"] as? Boolean ?: false,
                    sun = home["clock_sun"] as? Boolean ?: false,
                    note = today["enabled"] as? Boolean ?: true,
                    segments = Segments(
                        sun = today["sun"] as? Boolean ?: true,
                        moon = today["moon"] as? Boolean ?: true,
                        calendar = today["calendar"] as? Boolean ?: false,
                        alarm = today["alarm"] as? Boolean ?: true,
                        battery = today["battery"] as? Boolean ?: true
                    )
                ),
                setup
            )
            home["clock_setup"] = ClockSetup.encode(migrated)
            return state.copy(settings = encodeSettings(settings))
        }
    }
}
