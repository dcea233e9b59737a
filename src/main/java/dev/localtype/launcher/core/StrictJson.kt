/*
 * Parses text into a kotlinx JSON object using a Gson streaming reader in strict mode with a
 * nesting cap. The private read walks tokens recursively, building objects, arrays and primitives.
 * parseObject catches any exception thrown along the way and returns null instead.
 */
package dev.localtype.launcher.core

import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.IOException
import java.io.StringReader
import java.math.BigDecimal
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Strict JSON parsing: yields null for anything that isn't a single, well-formed
 * JSON object without repeated fields.
 */
object StrictJson {
    fun parseObject(text: String): JsonObject? = runCatching {
        JsonReader(StringReader(text)).use { reader ->
            reader.strictness = Strictness.STRICT
            reader.setNestingLimit(MAX_DEPTH)

            // A top-level array or primitive fails this cast and yields null without the trailing
            // check.
            val value = read(reader) as? JsonObject
            if (value != null) {
                // Trailing content such as {} {} makes this check or the reader throw, so the
                // result is null.
                require(reader.peek() == JsonToken.END_DOCUMENT) { "More than one JSON value." }
            }
            value
        }
    }.getOrNull()

    @Throws(IOException::class)
    private fun read(reader: JsonReader): JsonElement = when (reader.peek()) {
        JsonToken.BEGIN_OBJECT -> JsonObject(buildMap {
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                // A name already in the map being built, as in {"a":1,"a":2}, throws here.
                require(name !in this) { "Repeated JSON field." }
                put(name, read(reader))
            }
            reader.endObject()
        })
        JsonToken.BEGIN_ARRAY -> JsonArray(buildList {
            reader.beginArray()
            while (reader.hasNext()) add(read(reader))
            reader.endArray()
        })
        JsonToken.STRING -> JsonPrimitive(reader.nextString())
        // Building from the raw text keeps the written digits, so 1.50 stays 1.50 rather than
        // becoming a double.
        JsonToken.NUMBER -> JsonPrimitive(BigDecimal(reader.nextString()))
        JsonToken.BOOLEAN -> JsonPrimitive(reader.nextBoolean())
        JsonToken.NULL -> reader.nextNull().let { JsonNull }
        else -> throw IllegalStateException("Expected a JSON value.")
    }

    const val MAX_DEPTH: Int = 32
}
