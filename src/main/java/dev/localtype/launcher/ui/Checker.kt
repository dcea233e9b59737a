package dev.localtype.launcher.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Checker
import dev.localtype.launcher.system.HomeSettings

private const val GROW_MS = 280
private const val LEAST_NAME = 11f
private const val SHRINK_MS = 220

val checkerAcrossNames = listOf(
    Checker.Across.THREE to "3 by 3",
    Checker.Across.FOUR to "4 by 4",
    Checker.Across.FIVE to "5 by 5",
    Checker.Across.FIT to "Fit",
)

val checkerPatternNames = listOf(
    Checker.Pattern.CHECKER to "Checker",
    Checker.Pattern.INK to "Ink",
    Checker.Pattern.GROUPS to "Groups",
)

/** Runs of whitespace. */
private val SPACES = Regex("\\s+")

private val APP_MARK = 24.dp
private val GAP = 2.dp
private val LINE_GAP = 4.dp
private val LEAST = 80.dp
private val WIDEST = 480.dp
private val TALL = 760.dp

/** Smallest text size for each face. */
private val FLOORS = mapOf(
    HomeSettings.Face.SERIF to 16f,
    HomeSettings.Face.SANS to 13f,
    HomeSettings.Face.MONO to 12f,
)

private val BOARD = CubicBezierEasing(0.3f, 0.7f, 0.2f, 1f)

/** Names an n-by-n grid, e.g. "4 by 4". */
private fun gridName(n: Int) = "$n by $n"

/**
 * What the chosen grid will show, or null if there is nothing to say.
 *
 * Squares never fall below 48 dp, so a grid may step down to fewer columns. When it steps, the
 * sentence names the grid the screen will show, and it names both when the asked grid was Fit.
 *
 * `room` is 0 until it has been measured; then only Fit gets a general note.
 */
fun checkerGridNote(c: HomeController): String? {
    val room = c.checker.room
    val groups = c.lines.size
    // `n` is true only when the asked grid is Fit.
    val n = c.checker.across == Checker.Across.FIT
    // Until room is measured, a fixed grid cannot tell whether it will step down, so it says
    // nothing.
    if (room <= 0f) return if (n) "Fit: the smallest grid that holds every group." else null
    val grid = Checker.columns(c.checker.across, groups, room)
    val says = if (groups == 1) "1 group" else "$groups groups"
    // Fit with a step-down has to be tested before the plain step-down, or Fit would lose the
    // sentence naming both grids.
    return when {
        grid.steppedDown && n ->
            "Fit would be ${gridName(grid.wanted)} for $says. Squares stay at least 48 dp, so this screen shows ${gridName(grid.shown)}."
        grid.steppedDown ->
            "Squares stay at least 48 dp, so this screen shows ${gridName(grid.shown)}."
        n -> "Fit shows ${gridName(grid.shown)} for $says."
        else -> null
    }
}

@Composable
fun CheckerSettings(c: HomeController) {
    // One row names the grid, its own line says what it will really show, and the pattern gets its
    // own short explanation.
    ChoiceRow("Grid", checkerAcrossNames, c.checker.across, c.checker::chooseAcross)
    checkerGridNote(c)?.let { Note(it, Modifier.padding(vertical = 8.dp)) }
    ChoiceRow("Pattern", checkerPatternNames, c.checker.pattern, c.checker::choosePattern)
    // Only the Groups pattern gets an explanation; the other patterns show no note.
    if (c.checker.pattern == Checker.Pattern.GROUPS) {
        Note(
            "Each group's square and its apps in the group's color; names stay in words.",
            Modifier.padding(vertical = 8.dp),
        )
    }
}

/** The checker's grid and pattern choices as lines. */
@Composable
fun CheckerLines(c: HomeController) {
    ChoiceLine("Grid", checkerAcrossNames, c.checker.across, c.checker::chooseAcross)
    checkerGridNote(c)?.let { Note(it, Modifier.padding(bottom = 8.dp)) }
    ChoiceLine("Pattern", checkerPatternNames, c.checker.pattern, c.checker::choosePattern)
}

/** What is currently on, for the settings row's value — grid, then pattern when it isn't the plain checker. */
fun checkerSummary(c: HomeController): String = buildList {
    // `first` throws if the chosen value has no entry, so every Across and every Pattern must
    // appear in the name lists. For example, FIVE with INK reads "5 by 5, ink", and FIT with
    // CHECKER reads just "fit".
    add(checkerAcrossNames.first { it.first == c.checker.across }.second.lowercase())
    if (c.checker.pattern != Checker.Pattern.CHECKER) {
        add(checkerPatternNames.first { it.first == c.checker.pattern }.second.lowercase())
    }
}.joinToString(", ")
