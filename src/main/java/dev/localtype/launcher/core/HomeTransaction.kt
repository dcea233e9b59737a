/*
 * Persists a launcher home (a layout plus two settings sections) and a bounded Undo history
 * through the Disk interface, journaling every change. load first replays any leftover journal
 * record, then reads the layout files, repairing or setting aside damaged ones. It reads the Undo
 * index, or migrates legacy undo files into one, and checks every referenced record. change, undo
 * and addExternal each build a new StoredHome and UndoManifest and hand them to commit, which
 * writes a PREPARED record, applies the state, marks it COMMITTED, then clears the record and
 * deletes unreferenced Undo files. home is lateinit, so load must run first; any unrecoverable
 * failure sets blocked, and the changing calls throw until a load succeeds.
 */
package dev.localtype.launcher.core

import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import kotlin.math.abs
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

// Publishes each home change as one journaled transaction. The prepared record
// holds both the earlier and the target state, so recovery can finish or roll
// back an interrupted change.
class HomeTransaction(private val disk: Disk) {
    /**
     * Callers treat a null read as an absent file; layoutExists and readLayout expect read to
     * throw OversizedFile naming the file when it exceeds the limit.
     */
    interface Disk {
        fun read(name: String, limit: Int): ByteArray?
        fun list(directory: String): List<String>
        fun write(name: String, bytes: ByteArray)
        fun delete(name: String)
        /**
         * The getter is read by readHome; the setter is called only from apply.
         */
        fun settings(): JsonObject
        fun settings(value: JsonObject)

        // Keeps a file under a new name so that it no longer takes the old one.
        fun moveAside(name: String, destination: String)
    }

    /**
     * layoutExists and readLayout both require the carried name to match the file they asked for.
     */
    class OversizedFile(val name: String) : IOException("A saved file is too large.")

    /**
     * Set by a failed load, refresh or commit cleanup; cleared only at the start of load.
     */
    var blocked = false
        private set
    /**
     * Assigned by load; on a first load that fails, the catch branch fills it from peekHome or an
     * empty layout.
     */
    lateinit var home: StoredHome
        private set
    /**
     * revision goes up by exactly one for every committed change and every refresh that sees a
     * different home.
     */
    var manifest: UndoManifest = UndoManifest()
        private set
    /**
     * Only change with clearNotice ever sets this back to null.
     */
    var notice: String? = null
        private set

    /**
     * Steps run oldest to newest; a missing or hash-mismatched record makes readUndo throw.
     */
    fun undoLayouts(): List<HomeLayout> = manifest.steps.map { readUndo(it).layout }

    // Shortcut tiles referenced by any Undo step, once per tile key.
    fun undoShortcuts(): List<Tile> = manifest.steps.flatMap {
        // A step without saved settings passes null; distinctBy keeps the first, oldest, tile for
        // a key.
        readUndo(it).let { undo -> HomeShortcuts.tiles(undo.layout, undo.settings) }
    }.distinctBy { it.key }

    // Any failure leaves the home blocked with a recovery notice; changes are
    // refused until a later load succeeds.
    fun load() {
        // Reset first so that a successful retry unblocks the session.
        blocked = false
        try {
            // A record still present means the last commit never reached its cleanup.
            val raw = disk.read(JOURNAL, JOURNAL_BYTES)
            if (raw != null) {
                val intent = json.decodeFromJsonElement<HomeIntent>(
                    requireNotNull(StrictJson.parseObject(raw.decodeToString())))
                validate(intent)
                // COMMITTED means apply finished, so the target is kept; PREPARED means files may
                // be half-written, so the before state is written back.
                val published = intent.phase == HomeIntent.Phase.COMMITTED
                home = if (published) intent.target else intent.before
                manifest = if (published) intent.targetUndo else intent.beforeUndo
                // The record is removed only after every file is rewritten, so a crash here leaves
                // it for the next load.
                apply(home, manifest); removeJournal()
                notice = if (published) "Your saved home is back." else
                    "An interrupted change was put back. Your earlier home is back."
            }
            // From here the normal path runs, reading whatever the recovery just wrote.
            val storedManifest = readManifest()
            // Without an index, a new one counts as initialized unless no
            // earlier home, legacy undo file or pre-Import layout exists.
            val nothingInstalled =
                storedManifest == null && !layoutExists(LAYOUT) && !layoutExists(LAST_GOOD) &&
                    disk.list(UNDO_DIR).none { it.matches(LEGACY_RECORD) } &&
                    disk.read(BEFORE_IMPORT, 1_048_576) == null
            home = readHome()
            // For example, an existing home_layout.json with no index gives a migrated manifest
            // with initialized set to true.
            manifest = storedManifest ?: migrateUndo(!nothingInstalled)
            validate(home); validate(manifest)
            // Every referenced Undo record must be present and intact.
            manifest.steps.forEach(::readUndo)
            // This also deletes Undo files written by a change whose commit never went through.
            collectUnused()
        } catch (e: Exception) {
            blocked = true
            // On a retry after an earlier successful load, the home already in memory is kept.
            if (!::home.isInitialized) home = runCatching { peekHome() }.getOrElse {
                StoredHome(HomeLayout(), recoverySettings())
            }
            notice = "Home storage needs another try. You can still open apps. Your saved files are kept."
        }
    }

