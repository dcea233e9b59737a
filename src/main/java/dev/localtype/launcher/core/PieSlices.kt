package dev.localtype.launcher.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * The pie's slice contents.
 *
 * Pure: encoding, fill/normalize, defaults-when-null, and the setter's duplicate/overwrite/move
 * rules. It decides what's pinned, never how it looks or feels.
 */
object PieSlices {

    /**
     * Stored pies name each target's kind under this field, so saved JSON relies on it staying
     * "type".
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        classDiscriminator = "type"
    }
    private val target: KSerializer<TileTarget> = TileTarget.serializer()

    /** Pinned-pie JSON; nulls are unassigned slots. Encodes the full fixed 8 slots. */
    fun encode(slices: List<TileTarget?>): String =
        JsonArray(full(slices).map { t -> if (t == null) JsonNull else json.encodeToJsonElement(target, t) }).toString()

    /** Null only if malformed; unknown entries decode to null. */
    fun decode(text: String): List<TileTarget?>? {
        val array = runCatching {
            // This runs inside runCatching, so a rejection here, a parse error or a non-array top
            // level all make decode return null.
            JsonNesting.requireBounded(text)
            json.parseToJsonElement(text) as? JsonArray
        }.getOrNull() ?: return null
        // Each entry decodes on its own, so one unreadable entry becomes an empty slot without
        // losing the rest; full then caps, dedupes and pads.
        return full(array.map { element: JsonElement ->
            if (element is JsonNull) null
            else runCatching { json.decodeFromJsonElement(target, element) }.getOrNull()
        })
    }

    // Cap to 8, drop repeats keeping the first, then null-pad to 8.
    fun full(slices: List<TileTarget?>): List<TileTarget?> {
        // Repeats are detected by key, not equality, and nulls claim nothing. For example [A,
        // null, A, B] gives [A, null, null, B, null, null, null, null], so a repeat leaves an
        // empty slot in place.
        val seen = HashSet<Any>()
        val deduped = slices.take(8).map { t ->
            if (t != null && seen.add(t.key)) t else null
        }
        return deduped + List(8 - deduped.size) { null }
    }

    /** Mirror the instrument grid; repeated targets are dropped. */
    fun defaults(tiles: List<Tile>): List<TileTarget?> = full(tiles.map { it.target })

    /** The instrument-shown slices: the chosen set (padded) or, if unset, the defaults. */
    fun shown(chosen: List<TileTarget?>?, defaults: List<TileTarget?>, n: Int): List<TileTarget?> =
        full(chosen ?: defaults).take(n)

    /** Place [target] in [slot] (fill/replace): claim-unique, any other slot holding it is emptied. */
    fun put(slices: List<TileTarget?>, slot: Int, target: TileTarget): List<TileTarget?> =
        full(slices).map { if (it?.key == target.key) null else it }
            .toMutableList()
            .also { if (slot in it.indices) it[slot] = target }

    /** Unassign one slot: exactly that slot to null. */
    fun clear(slices: List<TileTarget?>, slot: Int): List<TileTarget?> =
        full(slices).toMutableList().also { if (slot in it.indices) it[slot] = null }

    /**
     * Swap [slot] with [by] within the pie (the setter's move), bounds-safe: a move off either
     * end, or with more than 8 slots, is a no-op.
     */
    fun move(slices: List<TileTarget?>, slot: Int, by: Int, n: Int): List<TileTarget?> {
        // Even a no-op move returns the normalized 8-slot list, not the input.
        val filled = full(slices).toMutableList()
        val dst = slot + by
        if (slot !in 0 until n || dst !in 0 until n || n > 8) return filled
        // The old slot value is read first, also then puts dst's value into slot, and dst receives
        // the old one.
        filled[dst] = filled[slot].also { filled[slot] = filled[dst] }
        return filled
    }
}
