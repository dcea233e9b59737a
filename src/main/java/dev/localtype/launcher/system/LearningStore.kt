package dev.localtype.launcher.system

import android.content.Context
import androidx.core.content.edit
import dev.localtype.launcher.core.today.Weights
import java.time.LocalDateTime

/** The weights Today has grown, and how far through the past they have been learned. */
class LearningStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("today_learning", Context.MODE_PRIVATE)

    /** Whether the past has been learned at least once. */
    val learned: Boolean get() = prefs.contains("through")

    /** The stored weights, and how far they have been learned. */
    fun load(): Pair<Weights, LocalDateTime?> {
        // Stored values with time but no lately are not used. Defaults come back with no through,
        // so learning restarts.
        if (prefs.contains("time") && !prefs.contains("lately")) return Weights() to null

        // Any missing key falls back to its Weights() default.
        val base = Weights()
        // Values round-trip through Float, so 0.1 comes back as 0.10000000149011612.
        val weights = Weights(
            time = prefs.getFloat("time", base.time.toFloat()).toDouble(),
            follows = prefs.getFloat("follows", base.follows.toFloat()).toDouble(),
            recent = prefs.getFloat("recent", base.recent.toFloat()).toDouble(),
            lately = prefs.getFloat("lately", base.lately.toFloat()).toDouble(),
        )
        // An unparsable through gives null, though learned still reports true.
        val through = prefs.getString("through", null)?.let { runCatching { LocalDateTime.parse(it) }.getOrNull() }
        return weights to through
    }

    /** Saves the weights and how far they have been learned. */
    fun save(w: Weights, through: LocalDateTime?) {
        prefs.edit {
            putFloat("time", w.time.toFloat())
            putFloat("follows", w.follows.toFloat())
            putFloat("recent", w.recent.toFloat())
            putFloat("lately", w.lately.toFloat())
            // Removing through makes learned false again.
            if (through != null) putString("through", through.toString()) else remove("through")
        }
    }

    /** Starts learning from scratch. */
    fun forget() {
        // This clears every key in today_learning, weights included.
        prefs.edit { clear() }
    }
}