    // Picks up a home that changed on disk and moves the revision on.
    fun refresh() {
        // A blocked session retries the full recovery instead of a plain reread.
        if (blocked) return load()
        try {
            val fresh = readHome()
            // readHome may have repaired files; only a real difference bumps the revision, written
            // straight to the index without a journal record.
            if (fresh != home) {
                val bumped = manifest.copy(revision = manifest.revision + 1)
                writeManifest(bumped); home = fresh; manifest = bumped
            }
        } catch (e: Exception) { blocked = true; notice = recoveryNotice; throw e }
    }

    // Commit one complete home change. The current layout becomes an Undo
    // step together with that home; the current settings are added to the
    // step only when settingsUndo is set. With clearNotice, a change that
    // commits dismisses the standing notice.
    fun change(
        transform: (StoredHome) -> StoredHome, keepUndo: Boolean = false,
        settingsUndo: Boolean = false, initialize: Boolean = false, clearNotice: Boolean = false,
    ): Boolean {
        if (blocked) error("Storage recovery needs another try.")
        val updated = transform(home)
        validate(updated)
        // Nothing is written, and false returned, when the home is unchanged, no settings step is
        // wanted and initialize would not flip initialized from false.
        if (updated == home && !settingsUndo && !(initialize && !manifest.initialized)) return false
        // The step always keeps the current layout; settings stay null unless settingsUndo is set.
        var pending = (keepUndo || settingsUndo).takeIf { it }?.let {
            HomeUndo(layout = home.layout, settings = settingsUndo.takeIf { use -> use }?.let { home.settings })
        }
        var next = manifest.copy(revision = manifest.revision + 1,
            initialized = manifest.initialized || initialize)
        // The record file is written before commit; if commit fails it stays unreferenced until
        // collectUnused runs. With 10 steps, an 11th drops the oldest reference.
        pending?.let { undo ->
            val bytes = encodeUndo(undo)
            UndoReference("u-${UUID.randomUUID()}.json", hash(bytes))
            .also { disk.write("$UNDO_DIR/${it.id}", bytes); next = next.copy(
                steps = (manifest.steps + it).takeLast(MAX_UNDO))
            }
        }
        // A failed commit puts the earlier notice back.
        val standing = notice
        if (clearNotice) notice = null
        try { commit(updated, next) } catch (e: Exception) { if (clearNotice) notice = standing; throw e }
        return true
    }

    fun undo(expectedLayout: HomeLayout? = null): Boolean {
        if (blocked) error("Storage recovery needs another try.")
        // Refuses to undo over a layout the caller didn't see.
        if (expectedLayout != null && home.layout != expectedLayout) error(
            "Something changed since. Settings, Privacy and data has Undo, a step at a time.")
        // With no steps, nothing is written and false is returned.
        val step = manifest.steps.lastOrNull() ?: return false
        val undo = readUndo(step)
        // A step saved without settings keeps the current settings.
        val updated = StoredHome(undo.layout, undo.settings ?: home.settings)
        // The dropped step's file is deleted by collectUnused after the commit.
        commit(updated, manifest.copy(revision = manifest.revision + 1, steps = manifest.steps.dropLast(1)))
        return true
    }

