package dev.localtype.launcher.ui

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.Dust
import dev.localtype.launcher.system.Apps
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shared dust state, kept for the life of the process.
 *
 *  - [puffs]: one-shot puff requests keyed by app key.
 *  - [arrivals]: densities that rose since they were last shown, animated in.
 *  - [dusting]: the last "dust everything" request.
 */
internal object DustScene {

    /** Last complete read of the dust record. */
    var record by mutableStateOf<DustRecord?>(null)

    var dusting by mutableStateOf<Dusting?>(null)

    val puffs = mutableStateMapOf<String, Puff>()
    val arrivals = mutableStateMapOf<String, Arrival>()

    /** Bumped on every puff. */
    var asks by mutableIntStateOf(0)

    /** End of the longest pending animation; only ever moved later. */
    var until by mutableLongStateOf(0L)

    /** Animation clock, read through [watch]. */
    var now by mutableLongStateOf(0L)

    /** Last shown density per app, for arrival detection. Empty before the first
     *  read, so nothing arrives on it. */
    private val shown = HashMap<String, Float>()

    /** Mote buffers, reused for the object's life. */
    val ink = MoteInk()

    /** Reads the dust record for [entries] on IO, then turns their ages into densities. */
    suspend fun read(context: Context, apps: Apps, entries: List<AppEntry>, motion: Boolean) {
        /**
         * Only the record read runs on IO; densities and state updates run on the caller's
         * context.
         */
        val record = withContext(Dispatchers.IO) { readRecord(context, apps, entries) }
        val densities = agesOf(entries, record, ZoneId.systemDefault()).mapValues { (_, age) -> Dust.density(age) }
        took(record, densities, motion)
    }

    private fun took(record: DustRecord, densities: Map<String, Float>, motion: Boolean) {
        val at = SystemClock.elapsedRealtime()
        DustScene.record = record

        // Puffs the record has caught up with are dropped.
        val settled = puffs.filterValues { it.at <= record.tick }.keys
        puffs.keys -= settled
        // Arrivals whose animation has finished are dropped.
        arrivals.keys.filter { (arrivals[it]!!.at + 4800L) < at }.forEach(arrivals::remove)
        // A null dusting counts as not recent; otherwise it stays recent for 60 s after it
        // started.
        val recentDusting = dusting?.let { at - it.at < 60_000L } == true

        // A density that rose since it was last shown arrives, unless a recent
        // dust-everything is still in progress.
        for ((key, after) in densities) {
            // A settled puff counts as shown at zero, so any positive density afterwards arrives
            // from nothing.
            val before = if (key in settled) 0f else shown[key]
            // With no earlier shown value (first read or a new key), or with motion off, densities
            // are stored without animating.
            if (motion && !recentDusting && before != null && (after > before)) {
                DustScene.arrivals[key] = Arrival(before, at)
                moveUntil(at + 4800L)
            }
            // Always recorded, so the next read compares against this value even when nothing
            // arrived.
            shown[key] = after
        }
    }

    /** One-shot puff for [key]; a newer request replaces an older one. */
    fun puff(key: String, motion: Boolean) {
        val at = SystemClock.elapsedRealtime()
        // Captures the density shown at request time, so a puff during a dust-everything starts
        // from its settled value.
        puffs[key] = Puff(at, showing(at, motion))
        arrivals.remove(key)
        if (motion) moveUntil(at + 300L)
        asks += 1
    }

    /** Dusts every card at once and clears pending arrivals. */
    fun dustEverything(motion: Boolean) {
        val at = SystemClock.elapsedRealtime()
        dusting = Dusting(at, showing(at, motion))
        arrivals.clear()
        // Matches the 60 s window in which read arrivals are suppressed.
        if (motion) moveUntil(at + 60_000L)
    }

    /** The density currently shown, given any dust-everything in progress. */
    private fun showing(at: Long, motion: Boolean): Float =
        dusting?.let { Dust.settled(at - it.at, motion) } ?: 1f

    /**
     * E.g. until 5000 and a puff at 1000: 1300 is ignored, so a longer animation is never cut
     * short.
     */
    private fun moveUntil(end: Long) { if (end > until) until = end }

    /** Current animation clock. */
    fun watch(): Long = now
}
