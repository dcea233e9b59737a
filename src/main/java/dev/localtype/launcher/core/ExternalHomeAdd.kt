/*
 * Keeps a single pending external home addition in one on-disk record, so it can be finished after
 * an interruption. add writes a PREPARED intent, asks the caller to decide, writes ACCEPTED or
 * REJECTED, and then finish adds the tile to home and deletes the record. recover runs finish
 * again on whatever record survives. recover, add and discard each run through attempt, which
 * clears notice, unresolvedId and settled, turns any exception into a null result with a notice,
 * and sets settled when no record is left.
 */
package dev.localtype.launcher.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** Durable finalization state for the single pending external home addition. */
class ExternalHomeAdd(
    private val disk: Disk,
    private val home: HomeTransaction,
    private val pinned: (TileTarget.Shortcut) -> Boolean?,
) {
    /**
     * Holds the last decision this instance wrote; read returns it instead of the parsed record
     * when the ids match, and retire clears it.
     */
    private var observed: Intent? = null
    var settled = false
        private set
    var notice: String? = null
        private set
    var unresolvedId: String? = null
        private set

    /**
     * Returns null when there is no record or when the attempt throws; otherwise it returns
     * whatever finish reports for the stored intent.
     */
    fun recover(): Outcome? = attempt {
        val current = read() ?: return@attempt null
        finish(current)
    }

    /**
     * Persists a prepared intent, then records the caller's decision (links are always accepted)
     * before the tile is added to home.
     */
    fun add(id: String, target: TileTarget, accept: () -> Boolean?): Outcome = attempt {
        require(validId(id)); validateTarget(target)
        // Reloads home once if it is blocked; if it is still blocked, the check throws and add
        // returns RETRY.
        if (home.blocked) home.load(); check(!home.blocked)
        var current = read()
        val existing = current
        if (existing != null) {
            val sameAttempt = existing.id == id
            // An earlier record is always finished first; a repeated call with the same id stops
            // here when that record was saved or rejected.
            val outcome = finish(existing)
            if (sameAttempt && outcome in listOf(Outcome.SAVED, Outcome.UNAVAILABLE)) return@attempt outcome
            // Any outcome other than NEEDS_REQUEST means finish retired the old record, so a fresh
            // intent is built below.
            if (outcome != Outcome.NEEDS_REQUEST) {
                current = null
            } else if (existing.phase != Phase.PREPARED || existing.target.key != target.key) {
                return@attempt outcome
            } else {
                notice = null
                unresolvedId = null
            }
        }
        // If the manifest already names this id as the last external add, nothing is written and
        // the call reports SAVED.
        if (current == null && home.manifest.lastExternalAdd == id) return@attempt Outcome.SAVED
        check(!home.blocked)
        // Caps home at 256 tiles, unless the key is already in the layout.
        require(home.home.layout.contains(target.key) || home.home.layout.tiles.size < 256)
        if (current == null) {
            current = Intent(
                id = id,
                target = target,
                phase = Phase.PREPARED,
                wasPinned = (target as? TileTarget.Shortcut)?.let(pinned),
            )
            write(current)
        }
        val accepted = if (target is TileTarget.Link) true else accept()
        // A null answer means no decision yet, so the record stays PREPARED and the call reports
        // NEEDS_REQUEST.
        if (accepted == null) return@attempt waiting(current)
        val decided = current.copy(phase = if (accepted) Phase.ACCEPTED else Phase.REJECTED)
        observed = decided
        write(decided)
        finish(decided)
    } ?: Outcome.RETRY

    fun discard(expectedId: String): Outcome = attempt {
        require(validId(expectedId))
        val current = read() ?: return@attempt Outcome.DISCARDED
        check(current.id == expectedId) { "The unfinished addition changed." }
        // Discarding is refused once the addition is accepted or already recorded in the manifest;
        // a failed check returns RETRY with a notice.
        check(home.manifest.lastExternalAdd != current.id && current.phase != Phase.ACCEPTED) {
            "The addition has already been accepted."
        }
        val rejected = current.copy(phase = Phase.REJECTED)
        observed = rejected
        write(rejected)
        retire()
        Outcome.DISCARDED
    } ?: Outcome.RETRY

    private fun finish(current: Intent): Outcome {
        // A manifest match means the tile was already added, so only the leftover record is
        // deleted.
        if (home.manifest.lastExternalAdd == current.id) {
            retire()
            return Outcome.SAVED
        }
        when (current.phase) {
            Phase.REJECTED -> {
                retire()
                return Outcome.UNAVAILABLE
            }
            Phase.PREPARED -> {
                val shortcut = current.target as? TileTarget.Shortcut
                // A PREPARED shortcut is promoted only when it was stored as unpinned (false) and
                // pinned now reports true. For example, wasPinned false and pinned true leads to
                // ACCEPTED and the tile is added, while wasPinned null keeps it waiting.
                if (current.target !is TileTarget.Link &&
                    (
                        shortcut == null ||
                            current.wasPinned != false ||
                            pinned(shortcut) != true
                        )
                ) return waiting(current)
                // ACCEPTED is written before home changes, so a later recover adds the tile
                // without asking again.
                write(current.copy(phase = Phase.ACCEPTED))
            }
            Phase.ACCEPTED -> Unit
        }
        home.addExternal(current.id, Tile(current.target))
        // The record is deleted only after addExternal returns, so a failure leaves it in place
        // for recover.
        retire()
        return Outcome.SAVED
    }

    private fun waiting(current: Intent): Outcome {
        unresolvedId = current.id
        notice = "An unfinished shortcut needs a new Add to home request from its app. " +
            "Your home is kept."
        return Outcome.NEEDS_REQUEST
    }

    private fun <T> attempt(block: () -> T?): T? {
        settled = false
        notice = null
        unresolvedId = null
        return try {
            val result = block()
            // settled reflects only the disk, so it is false whenever a record is left waiting.
            settled = disk.read(MAX_BYTES) == null
            result
        } catch (_: Exception) {
            notice = "That addition couldn't be finished. Your home is kept; try again."
            null
        }
    }

    private fun read(): Intent? {
        val bytes = disk.read(MAX_BYTES) ?: return null
        require(bytes.size <= MAX_BYTES)
        val text = bytes.decodeToString(throwOnInvalidSequence = true)
        val root = requireNotNull(StrictJson.parseObject(text))
        // The version must be the number 1; the string "1" is rejected.
        require((root["version"] as? JsonPrimitive)?.let { !it.isString && it.intOrNull == 1 } == true)
        require(listOf("id", "phase").all { key -> (root[key] as? JsonPrimitive)?.isString == true })
        require(
            root["wasPinned"].let { value ->
                value == null || value is JsonNull || (value is JsonPrimitive && !value.isString && value.booleanOrNull != null)
            },
        )
        val target = root["target"] as? JsonObject ?: error("Missing addition target")
        require((target["type"] as? JsonPrimitive)?.isString == true)
        target.forEach { (key, value) ->
            require(value is JsonPrimitive && when (key) {
                "profileSerial" -> value.isString || value.longOrNull == null
                else -> !value.isString
            } == false)
        }
        val intent = json.decodeFromJsonElement(Intent.serializer(), root)
        require(intent.version == 1 && validId(intent.id))
        validateTarget(intent.target)
        val current = observed
        return if (current != null && current.id == intent.id) current else intent
    }

    private fun write(intent: Intent) {
        val bytes = json.encodeToString(Intent.serializer(), intent).encodeToByteArray()
        require(bytes.size <= MAX_BYTES)
        disk.write(bytes)
        // Reads the bytes back and compares them, so a write that did not stick throws.
        val readBack = disk.read(MAX_BYTES)
        check(readBack != null && readBack.contentEquals(bytes))
    }

    private fun retire() {
        disk.delete()
        // Confirms the delete, so a record that lingers makes the attempt fail.
        check(disk.read(MAX_BYTES) == null)
        observed = null
    }

    interface Disk {
        fun read(limit: Int): ByteArray?
        fun write(bytes: ByteArray)
        fun delete()
    }

    @Serializable private data class Intent(
        val version: Int = 1,
        val id: String,
        val target: TileTarget,
        val phase: Phase,
        val wasPinned: Boolean? = null,
    )

    @Serializable private enum class Phase { PREPARED, ACCEPTED, REJECTED }
    enum class Outcome { SAVED, RETRY, NEEDS_REQUEST, UNAVAILABLE, DISCARDED }

    companion object {
        const val FILE = "home_external_add.json"
        /**
         * 16 * 1024 = 16384 bytes, used both as the read limit and as the largest allowed write.
         */
        const val MAX_BYTES = 16 * 1024
        /**
         * encodeDefaults writes version into every record; explicitNulls false leaves out
         * wasPinned when it is null.
         */
        private val json = Json { encodeDefaults = true; explicitNulls = false }

        /**
         * Accepts only the lowercase, hyphenated 8-4-4-4-12 hex shape.
         */
        fun validId(id: String) = Regex(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}",
        ).matches(id)

        fun validateTarget(target: TileTarget) = when (target) {
            is TileTarget.Shortcut -> {
                require(target.profileSerial >= 0 && target.packageName.length <= 255)
                // Dotted segments; the first segment must start with a letter.
                require(Regex("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)*").matches(target.packageName))
                require(
                    target.shortcutId.isNotBlank() &&
                        target.shortcutId.length <= 1024 &&
                        target.shortcutId.none(Char::isISOControl),
                )
                // Labels must already be in their cleaned form, because cleaning them again has to
                // leave them unchanged.
                require(target.label == DisplayText.clean(target.label))
            }
            is TileTarget.Link -> require(
                target.url == Links.normalize(target.url) &&
                    target.label == DisplayText.clean(target.label),
            )
            is TileTarget.App -> error("External app and widget targets are not supported.")
        }
    }
}