    // The persisted add id makes a repeated request with the same id a no-op.
    fun addExternal(id: String, tile: Tile) {
        // The id is checked before blocked, so a bad id throws IllegalArgumentException even while
        // blocked.
        require(ExternalHomeAdd.validId(id))
        if (blocked) error("Storage recovery needs another try.")
        // Only the latest id is remembered; an older id sent after a different one goes through
        // commit again.
        if (manifest.lastExternalAdd == id) return
        // At most 256 tiles, unless the layout already contains this tile's key.
        require(home.layout.contains(tile.key) || home.layout.tiles.size < 256)
        val updated = home.copy(layout = home.layout.pin(tile))
        // No Undo step is added, and the home always counts as initialized afterwards.
        commit(updated, manifest.copy(revision = manifest.revision + 1, initialized = true,
            lastExternalAdd = id))
    }

    private fun commit(updated: StoredHome, updatedManifest: UndoManifest) {
        val intent = HomeIntent(id = UUID.randomUUID().toString(), phase = HomeIntent.Phase.PREPARED,
            before = home, target = updated, beforeUndo = manifest, targetUndo = updatedManifest)
        try {
            // The PREPARED record must be written and read back before apply touches any file, so
            // a crash mid-apply can still be rolled back.
            writeIntent(intent); apply(updated, updatedManifest)
            writeIntent(intent.copy(phase = HomeIntent.Phase.COMMITTED))
        } catch (failed: Exception) {
            // Never leave a prepared replacement half-applied. If the
            // COMMITTED record was written, keep the new state and block
            // further changes. Otherwise roll back to the recorded
            // before-state. If even that fails, the record stays in place for
            // recovery on the next load and this session is blocked.
            try {
                // The record is reread from disk because the failure may have come before or after
                // the COMMITTED write.
                val current = disk.read(JOURNAL, JOURNAL_BYTES)?.let {
                    json.decodeFromJsonElement<HomeIntent>(requireNotNull(StrictJson.parseObject(it.decodeToString())))
                        .also(::validate)
                }
                when {
                    current?.phase == HomeIntent.Phase.COMMITTED -> {
                        home = current.target; manifest = current.targetUndo
                        blocked = true
                        notice = "Your change is saved. Home storage needs another try before the next change."
                        return
                    }
                    // A PREPARED record is rolled back; home and manifest in memory were never
                    // replaced, and blocked stays false if this succeeds.
                    current != null -> {
                        apply(current.before, current.beforeUndo); removeJournal()
                    }
                    else -> Unit
                }
            } catch (e: Exception) { blocked = true }
            // The original failure reaches the caller in every branch except COMMITTED.
            throw failed
        }
        // Memory follows the disk only after the COMMITTED record is verified.
        home = updated; manifest = updatedManifest
        // If cleanup fails, the COMMITTED record stays, and the next load keeps the target.
        try { removeJournal(); collectUnused() } catch (e: Exception) {
            blocked = true
            notice = "Your change is saved. Home storage needs another try before the next change."
        }
    }

    /**
     * layoutBytes validates before any write, and the index is written last.
     */
    private fun apply(state: StoredHome, undo: UndoManifest) {
        val bytes = layoutBytes(state.layout)
        disk.write(LAYOUT, bytes); disk.write(LAST_GOOD, bytes); disk.settings(state.settings)
        writeManifest(undo)
    }

    private fun writeIntent(value: HomeIntent) {
        // validate reads every referenced Undo record, so no record is written that points to a
        // missing step.
        validate(value); val bytes = json.encodeToString(value).encodeToByteArray()
        // The cap is 8 × 1024 × 1024 = 8,388,608 bytes.
        require(bytes.size <= JOURNAL_BYTES) { "The recovery record is too large." }
        disk.write(JOURNAL, bytes)
        check(disk.read(JOURNAL, JOURNAL_BYTES)?.contentEquals(bytes) == true) {
            "The recovery record couldn't be checked."
        }
    }

