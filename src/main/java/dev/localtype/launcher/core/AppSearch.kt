package dev.localtype.launcher.core

import java.text.Normalizer
import kotlin.math.abs

/**
 * Turns what someone typed into the apps that fit it.
 *
 * Plain English tour (the terms you'll see below):
 *
 *  - We throw away the marks Normalizer.Form.NFD splits off ("é" ends up as "e")
 *    so accents don't matter.
 *  - Folding just means "do the lowercase and accent-free version".
 *  - A word is a run of letters or digits. Spaces, dots and dashes only separate
 *    words: "Notes Scolaires" is the two words "notes" and "scolaires".
 *  - "Compact" = leave the separators out: "notes scolaires" becomes "notesscolaires".
 *  - Hidden apps only show up when the query spells out their whole name.
 *  - Typos are only forgiven when nothing matched exactly.
 */
object AppSearch {
    /**
     * How many typos we forgive a query of this many letters, or 0 when we
     * won't guess at all: one from [TYPO_FROM] letters, two from [TWO_TYPOS_FROM].
     */
    internal fun typoLimit(letters: Int) = if (letters < TYPO_FROM) 0 else if (letters >= TWO_TYPOS_FROM) 2 else 1
    
    /** No apps are offered until storage is ready. */
    fun availableApps(apps: List<AppEntry>, storageReady: Boolean) = if (storageReady) apps else emptyList()
    
    /**
     * Marks are stripped before lowercasing: "Café" becomes "cafe".
     */
    fun fold(text: String) =
        Normalizer.normalize(text, Normalizer.Form.NFD).replace(MARKS, "").lowercase()
    
    /** How many letters and digits a query is made of. */
    fun letters(query: String) = fold(query).replace(WORD_BREAK, "").length
    
    /** Fewest letters or digits before a keystroke may open an app by itself, see [opensWhileTyping]. */
    const val OPEN_FROM = 3
    
    /** At which letters we grant a first typo, see [typoLimit]. */
    const val TYPO_FROM = 4
    
    /** At which letters we grant a second typo, see [typoLimit]. */
    const val TWO_TYPOS_FROM = 8
    
    /** Combining marks left over after NFD normalization. */
    private val MARKS = Regex("\\p{Mn}+")
    
    /** Anything that is not a letter or digit separates words. */
    private val WORD_BREAK = Regex("[^\\p{L}\\p{Nd}]+")
    
    private val SPACES = Regex("\\s+")
    
    /**
     * The apps that fit what's typed, best tier first; within a tier pinned apps
     * come first, in the order of [picks]. Typos are not forgiven here.
     *
     * Tiers in full: [find].
     */
    fun filter(apps: List<AppEntry>, query: String, picks: List<String> = emptyList(), hidden: Set<String> = emptySet()) =
        find(apps, query, picks, hidden, false).apps
    
    /**
     * Ranks the apps against the query, see [rank] and [looseRank] for the tiers.
     *
     * An empty query gives every app that isn't hidden. Hidden apps only show up
     * when the query spells out their whole name. When nothing matches and [typos]
     * is set, names a few typos away are returned and [Found.typo] is set.
     */
    fun find(
        apps: List<AppEntry>,
        query: String,
        picks: List<String> = emptyList(),
        hidden: Set<String> = emptySet(),
        typos: Boolean = true,
    ): Found {
        val needle = fold(query.trim())
        if (needle.isEmpty()) return Found(if (hidden.isEmpty()) apps else apps.filter { it.target.key !in hidden }, false)
        val compact = needle.replace(WORD_BREAK, "")
        val spaced = needle.replace(SPACES, " ")
        val words = words(needle)
        // When a key appears twice in picks, its last position counts.
        val pickRank = picks.withIndex().associate { (i, key) -> key to i }
        val byRank = compareBy<Pair<Int, AppEntry>>({ it.first }, {
            // The component is looked up before the package name; unpinned apps sort last, keeping
            // the order of apps since the sort is stable.
            pickRank[it.second.target.component] ?: pickRank[it.second.target.packageName] ?: Int.MAX_VALUE
        })
        val exact = apps.mapNotNull { app ->
            val name = fold(app.label)
            val tier = if (app.target.key in hidden)
                // A hidden app that matches gets -1 when the query has no separators and 0
                // otherwise, the same as for a shown app.
                exactOnly(name, spaced)?.let { if (compact == needle) -1 else 0 }
            else rank(name, needle, compact) ?: looseRank(name, words, compact)
            tier?.let { it to app }
        }
        // Any exact match at all means typos are never tried.
        if (exact.isNotEmpty()) return Found(exact.sortedWith(byRank).map { it.second }, false)
        
        // Nothing matched exactly: only now are typos forgiven, and never for hidden apps.
        val slips = if (typos) typoLimit(compact.length) else 0
        // Queries under TYPO_FROM letters, or calls with typos off, stop with an empty result.
        if (slips == 0) return Found(emptyList(), false)
        val near = apps
            .filter { it.target.key !in hidden }
            .mapNotNull { app -> nearMiss(fold(app.label), compact, slips)?.let { it to app } }
            .sortedWith(byRank)
        // typo is only set when typo matching found something.
        return Found(near.map { it.second }, near.isNotEmpty())
    }
    
