/*
 * Adapts one settings store of HomePersistence to the SharedPreferences interface. Every read
 * looks the store up again in the owner's current snapshot, so it always sees the newest state,
 * and a missing store reads as empty. An Editor only collects changes and hands them to
 * owner.editSettings() in a single call when apply() runs. Change listeners are built on
 * owner.observe() by comparing each snapshot with the one seen before.
 */
package dev.localtype.launcher.system

import android.content.SharedPreferences

/**
 * [SharedPreferences] view of one settings store kept by [HomePersistence].
 * Reads come from the current snapshot; edits go through the home commit
 * queue, so only [SharedPreferences.Editor.apply] is supported.
 */
class CommittedPreferences(
    private val owner: HomePersistence,
    private val store: String,
) : SharedPreferences {
    /**
     * Maps each registered listener to the function returned by owner.observe(), which
     * unregistering calls to stop the updates.
     */
    private val listeners = mutableMapOf<SharedPreferences.OnSharedPreferenceChangeListener, () -> Unit>()

    /**
     * Evaluated on every access rather than stored, so reads follow each new snapshot.
     */
    @Suppress("UNCHECKED_CAST")
    private val values: Map<String, Any?> get() =
        owner.snapshot.settings[store] as Map<String, Any?>?
            ?: emptyMap()

    override fun getAll(): Map<String, *> = values.toMap()
    override fun contains(key: String): Boolean = values.containsKey(key)
    /**
     * A value of another type gives the default: a key holding an Int read with getString returns
     * defValue.
     */
    override fun getString(key: String, defValue: String?): String? =
        values[key] as? String ?: defValue

    /** Always a fresh mutable copy, keeping only the string entries. */
    override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? =
        (values[key] as? Set<*>)
            ?.filterIsInstance<String>()?.toMutableSet()
            ?: defValues?.toMutableSet()
    /**
     * No number conversion is done: a stored Int read with getLong fails the Long cast and gives
     * defValue.
     */
    override fun getInt(key: String, defValue: Int): Int =
        values[key] as? Int ?: defValue
    override fun getLong(key: String, defValue: Long): Long =
        values[key] as? Long ?: defValue
    override fun getFloat(key: String, defValue: Float): Float =
        values[key] as? Float ?: defValue
    override fun getBoolean(key: String, defValue: Boolean): Boolean =
        values[key] as? Boolean ?: defValue
    override fun edit(): SharedPreferences.Editor = Editor()

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        // Registering the same listener twice is ignored, so it is never called twice for one
        // change.
        if (listeners.containsKey(listener)) return
        // Captured at registration, so the first notification reports changes made since the
        // listener was added.
        var previous = values
        // Reports every key whose value differs from the last snapshot seen.
        listeners[listener] = owner.observe {
            val current = values
            (previous.keys + current.keys).filter { previous[it] != current[it] }.forEach { key ->
                listener.onSharedPreferenceChanged(this, key)
            }
            previous = current
        }
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        // An unknown listener finds no entry, so the call does nothing.
        listeners.remove(listener)?.invoke()
    }

    private inner class Editor : SharedPreferences.Editor {
        private var clear = false
        /**
         * Later puts to the same key overwrite earlier ones, so only the last value of each key is
         * sent.
         */
        private val changes = mutableMapOf<String, Any?>()

        override fun putString(key: String, value: String?) = apply { changes[key] = value }
        override fun putStringSet(key: String, values: MutableSet<String>?) =
            apply { changes[key] = values?.toSet() }
        override fun putInt(key: String, value: Int) = apply { changes[key] = value }
        override fun putLong(key: String, value: Long) = apply { changes[key] = value }
        override fun putFloat(key: String, value: Float) = apply { changes[key] = value }
        override fun putBoolean(key: String, value: Boolean) = apply { changes[key] = value }
        /**
         * Recorded as a null value, the same thing putString(key, null) records.
         */
        override fun remove(key: String) = apply { changes[key] = null }
        /**
         * Kept as a flag passed next to the changes, so the call order of clear and puts within
         * one editor isn't kept.
         */
        override fun clear() = apply { clear = true }
        override fun apply() {
            // toMap hands over a copy, so later puts to this editor don't change the edit already
            // sent.
            owner.editSettings(store, clear, changes.toMap())
        }
        // Writes are queued asynchronously, so no synchronous result can be given.
        override fun commit() =
            error("Use the asynchronous home commit queue.")
    }
}