    private fun removeJournal() {
        disk.delete(JOURNAL)
        // The delete counts only when a read-back finds nothing.
        check(disk.read(JOURNAL, JOURNAL_BYTES) == null) { "The recovery record couldn't be cleared." }
    }

    // Reads the first decodable layout without repairing anything and pairs
    // it with the recovery settings.
    private fun peekHome(): StoredHome {
        // Uses decode rather than read and writes nothing, which is why load's failure branch can
        // call it.
        val layout = listOf(LAYOUT, LAST_GOOD).firstNotNullOfOrNull {
            runCatching {
                disk.read(it, 1_048_576)?.decodeToString()?.let { text -> LayoutCodec.decode(text).getOrThrow() }
            }.getOrNull()
        } ?: HomeLayout()
        return StoredHome(layout, recoverySettings()).also(::validate)
    }

    /**
     * Reads both layout copies, keeps damaged originals under new names and rewrites the files
     * from the layout it chose.
     */
    private fun readHome(): StoredHome {
        val main = readLayout(LAYOUT)
        val backup = readLayout(LAST_GOOD)
        val current = main?.let { LayoutCodec.read(it.decodeToString()).getOrNull() }
        val copy = backup?.let { LayoutCodec.read(it.decodeToString()).getOrNull() }
        // The main file is preferred, then the backup, then an empty layout.
        val layout = current?.layout ?: copy?.layout ?: HomeLayout()
        // Unreadable or lossy inputs are kept under a new name before the
        // repaired layout replaces them.
        if (main != null && (current == null || current.lossy))
            // A fresh UUID in each set-aside name means earlier copies are never overwritten.
            disk.write("home_layout.set-aside-${UUID.randomUUID()}.json", main)
        if (backup != null && (copy == null || copy.lossy))
            disk.write("home_layout.set-aside-${UUID.randomUUID()}.json", backup)
        // One copy per old version is kept, written only if none exists yet.
        if (main != null && current != null && current.fromVersion < 2) {
            val name = "home_layout.version-${current.fromVersion}.json"
            if (disk.read(name, 1_048_576) == null) disk.write(name, main)
        }
        val repairedBackupStale = backup == null || copy == null || copy.lossy
        // For example, a lossy main with an intact backup: main is set aside, and both files are
        // rewritten from main's decoded layout.
        if (current == null || !current.clean) {
            val bytes = layoutBytes(layout)
            disk.write(LAYOUT, bytes)
            disk.write(LAST_GOOD, bytes)
        } else if (repairedBackupStale) disk.write(LAST_GOOD, layoutBytes(layout))
        // Settings come fresh from disk; malformed ones make validate throw.
        return StoredHome(layout, disk.settings()).also(::validate)
    }

    /**
     * An oversized file still counts as existing.
     */
    private fun layoutExists(name: String) = try {
        disk.read(name, 1_048_576) != null
    } catch (e: OversizedFile) { require(e.name == name); true }

    /**
     * An oversized layout is moved aside and read as absent, so readHome falls back to the other
     * copy or an empty layout.
     */
    private fun readLayout(name: String): ByteArray? {
        return try { disk.read(name, 1_048_576) } catch (e: OversizedFile) {
            require(name in setOf(LAYOUT, LAST_GOOD) && e.name == name)
            disk.moveAside(name, "home_layout.set-aside-${UUID.randomUUID()}.json")
            notice = "An oversized home file was kept in Settings, Privacy and data. A readable home is back."
            null
        }
    }

    private fun readManifest(): UndoManifest? {
        // A missing index returns null, which sends load into migration.
        val raw = disk.read(INDEX, MANIFEST_BYTES) ?: return null
        return json.decodeFromJsonElement<UndoManifest>(requireNotNull(StrictJson.parseObject(raw.decodeToString())))
            .also(::validate)
    }

    private fun writeManifest(value: UndoManifest) {
        validate(value); val bytes = json.encodeToString(value).encodeToByteArray()
        // Unlike the journal, the index is not read back after writing.
        require(bytes.size <= MANIFEST_BYTES); disk.write(INDEX, bytes)
    }

