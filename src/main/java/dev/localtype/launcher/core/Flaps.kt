package dev.localtype.launcher.core

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * The page-tear turns, as numbers and words: timings, layout sizes, the
 * labels a group flap shows and the angle of a tear over time.
 */
object Flaps {

    const val IN_MS = 110L        // the new name tears in from the seam
    const val OUT_MS = 90L        // the old name tears away
    const val EDGE_DEG = 88f      // a name edge-on has no width to show

    // The group column: at least GROUP_EM ems wide, at most GROUP_SHARE
    // of the available width.
    const val GROUP_SHARE = 0.40f
    /**
     * The share cap is applied last, so it wins: with em 10 and width 100, 42 is cut to 40.
     */
    const val GROUP_EM = 4.2f
    const val OPEN_GAP_DP = 8f
    // Default width reserved for the strip when deciding whether to stack.
    const val STRIP_MIN_DP = 160f
    /**
     * With column 80 and open 48, one row needs 80+12+160+8+48 = 308 dp.
     */
    const val GAP_DP = 12f
    // Longest name shown whole, in graphemes; longer ones are cut with an ellipsis.
    const val MAX_GRAPHEMES = 48

    /**
     * The flaps a name takes, by grapheme, not [String.length]. Returned
     * whole if it already fits, else the part that will, one ellipsis
     * standing for the rest.
     */
    fun flapText(name: String): String {
        // Grapheme breaks keep an emoji or an accented letter whole, where cutting by
        // String.length could split it.
        val it = java.text.BreakIterator.getCharacterInstance()
        it.setText(name)
        it.first()
        var count = 0
        var end = -1
        while (true) {
            val next = it.next()
            if (next == java.text.BreakIterator.DONE) break
            count += 1
            // Keep the boundary after grapheme 47, so 47 graphemes plus the ellipsis make 48.
            if (count == Flaps.MAX_GRAPHEMES - 1) end = next
            // Once 49 are counted the name must be cut, so the rest need not be walked.
            if (count > Flaps.MAX_GRAPHEMES) break
        }
        // A 60-grapheme name comes back as its first 47 graphemes, trailing spaces trimmed, then
        // "…".
        if (count <= Flaps.MAX_GRAPHEMES) return name
        return name.substring(0, end).trimEnd() + "…"
    }

    /**
     * Which of [keys] a flap shows for [current]: the one it carries if
     * still among them, else the first of them, else none.
     */
    fun shownIndex(keys: List<String>, current: String?): Int =
        if (keys.isEmpty()) -1 else keys.indexOf(current).coerceAtLeast(0)

    /** [alone] if [groups] still holds it, else null. */
    fun keptList(alone: String?, groups: List<String>): String? =
        alone.takeIf { it != null && it in groups }

    /**
     * The keys of [shown] whose value [apps] no longer lists under that
     * key, so the caller can clear them.
     */
    fun goneShown(shown: Map<String, String>, apps: Map<String, List<String>>) =
        shown.filter { (app, key) -> apps[app]?.contains(key) != true }.keys.toList()

    /** The key after [current] in [keys], wrapping. */
    fun nextKey(keys: List<String>, current: String?): String? =
        keys.getOrNull((shownIndex(keys, current) + 1) % keys.size.coerceAtLeast(1))

    /**
     * The group column's width: the widest label, but at least
     * [GROUP_EM] ems and at most [GROUP_SHARE] of [width], never negative.
     */
    fun groupColumn(widest: Float, em: Float, width: Float): Float =
        minOf(maxOf(em * GROUP_EM, widest), width * GROUP_SHARE).coerceAtLeast(0f)

    /** Whether the column, strip and open button are too wide to sit in one row. */
    fun stacks(width: Float, column: Float, open: Float, strip: Float = Flaps.STRIP_MIN_DP): Boolean =
        column + Flaps.GAP_DP + strip + Flaps.OPEN_GAP_DP + open > width

    /** What the labels say: [allWord] names how much, [allLabel] the group. */
    fun allWord(count: Int): String = if (count == 1) "1 app" else "all $count"

    fun allLabel(group: String, count: Int): String =
        if (count == 1) "The 1 $group app" else "All $count $group apps"

    /** Next is only a promise when there is a next: one app has no name to hand. */
    fun nextLabel(group: String, count: Int): String =
        if (turns(count)) "Next app in $group" else "Only app in $group"

    /** The app's name, and its position when there are several. */
    fun showing(app: String, index: Int, count: Int): String =
        if (count > 1) "$app, ${index + 1} of $count" else app

    /** The label for opening [app]. */
    fun openLabel(app: String): String = "Open $app"

    /** Whether there is more than one app to turn through. */
    fun turns(count: Int): Boolean = count > 1

    /**
     * Clamped so times outside the phase hold at 0 or 1; 0.5 gives 0.25.
     */
    fun easeIn(t: Float): Float {
        val c = t.coerceIn(0f, 1f)
        return c * c
    }

    /**
     * Mirror of easeIn: fast at first, settling slowly; 0.5 gives 0.75.
     */
    fun easeOut(t: Float): Float {
        val c = 1f - t.coerceIn(0f, 1f)
        return 1f - c * c
    }

    /**
     * The tear, stepped by the clock:
     * t < OUT the old name lifts off the seam;
     * t < OUT+IN the new one swings up out of the seam;
     * beyond, it rests. Returns the angle and whether the new name is
     * the one showing.
     */
    fun pose(elapsed: Long): Pair<Float, Boolean> = when {
        // Old side tilts from 0 to +88; at 45 ms, (45/90)² × 88 = 22 degrees.
        elapsed < OUT_MS ->
            easeIn(elapsed / OUT_MS.toFloat()) * EDGE_DEG to false
        // New side swings from -88 at 90 ms back to 0 at 200 ms; the negative sign marks the in
        // phase.
        elapsed < OUT_MS + IN_MS ->
            (1f - easeOut((elapsed - OUT_MS) / IN_MS.toFloat())) * -EDGE_DEG to true
        else -> 0f to true
    }

    /** The time into the out phase at which the old name stood at [degrees]. */
    fun outAt(degrees: Float): Long =
        (OUT_MS * sqrt((abs(degrees) / EDGE_DEG).coerceIn(0f, 1f))).toLong()
}
