package dev.localtype.launcher.core

import kotlin.math.abs
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Rank positions of the board's programs by open count, and the
 * "up/down N places" moves between two rankings. Pure.
 */
object BoardRanks {
    /** One day in milliseconds. */
    const val DAY_MS: Long = 24 * 60 * 60 * 1000

    /** Moves smaller than this stay unsaid. */
    const val MIN_PLACES = 3

    /** The same noise allowance as a fraction of the earlier rank. */
    const val MIN_SHARE = 0.2

    private val json = Json {
        // Unknown stored fields are skipped and defaults are written, so saved text still decodes
        // after fields are added.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun encode(h: RankHistory): String = json.encodeToString(h)

    /** The empty history when the stored text is unreadable. */
    fun decode(text: String): RankHistory =
        runCatching { json.decodeFromString<RankHistory>(text) }.getOrDefault(RankHistory())

    /**
     * The ranks the board shows right now: one 1-based number per program
     * by open count (ties share the higher place, the next place is
     * skipped), counted once per program by its highest count however many
     * tiles open it. Only programs with opens take part; the rest have no rank.
     */
    fun of(rows: List<Board.Row>): Map<String, Int> {
        val counts = HashMap<String, Int>()
        rows.forEach { row ->
            val opens = row.opens ?: return@forEach
            // Programs with zero opens get no rank rather than sharing the last place.
            if (opens <= 0) return@forEach
            val id = (row.tile.target as? TileTarget.App)?.packageName ?: return@forEach
            // Several tiles of one program count once, at their highest count.
            counts.merge(id, opens, ::maxOf)
        }
        val distinct = counts.values.sortedDescending()
        // The list keeps duplicates, so indexOf finds the first equal count. Counts 50, 50, 30
        // rank 1, 1, 3.
        return counts.mapValues { (_, opens) -> distinct.indexOf(opens) + 1 }
    }

    /**
     * Places moved from [old] to [now], positive being up: null without a
     * reference, and null below the size where the move is worth saying.
     */
    fun move(old: Int?, now: Int?): Int? {
        // Ranks are 1-based, so anything below 1 is treated as having no reference.
        if (old == null || now == null || old < 1 || now < 1) return null
        val delta = old - now
        val size = abs(delta)
        // Both limits must be met. From 10 to 7 the move is 3, which is at least 2, so it is said.
        // From 20 to 17 the move is 3, below 4, so it stays unsaid.
        if (size < MIN_PLACES || size < old * MIN_SHARE) return null
        return delta
    }

    /** The move for every program present in both ranks; the rest have none. */
    fun moves(reference: Map<String, Int>, current: Map<String, Int>): Map<String, Int> =
        current.mapNotNull { (id, rank) ->
            move(reference[id], rank)?.let { id to it }
        }.toMap()

    /**
     * The appended status: "230 opens" with a move cited when there is one.
     */
    fun spoken(opens: Int, move: Int?): String {
        // One open takes the singular.
        val base = if (opens == 1) "1 open" else "$opens opens"
        if (move == null || move == 0) return base
        val places = abs(move)
        val direction = if (move > 0) "up" else "down"
        val unit = if (places == 1) "place" else "places"
        return "$base, $direction $places $unit"
    }
}