    // Converts the newest readable legacy undo files into Undo records. When
    // there are none, the pre-Import layout becomes the only step.
    private fun migrateUndo(alreadyInitialized: Boolean): UndoManifest {
        // Fifteen-digit names sort lexicographically in numeric order; the last 10 are kept, and
        // files that can't be decoded are dropped, so fewer steps can result.
        val steps = disk.list(UNDO_DIR).filter { it.matches(LEGACY_RECORD) }
            .sorted().takeLast(MAX_UNDO).mapNotNull { name ->
                runCatching { disk.read("$UNDO_DIR/$name", 1_048_576)
                    ?.decodeToString()?.let { LayoutCodec.decode(it).getOrThrow() } }.getOrNull()
                ?.let { layout ->
                    val bytes = encodeUndo(HomeUndo(layout = layout))
                    UndoReference("u-${UUID.randomUUID()}.json", hash(bytes)).also {
                        disk.write("$UNDO_DIR/${it.id}", bytes)
                    }
                }
            }
        // The pre-Import layout is used only when no legacy file yields a step.
        val recovered = steps.ifEmpty {
            disk.read(BEFORE_IMPORT, 1_048_576)
                ?.decodeToString()?.let { LayoutCodec.decode(it).getOrNull() }
                ?.let { layout ->
                    val bytes = encodeUndo(HomeUndo(layout = layout))
                    listOf(UndoReference("u-${UUID.randomUUID()}.json", hash(bytes))
                        .also { disk.write("$UNDO_DIR/${it.id}", bytes) })
                } ?: emptyList()
        }
        // Written immediately, so the next load finds an index and doesn't migrate again.
        return UndoManifest(steps = recovered, initialized = alreadyInitialized)
            .also(::writeManifest)
    }

    private fun readUndo(ref: UndoReference): HomeUndo {
        // Ids not of the RECORD form are rejected before any path is built from them.
        require(ref.id.matches(RECORD) && ref.sha256.matches(HASH))
        val bytes = requireNotNull(disk.read("$UNDO_DIR/${ref.id}", UNDO_BYTES)) {
            "An Undo step is missing."
        }
        require(hash(bytes) == ref.sha256) { "An Undo step couldn't be checked." }
        return json.decodeFromJsonElement<HomeUndo>(requireNotNull(StrictJson.parseObject(bytes.decodeToString())))
            .also {
                require(it.version == 1)
                // Called only to validate the layout; the bytes are discarded.
                layoutBytes(it.layout)
                it.settings?.let(::validateSettings)
            }
    }

    private fun encodeUndo(value: HomeUndo): ByteArray {
        return json.encodeToString(value).encodeToByteArray().also {
            // Records are capped at 4 × 1024 × 1024 bytes.
            require(it.size <= UNDO_BYTES)
        }
    }

    // Deletes Undo records that the manifest no longer references.
    private fun collectUnused() {
        // Only RECORD-shaped names are deleted; legacy files and index.json stay.
        val keep = manifest.steps.mapTo(HashSet()) { it.id }
        disk.list(UNDO_DIR).filter { it.matches(RECORD) && it !in keep }
            .forEach { disk.delete("$UNDO_DIR/$it") }
    }

    private fun validate(value: StoredHome) {
        layoutBytes(value.layout); validateSettings(value.settings)
    }

    private fun validate(value: UndoManifest) {
        require(value.version == 1 && value.revision >= 0 && value.steps.size <= MAX_UNDO)
        value.lastExternalAdd?.let { require(ExternalHomeAdd.validId(it)) }
        // Each step id appears once.
        require(value.steps.map { it.id }.distinct().size == value.steps.size)
        require(value.steps.all { it.id.matches(RECORD) && it.sha256.matches(HASH) })
    }

    private fun validate(value: HomeIntent) {
        // The id must parse as a UUID.
        require(value.version == 1 && runCatching { java.util.UUID.fromString(value.id) }.isSuccess)
        validate(value.before); validate(value.target)
        validate(value.beforeUndo); validate(value.targetUndo)
        // A record always describes exactly one revision step.
        require(value.targetUndo.revision == value.beforeUndo.revision + 1)
        (value.beforeUndo.steps + value.targetUndo.steps).distinct().forEach(::readUndo)
    }

