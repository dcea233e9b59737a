package dev.localtype.launcher.core

import kotlinx.serialization.Serializable

@Serializable
data class RankHistory(
    val version: Int = 1,
    val reference: RankSnapshot? = null,
    val next: RankSnapshot? = null,
) {
    // Records the ranks as a new snapshot. Once a day has passed since the pending
    // snapshot, that snapshot becomes the reference. A clock that went backwards
    // replaces the affected snapshot instead.
    fun observe(nowMs: Long, ranks: Map<String, Int>): RankHistory {
        // Empty ranks leave the history unchanged instead of storing an empty snapshot.
        if (ranks.isEmpty()) return this

        val ref = reference
        // A clock earlier than the reference restarts the history and also drops the pending
        // snapshot.
        if (ref == null || nowMs < ref.at) {
            return RankHistory(reference = RankSnapshot(nowMs, ranks))
        }

        val n = next
        return when {
            n == null -> {
                if (nowMs - ref.at >= DAY_MS) copy(next = RankSnapshot(nowMs, ranks))
                else this
            }
            nowMs < n.at -> copy(next = RankSnapshot(nowMs, ranks))
            // Example: a pending snapshot taken at 10 h becomes the reference on a call at 34 h or
            // later.
            nowMs - n.at >= DAY_MS -> copy(
                reference = n,
                next = RankSnapshot(nowMs, ranks),
            )
            else -> this
        }
    }

    fun moves(ranks: Map<String, Int>): Map<String, Int> =
        reference?.let { BoardRanks.moves(it.ranks, ranks) } ?: emptyMap()

    companion object {
        private const val DAY_MS = 24L * 60L * 60_000L
    }
}
