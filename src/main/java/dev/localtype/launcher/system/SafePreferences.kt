package dev.localtype.launcher.system

import android.content.SharedPreferences

/**
 * Reads from [preferences] that give the default, rather than throw, when the stored value is
 * of another type; edits go to [preferences] as they are.
 */
class SafePreferences(private val preferences: SharedPreferences) {
    fun getString(key: String, defValue: String?): String? =
        runCatching { preferences.getString(key, defValue) }.getOrDefault(defValue)

    fun edit(): SharedPreferences.Editor = preferences.edit()
}
