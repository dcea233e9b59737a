package dev.localtype.launcher.core

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The safety copy — a single file holding the arrangement together with every settings store, so a
 * whole setup can be written out and read back.
 *
 * Pure core: turning a layout plus settings into text and back is testable off the device. The
 * layout's format is LayoutCodec's; each setting travels together with its type.
 */
object Backup {
    /**
     * decode treats text whose "kind" is anything other than this exact string as not a safety
     * copy, and returns null rather than a failure.
     */
    const val KIND = "locallauncher-safety-copy"
    const val FILE_NAME = "locallauncher-safety-copy.json"

    const val NEXT_FILE_NAME = "locallauncher-safety-copy-next.json"

    private val json = Json { prettyPrint = true }

    fun encode(layout: HomeLayout, settings: Map<String, Map<String, Any?>>, savedAt: Long): String {
        val store = buildJsonObject {
            put("kind", KIND)
            put("version", 1)
            put("savedAt", savedAt)
            // The layout is embedded as a parsed JSON tree, not as a quoted string, so the copy
            // stays one document. decode turns it back into text for LayoutCodec.read.
            put("layout", Json.parseToJsonElement(LayoutCodec.encode(layout)))
            put(
                "settings",
                buildJsonObject {
                    for ((id, values) in settings) put(
                        id,
                        buildJsonObject {
                            // Nulls and values of any type not listed below are written as
                            // nothing, so their keys are absent after a restore.
                            for ((key, value) in values) {
                                // The type travels with the value: a bare number couldn't say
                                // whether it was an int or a float on the way back.
                                when (value) {
                                    is String -> put(key, buildJsonObject { put("string", value) })
                                    is Boolean ->
                                        put(key, buildJsonObject { put("boolean", value) })
                                    is Int -> put(key, buildJsonObject { put("int", value) })
                                    is Long -> put(key, buildJsonObject { put("long", value) })
                                    is Float -> put(key, buildJsonObject { put("float", value) })
                                    is Set<*> -> put(
                                        key,
                                        buildJsonObject {
                                            put(
                                                "strings",
                                                buildJsonArray {
                                                    // Non-string members are left out of the written
                                                    // set.
                                                    value.filterIsInstance<String>().forEach { add(JsonPrimitive(it)) }
                                                },
                                            )
                                        },
                                    )
                                    else -> {}
                                }
                            }
                        },
                    )
                },
            )
        }
        return json.encodeToString(store)
    }

    /**
     * So that what gets written is exactly what gets checked: a copy must never fail its own
     * read-back. Empty values are left out, the map goes through the same cleaning a restore
     * applies, and the whole file is read back to make sure the write is a read.
     */
    fun encodeForMove(layout: HomeLayout, settings: Map<String, Map<String, Any?>>, savedAt: Long): String {
        val named =
            settings.mapValues { (_, values) -> values.mapNotNull { (key, value) -> value?.let { key to it } }.toMap() }
        val cleaned = SettingsSchema.clean(named)
        // Sorting stores and keys makes the output order stable: the same settings always give the
        // same text.
        val canonical = cleaned.settings.mapValues { (_, values) -> values.toSortedMap() }.toSortedMap()
        val text = encode(layout, canonical, savedAt)
        // A null or failed read-back throws instead of returning text that a restore would reject.
        return decode(text)?.getOrNull()?.let { text }
            ?: error("The copy couldn't be read back.")
    }

    data class Restored(
        val layout: LayoutCodec.Read,
        val settings: Map<String, Map<String, Any?>>,
        val savedAt: Long,
        /** Settings the schema dropped while cleaning the restore, rather than failing it. */
        val droppedSettings: Int = 0,
    )

    /**
     * null = this isn't a safety copy (or isn't a JSON object at all); failure = a safety copy
     * that can't be read.
     */
    fun decode(text: String): Result<Restored>? {
        val root = runCatching {
            // Both this check and parsing run inside runCatching, so text that throws here counts
            // as "not a copy" (null), not as a broken one.
            JsonNesting.requireBounded(text)
            Json.parseToJsonElement(text) as? JsonObject
        }.getOrNull() ?: return null
        if ((root["kind"] as? JsonPrimitive)?.takeIf { it.isString }?.content != KIND) return null
        return runCatching {
            val layout = LayoutCodec.read((root["layout"] as? JsonObject ?: error("no layout")).toString())
                .getOrThrow()
            // A missing settings entry restores as no stores. One that is present but not an
            // object fails the whole restore.
            val settingsRoot =
                root["settings"]?.let { it as? JsonObject ?: error("settings aren't a list of stores") }
                    ?: JsonObject(emptyMap())
            val settings = settingsRoot.mapValues { (_, element) ->
                val store = element as? JsonObject ?: error("a settings store isn't a list of settings")
                // A setting whose typed value can't be read is skipped. Only a malformed store
                // fails the restore.
                store.mapNotNull { (key, value) -> typedValue((value as? JsonObject))?.let { key to it } }.toMap()
            }
            val cleaned = SettingsSchema.clean(settings)
            // A missing or non-integer savedAt restores as 0.
            Restored(layout, cleaned.settings, (root["savedAt"] as? JsonPrimitive)?.longOrNull ?: 0L, cleaned.dropped)
        }
    }

    /**
     * The holder must have exactly one entry. An empty or two-entry object reads as null and the
     * setting is skipped.
     */
    private fun typedValue(typed: JsonObject?): Any? = typed?.entries?.singleOrNull()?.let { (type, holder) ->
        val value = holder as? JsonPrimitive
        when (type) {
            "string" ->
                value
                    ?.takeIf { it.isString }
                    ?.contentOrNull
            "boolean" ->
                value
                    ?.takeIf { !it.isString }
                    ?.booleanOrNull
            "int" ->
                value
                    ?.takeIf { !it.isString }
                    ?.intOrNull
            "long" ->
                value
                    ?.takeIf { !it.isString }
                    ?.longOrNull
            "float" ->
                value?.takeIf { !it.isString }?.doubleOrNull?.toFloat()?.takeIf(Float::isFinite)
            "strings" ->
                (holder as? JsonArray)?.map { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.contentOrNull }
                    ?.takeIf { it.all { s -> s != null } }?.filterNotNull()?.toSet()
            else -> null
        }
    }
}
