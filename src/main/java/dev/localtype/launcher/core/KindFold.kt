package dev.localtype.launcher.core

/**
 * Bounds the number of visible list lines by folding kinds into their parents.
 */
object KindFold {

    /** Total budget of lines representing the installed apps. */
    const val LINES = 8

    /** Apps of a kind needed to earn its own line. */
    const val THRESHOLD = 3

    /**
     * Maps every kind to the line that shows it: the kind itself if it earned a line, otherwise its
     * nearest ancestor that did, or its root.
     */
    fun fresh(counts: Map<AppKind, Int>): Map<AppKind, AppKind> {
        // Roots are passed as fixed lines that stand for themselves, so only non-root kinds
        // compete for the budget of LINES.
        val lines = lines(counts, AppKind.roots.associateWith { it }, AppKind.entries.filter { it.parent != null })
        return AppKind.entries.associateWith { freshLine(lines, it) }
    }

    private fun freshLine(lines: Set<AppKind>, kind: AppKind): AppKind {
        val parent = kind.parent
        // A root ends the climb even though it is never in lines, because roots go in as fixed and
        // are never candidates.
        return if (parent != null && kind !in lines) freshLine(lines, parent) else kind
    }

    /**
     * The kinds of [free] that break into their own lines. Kinds already present in [fixed] are
     * skipped.
     *
     * Candidates whose subtree holds at least [THRESHOLD] apps are taken biggest first (ties in
     * declaration order); each is kept only if the line count stays within [LINES] or does not grow.
     */
    fun lines(counts: Map<AppKind, Int>, fixed: Map<AppKind, Any?>, free: Collection<AppKind>): Set<AppKind> {
        val candidates = free.filterNotTo(HashSet()) { it in fixed }
        val kept = mutableSetOf<AppKind>()
        // A candidate with THRESHOLD or more apps adds nothing to its parent's size, even if it is
        // rejected later in the loop.
        val sizes = candidates.associateWith { sizeOf(counts, candidates, it) }
        for (kind in candidates.filter { sizes.getValue(it) >= THRESHOLD }
            .sortedWith(compareByDescending<AppKind> { sizes.getValue(it) }.thenBy { it.ordinal })) {
            // Example: 8 lines are in use and a kind holds all the apps of its ancestor's line.
            // Keeping the kind empties that line, so the count stays 8 and the kind is kept.
            val withKind = linesCount(counts, fixed, kept + kind)
            // Otherwise the kind's apps stay on the line of the ancestor that already represents them
            if (withKind <= LINES || withKind <= linesCount(counts, fixed, kept)) kept += kind
        }
        return kept
    }

    /**
     * App count of the kind: its own count plus, recursively, the subtrees of its children in [kept]
     * that stay below [THRESHOLD] (larger ones earn their own line).
     */
    private fun sizeOf(counts: Map<AppKind, Int>, kept: Set<AppKind>, kind: AppKind): Int =
        (counts[kind] ?: 0) + AppKind.entries.filter { it.parent == kind && it in kept }
            .sumOf { child -> sizeOf(counts, kept, child).takeIf { it < THRESHOLD } ?: 0 }

    /**
     * Null when the chain reaches a root that is not in fixed. Such apps are left out of the line
     * count.
     */
    private fun lineOf(fixed: Map<AppKind, Any?>, kind: AppKind, free: Set<AppKind>): Any? =
        if (kind in fixed) fixed[kind] else if (kind in free) kind else kind.parent?.let { lineOf(fixed, it, free) }

    /** Distinct lines that actually represent an app. */
    private fun linesCount(counts: Map<AppKind, Int>, fixed: Map<AppKind, Any?>, free: Set<AppKind>): Int =
        counts.mapNotNullTo(HashSet()) { (kind, count) -> if (count > 0) lineOf(fixed, kind, free) else null }.size
}