    companion object {
        /**
         * After apply, LAYOUT and LAST_GOOD hold identical bytes.
         */
        const val LAYOUT = "home_layout.json"
        const val LAST_GOOD = "home_layout.last-good.json"
        private const val BEFORE_IMPORT = "home_layout.before-import.json"
        const val INDEX = "undo/index.json"
        const val JOURNAL = "home_transaction.json"
        private const val UNDO_DIR = "undo"
        const val JOURNAL_BYTES = 8 * 1024 * 1024
        const val UNDO_BYTES = 4 * 1024 * 1024
        const val MANIFEST_BYTES = 16 * 1024
        const val MAX_UNDO = 10
        /**
         * 2 × 1,048,576 bytes, measured on the settings' JSON text.
         */
        const val SETTINGS_BYTES = 2 * 1048576
        private const val recoveryNotice = "Home storage needs another try. Your saved files are kept."
        /**
         * Matches ids made from UUID.randomUUID() in change and migrateUndo.
         */
        private val RECORD = Regex("u-[0-9a-f-]{36}\\.json")
        private val LEGACY_RECORD = Regex("[0-9]{15}\\.json")
        private val HASH = Regex("[0-9a-f]{64}")
        /**
         * encodeDefaults writes default properties such as version; explicitNulls off leaves null
         * fields, such as step settings, out.
         */
        private val json = Json { encodeDefaults = true; explicitNulls = false }

        // Settings with both sections empty.
        fun emptySettings(): JsonObject = JsonObject(mapOf(
            "home_settings" to JsonObject(emptyMap()), "today_settings" to JsonObject(emptyMap())))

        // Settings used when the saved ones can't be read; the update check is off.
        fun recoverySettings(): JsonObject = JsonObject(mapOf("home_settings" to JsonObject(
            mapOf("auto_update_check" to JsonObject(mapOf("boolean" to JsonPrimitive(false))))),
            "today_settings" to JsonObject(emptyMap())))

        /**
         * Layouts are capped at 1,048,576 bytes, the same limit used when reading them.
         */
        fun layoutBytes(layout: HomeLayout): ByteArray {
            LayoutCodec.validate(layout)
            return LayoutCodec.encode(layout).encodeToByteArray()
                .also { require(it.size <= 1_048_576) { "The layout is larger than 1 MB." } }
        }

        // Each setting is an object holding exactly one value of a supported type.
        fun validateSettings(settings: JsonObject) {
            // Exactly these two section keys, no more and no fewer.
            require(settings.keys == setOf("home_settings", "today_settings"))
            require(settings.toString().encodeToByteArray().size <= SETTINGS_BYTES)
            settings.values.forEach { value ->
                val preferences = value as? JsonObject ?: error("A settings snapshot isn't an object.")
                require(preferences.size <= 1_024)
                preferences.forEach { (key, entry) ->
                    require(key.isNotEmpty() && key.length <= 4_096)
                    val entryJson = entry as? JsonObject ?: error("A setting has no type.")
                    // The typed object must have exactly one entry, its type name.
                    val (type, raw) = entryJson.entries.singleOrNull()
                        ?: error("A setting has no type.")
                    val primitive = raw as? JsonPrimitive
                    // For example, {"int": 5} passes, {"int": "5"} fails as a string, and
                    // 3000000000 fails "int" but passes "long"; for "float", 1e39 becomes Infinity
                    // and NaN fails the comparison, so both are rejected.
                    val valid = when (type) {
                        "string" -> primitive?.isString == true
                        "int" -> primitive?.isString == false && primitive.intOrNull != null
                        "boolean" -> primitive?.isString == false && primitive.booleanOrNull != null
                        "float" -> primitive?.isString == false &&
                            primitive.doubleOrNull?.let { abs(it.toFloat()) <= Float.MAX_VALUE } == true
                        "long" -> primitive?.isString == false && primitive.longOrNull != null
                        "strings" -> raw is JsonArray && raw.size <= 4_096 &&
                            raw.all { it is JsonPrimitive && it.isString }
                        else -> false
                    }
                    require(valid) { "A setting has the wrong type." }
                }
            }
        }

        /**
         * Lowercase hex, 64 characters, matching HASH.
         */
        private fun hash(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
    }
}
