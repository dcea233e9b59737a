package dev.localtype.launcher.system

import android.content.SharedPreferences

internal fun SharedPreferences.Editor.putValue(key: String, value: Any?): SharedPreferences.Editor = when (value) {
    // A null value removes the key rather than storing anything.
    null -> remove(key)
    is String -> putString(key, value)
    is Boolean -> putBoolean(key, value)
    is Int -> putInt(key, value)
    is Long -> putLong(key, value)
    is Float -> putFloat(key, value)
    // Only the string items of a set are kept.
    is Set<*> -> putStringSet(key, buildList {
        // Non-string items are dropped, so a set of Ints is stored as an empty set.
        for (item in value) {
            if (item is String) add(item)
        }
    }.toSet())
    else -> throw IllegalStateException("A setting has an unsupported type.")
}
