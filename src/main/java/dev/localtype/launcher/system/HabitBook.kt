package dev.localtype.launcher.system

import android.content.Context
import android.util.AtomicFile
import dev.localtype.launcher.core.BoardRanks
import dev.localtype.launcher.core.RankHistory
import dev.localtype.launcher.core.RankSnapshot
import dev.localtype.launcher.core.today.Habits
import dev.localtype.launcher.core.today.Launch
import dev.localtype.launcher.core.today.Why
import java.io.File
import java.time.ZoneId

/**
 * The one owner of app habits.
 *
 * The pure model does the folding; this persists it, keeps the loaded copy in
 * one place, and answers nothing when remembering is off.
 */
class HabitBook private constructor(context: Context) {
    private val settings = TodaySettings(context)
    private val roseUse = RoseUseStore(context)

    /**
     * noBackupFilesDir keeps these files out of Android's automatic backup.
     */
    private val file = AtomicFile(File(context.noBackupFilesDir, FILE))

    /** The remembered rank reference. A side channel; habits stay the spine. */
    private val ranksFile = AtomicFile(File(context.noBackupFilesDir, RANKS_FILE))

    /** Loaded once, written through. `null` until the first read. */
    private var habits: Habits? = null

    /** Whether habits are kept at all. */
    val on: Boolean get() = settings.rememberHabits

    /** What has been learned, or nothing when learning doesn't happen. */
    @Synchronized
    fun current(): Habits? = if (on) habits ?: read().also { habits = it } else null

    /** Folds fresh daily events in, and remembers the result. */
    @Synchronized
    fun fold(launches: List<Launch>, zone: ZoneId = ZoneId.systemDefault()) {
        // Nothing is written while remembering is off.
        val book = current() ?: return
        write(book.withLaunches(launches, zone, System.currentTimeMillis()))
    }

    /** Records an app being opened. */
    @Synchronized
    fun recordOpen(packageName: String) {
        val book = current() ?: return
        write(book.withOpen(packageName, System.currentTimeMillis()))
    }

    /**
     * Records which candidate was opened for this query, so the next time the same
     * thing is asked, that answer comes first.
     */
    @Synchronized
    fun recordPick(query: String, app: String) {
        val book = current() ?: return
        write(book.withPick(query, app, System.currentTimeMillis()))
    }

    /** The candidates opened for this query before. */
    @Synchronized
    fun picksFor(query: String): List<String> = current()?.picksFor(query) ?: emptyList()

    /** What has been opened and how much, faded to now. */
    @Synchronized
    fun opens(nowMs: Long = System.currentTimeMillis()): Map<String, Double>? =
        current()?.fadedTo(nowMs)?.opens()

    /** Records what was offered, and where it came from. */
    @Synchronized
    fun recordShown(whys: List<Why>) {
        val book = current() ?: return
        write(book.withShown(whys, System.currentTimeMillis()))
    }

    /** Records that one was taken. */
    @Synchronized
    fun recordTaken(why: Why) {
        val book = current() ?: return
        write(book.withTaken(why, System.currentTimeMillis()))
    }

    /**
     * How far each app's rank has moved against the remembered reference, in places.
     * The reference is updated and stored when the observation changes it.
     */
    @Synchronized
    fun rankMoves(ranks: Map<String, Int>, nowMs: Long = System.currentTimeMillis()): Map<String, Int> {
        if (!on) return emptyMap()
        val remembered = readRanks()
        val observed = remembered.observe(nowMs, ranks)
        // The file is rewritten only when observing changed the reference.
        if (observed != remembered) writeRanks(observed)
        return observed.moves(ranks)
    }

    /** Replaces the rank reference with these ranks; no ranks clears it. */
    @Synchronized
    fun seedRankReference(ranks: Map<String, Int>, nowMs: Long = System.currentTimeMillis()) {
        if (!on) return
        if (ranks.isEmpty()) ranksFile.delete() else writeRanks(RankHistory(reference = RankSnapshot(nowMs, ranks)))
    }

    /** Removes habits, the rank reference and rose use together. */
    @Synchronized
    fun forget() {
        // This runs even when remembering is off. Clearing the cache makes the next read start
        // from the now missing file, giving empty habits.
        habits = null
        file.delete()
        ranksFile.delete()
        roseUse.forget()
    }

    /**
     * A missing or undecodable file gives an empty history, which the next write replaces.
     */
    private fun readRanks(): RankHistory =
        if (!ranksFile.baseFile.exists() && !File(ranksFile.baseFile.path + ".bak").exists()) RankHistory()
        else runCatching { BoardRanks.decode(ranksFile.readFully().decodeToString()) }.getOrDefault(RankHistory())

    private fun writeRanks(h: RankHistory) {
        // If the write can't start, the update is dropped silently.
        val out = runCatching { ranksFile.startWrite() }.getOrNull() ?: return
        try {
            out.write(BoardRanks.encode(h).encodeToByteArray())
            ranksFile.finishWrite(out)
        } catch (e: Exception) {
            // failWrite discards the partial write, so the earlier file stays.
            ranksFile.failWrite(out)
        }
    }

    private fun read(): Habits {
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) return Habits()
        return runCatching { Habits.decode(file.readFully().decodeToString()) }.getOrDefault(Habits())
    }

    private fun write(h: Habits) {
        // Memory is updated first, so a failed save leaves the cache ahead of the file.
        habits = h
        val out = runCatching { file.startWrite() }.getOrNull() ?: return
        try {
            out.write(Habits.encode(h).encodeToByteArray())
            file.finishWrite(out)
        } catch (e: Exception) {
            file.failWrite(out)
        }
    }

    companion object {
        const val FILE = "app_habits.json"
        const val RANKS_FILE = "board_ranks.json"

        @Volatile
        private var instance: HabitBook? = null

        fun of(context: Context): HabitBook =
            instance ?: synchronized(this) {
                // The application context is held so a singleton never keeps an Activity alive.
                instance ?: HabitBook(context.applicationContext).also { instance = it }
            }
    }
}