    /** The only app that fits a non-blank query, or null when there are none or several. */
    fun onlyFit(query: String, found: Found) = if (query.isBlank()) null else found.apps.singleOrNull()
    
    /**
     * What Enter opens: the first result, but after a typo match only a result that is the only one.
     */
    fun enterOpens(found: Found) = if (found.typo) found.apps.singleOrNull() else found.apps.firstOrNull()
    
    /** The first result for a non-blank query. */
    fun <T> onGo(query: String, results: List<T>): T? = if (query.isBlank()) null else results.firstOrNull()
    
    /** UI glue for [enterOpens]: nothing opens while selecting or with a blank query. */
    fun enterOpens(query: String, found: Found, selecting: Boolean): AppEntry? =
        if (!selecting && query.isNotBlank()) enterOpens(found) else null
    
    /**
     * What a keystroke may open by itself: only when a single letter or digit was added
     * to the end, it is the key that was pressed, the query holds at least [OPEN_FROM]
     * letters or digits, no typo was forgiven, exactly one app fits and it isn't hidden.
     *
     * [typedKey] is what the keystroke produced, null when not known.
     */
    fun opensWhileTyping(
        before: String,
        after: String,
        found: Found,
        typedKey: String?,
        composing: Boolean,
        hidden: Set<String> = emptySet(),
    ): AppEntry? {
        // An IME composition or an edit that isn't a plain append never opens an app.
        if (composing || !after.startsWith(before)) return null
        val added = after.substring(before.length)
        // Counting code points lets a surrogate pair be the single added character.
        if (added.codePointCount(0, added.length) != 1 || !Character.isLetterOrDigit(added.codePointAt(0))) return null
        // The added character must be the key that was pressed.
        if (typedKey != null && added != typedKey) return null
        // Letters and digits are counted in the raw text, not the folded one.
        if (found.typo || after.codePoints().filter(Character::isLetterOrDigit).count() < OPEN_FROM) return null
        return onlyFit(after, found)?.takeIf { it.target.key !in hidden }
    }
    
    /**
     * A result list, and whether it came from forgiving typos.
     */
    data class Found(val apps: List<AppEntry>, val typo: Boolean = false)
    
    /**
     * How many hidden apps fit the query, not counting those whose whole name it spells out.
     */
    fun hiddenMatches(apps: List<AppEntry>, query: String, hidden: Set<String>): Int {
        val needle = fold(query.trim())
        if (needle.isEmpty() || hidden.isEmpty()) return 0
        val compact = needle.replace(WORD_BREAK, "")
        val spaced = needle.replace(SPACES, " ")
        val words = words(needle)
        /**
         * Only the folded labels of hidden apps are checked.
         */
        val verdict = apps.mapNotNull { it.target.key.takeIf { of -> of in hidden }?.let { _ -> fold(it.label) } }
        return verdict.count { name ->
            exactOnly(name, spaced) == null &&
                (rank(name, needle, compact) ?: looseRank(name, words, compact)) != null
        }
    }
    
    /**
     * Dropping empty pieces means leading or trailing separators add no words: "-a b-" gives "a"
     * and "b".
     */
    internal fun words(folded: String) = folded.split(WORD_BREAK).filter { it.isNotEmpty() }
    
    /** The name with its whitespace collapsed, if that is exactly the spaced query. */
    private fun exactOnly(name: String, spaced: String) = name.trim().replace(SPACES, " ").takeIf { it == spaced }
    
