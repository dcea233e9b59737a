package dev.localtype.launcher.system

import android.content.Context
import androidx.core.content.edit
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Persists Rose's usage steps between sessions, together with the time they were saved.
 */
class RoseUseStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("rose_use", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    /** The saved steps per key, or empty for none or unreadable. */
    val steps: Map<String, Int>
        get() {
            val raw = prefs.getString("steps", null) ?: return emptyMap()
            // Malformed JSON or a non-integer value yields an empty map instead of throwing.
            return runCatching { json.decodeFromString(MapSerializer(String.serializer(), Int.serializer()), raw) }
                .getOrDefault(emptyMap())
        }

    /** When the steps were saved, or zero for never. */
    val at: Long
        get() = prefs.getLong("at", 0L)

    fun save(steps: Map<String, Int>, at: Long) {
        // Both keys go in one edit, so the steps and their time are stored together.
        prefs.edit {
            putString("steps", json.encodeToString(MapSerializer(String.serializer(), Int.serializer()), steps))
            putLong("at", at)
        }
    }

    /** Drop the saved usage. */
    fun forget() = prefs.edit { clear() }
}