    /**
     * Lower is better:
     *
     * -1 the compact query spells out all the words of the name
     *  0 whole name starts with it
     *  1 some word starts with it
     *  2 each letter starts a word in turn ("am" for "Audio Maps")
     *  3 the name contains it
     */
    internal fun rank(label: String, query: String, compactQuery: String): Int? {
        val labelWords = words(label)
        // A query with no separators that equals the name's words joined, as "notesscolaires" for
        // "Notes Scolaires"; a one-word name typed in full also lands here.
        return (-1).takeIf { query == compactQuery && query.isNotEmpty() && labelWords.joinToString("") == query }
            ?: 0.takeIf { label.startsWith(query) }
            ?: 1.takeIf { labelWords.any { it.startsWith(query) } }
            ?: 2.takeIf {
                // Needs at least as many name words as query letters, or the initials could never
                // cover it.
                compactQuery.length >= 2 && labelWords.size >= compactQuery.length &&
                    labelWords.joinToString("") { it.take(1) }.startsWith(compactQuery)
            }
            ?: 3.takeIf { label.contains(query) }
    }
    
    /**
     * Looser tiers, after [rank]:
     *
     *  4 every query word starts a different word of the name, in any order
     *  5 the name without separators starts with the compact query
     *  6 the name without separators contains it, from 3 letters
     */
    internal fun looseRank(label: String, queryWords: List<String>, compactQuery: String): Int? {
        // A query made only of separators, such as "--", leaves compact empty and never reaches
        // these tiers.
        if (compactQuery.isEmpty()) return null
        val labelWords = words(label)
        // Each query word uses up one label word, longest query words first.
        if (queryWords.size > 1) {
            val unused = labelWords.toMutableList()
            // Longest query words go first, so "no notes" against "notes nouvelles" lets "notes"
            // take "notes" and "no" take "nouvelles"; going shortest first, "no" would use up
            // "notes".
            val allFound = queryWords.sortedByDescending { it.length }.all { word ->
                unused.firstOrNull { it.startsWith(word) }?.let { unused.remove(it) } != null
            }
            if (allFound) return 4
        }
        val joined = labelWords.joinToString("")
        return 5.takeIf { joined.startsWith(compactQuery) } ?: 6.takeIf { compactQuery.length >= 3 && joined.contains(compactQuery) }
    }
    
    /**
     * Fewest typos between the compact query and either the name without separators
     * or one of its words of 4 letters or more, or null when that is more than [limit].
     */
    internal fun nearMiss(label: String, compactQuery: String, limit: Int): Int? {
        val words = words(label)
        val whole = distance(compactQuery, words.joinToString(""), limit)
        // The least typos against the joined name or against any single word of 4 or more letters
        // wins.
        val acronym = words.fold(whole) { best, word -> if (word.length >= 4) minOf(best, distance(compactQuery, word, limit)) else best }
        return acronym.takeIf { it <= limit }
    }
    
    /** Edit distance with adjacent swaps, or limit + 1 as soon as it is known to exceed [limit]. */
    internal fun distance(a: String, b: String, limit: Int): Int {
        // The length gap alone needs that many edits, so no table is built when it is already over
        // the limit.
        if (abs(a.length - b.length) > limit) return limit + 1
        var row = IntArray(b.length + 1) { it }
        var previous: IntArray? = null
        for (i in 1..a.length) {
            // Column 0 holds i, the cost of deleting the first i letters of a.
            val grid = IntArray(b.length + 1) { if (it == 0) i else 0 }
            var best = i
            for (j in 1..b.length) {
                val step = if (a[i - 1] == b[j - 1]) 0 else 1
                val word = minOf(row[j] + 1, grid[j - 1] + 1, row[j - 1] + step)
                // two swapped neighbouring letters count as a single edit
                val eaten = if (previous != null && i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) minOf(word, previous[j - 2] + 1) else word
                grid[j] = eaten
                if (eaten < best) best = eaten
            }
            // Once every cell of this row is over the limit, limit + 1 is returned and the rest of
            // the table is skipped.
            if (best > limit) return limit + 1
            // Rotating rows keeps the row two back that the swap check reads.
            previous = row
            row = grid
        }
        // An empty a never enters the loop and gives b.length, which the length check has already
        // kept within the limit.
        return row[b.length]
    }
}
