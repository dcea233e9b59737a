package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import dev.localtype.launcher.core.Checker
import dev.localtype.launcher.core.Tile

private fun boardShade(pattern: Checker.Pattern, look: SquareLook, grid: Checker.Grid, at: Int, count: Int?): Checker.Shade = Checker.shade(pattern, grid.ink(at), count, look.paints)

private fun boardPx(density: Density, value: Dp): Double {
    return density.run { value.toPx() }.toDouble()
}

@Composable
private fun boardKindSquare(groups: List<Pair<String, List<Tile>>>, look: SquareLook, setting: Checker.Setting, fit: Fit, at: Int, shade: Checker.Shade, modifier: Modifier) {
    // Throws if at is not below groups.size; boardRow only calls this for indices it has checked
    // against groups.size.
    val (label, members) = groups[at]

    Square(
        look = look,
        shade = shade,
        setting = setting,
        modifier = Modifier.semantics { contentDescription = Checker.spoken(label, members.size) }.then(modifier),
        key = Checker.number(at),
        caption = label,
        foot = if (fit.foot) Checker.count(members.size) else null,
        fit = fit,
    )
}

@Composable
private fun boardRow(place: Checker.Place, groups: List<Pair<String, List<Tile>>>, look: SquareLook, setting: Checker.Setting, counts: List<Int>, pattern: Checker.Pattern, density: Density, controller: HomeController, held: Pair<*, *>?, renaming: (String) -> Unit, px: Float, fit: Fit, peek: TextStyle, scale: Double) {
    for (consumption in 0 until place.grid.cells) {
        when {
            // The grid can have more cells than there are groups; the extra cells render as blank
            // squares shaded with no count.
            consumption >= groups.size -> Square(look, boardShade(pattern, look, place.grid, consumption, null), setting)
            else -> {
                // A count may be missing for a group, and then the shade gets null, as for a blank
                // cell.
                val shade = boardShade(pattern, look, place.grid, consumption, counts.getOrNull(consumption))
                Column(
                    modifier = Modifier.background(Color(shade.fill)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Long-press renaming and the tap target are both disabled while something is
                    // held. The lambda is re-created whenever held, renaming, groups or the index
                    // changes, so it never acts on a stale group list.
                    boardKindSquare(
                        groups, look, setting, fit, consumption, shade,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(with(density) { px.toDp() })
                            .groupTappable(
                                controller = controller,
                                label = groups[consumption].first,
                                onLongClick = remember(held, renaming, groups, consumption) { { if (held == null) renaming(groups[consumption].first) } },
                                longClickLabel = "show apps",
                                enabled = held == null,
                            ),
                    )
                    // Only the group's first app is previewed; an empty group shows its square
                    // without a preview.
                    groups[consumption].second.firstOrNull()?.let { PreviewApp(controller, it, shade, peek, setting, px, scale, held == null) }
                }
            }
        }
    }
}

private fun boardZoom(place: Checker.Place, at: Int, scroll: ScrollState, b: Checker.Box, press: Animatable<Float, AnimationVector1D>, scope: MeasureScope, measurable: Measurable, constraints: Constraints): MeasureResult {
    // The box follows the current scroll offset and press progress, and the child is measured to
    // exactly that size.
    val box = Checker.zoom(Checker.heading(place, at, scroll.value), b, press.value)
    return scope.placeAt(measurable.measure(fixed(box)), box, constraints)
}

@Composable
private fun boardCells(counts: List<Int>, at: Int, grid: Checker.Grid, members: List<Tile>, every: Boolean, everything: () -> Unit, controller: HomeController, showApps: Boolean, look: SquareLook, setting: Checker.Setting, fit: Fit, pattern: Checker.Pattern, allGroups: List<Pair<String, List<Tile>>>, shortFit: Fit, held: Pair<*, *>?, px: Float) {
    // Null when counts has no entry at this index; every cell that uses it is then shaded without
    // a count.
    val heading = counts.getOrNull(at)
    val cells = grid.cells

    for (consumption in 0..<cells) {
        // The first cell holds the group itself; the rest hold its apps.
        val appIndex = consumption - 1
        val member = members.getOrNull(appIndex)
        when {
            // This branch must come before the member == null check, because members.getOrNull(-1)
            // is also null. Otherwise the group's own cell would render blank.
            appIndex == -1 -> {
                val shade = boardShade(pattern, look, grid, consumption, heading)
                boardKindSquare(
                    groups = allGroups,
                    look = look,
                    setting = setting,
                    fit = shortFit,
                    at = at,
                    shade = shade,
                    modifier = Modifier.tappable(
                        onClick = remember(every, everything) { { if (every) everything() } },
                        clickLabel = "show every group",
                    ),
                )
            }
            // Apps beyond cells - 1 are not shown. For example, with 9 cells and 3 apps, cell 0 is
            // the group, cells 1–3 are apps and cells 4–8 are blank. With 12 apps, only the first
            // 8 appear.
            member == null -> Square(look, boardShade(pattern, look, grid, consumption, null), setting)
            else -> {
                val caption = controller.label(member)
                val shade = boardShade(pattern, look, grid, consumption, heading)
                Square(
                    look = look,
                    shade = shade,
                    setting = setting,
                    modifier = Modifier
                        .semantics {
                            // A null kind is dropped, so the description is the caption alone
                            // rather than ending in a stray comma.
                            contentDescription = listOfNotNull(caption, controller.kind(member)).joinToString(", ")
                            customActions = tileActions(controller, member, true)
                        }
                        .tappable(
                            onClick = remember(every, controller, member) { { if (every) controller.open(member) } },
                            clickLabel = "open",
                            onLongClick = remember(every, controller, member) { { boardOpenMore(every, controller, member) } },
                            longClickLabel = "more actions",
                        ),
                    caption = caption,
                    fit = fit,
                    trailing = if (showApps) @Composable { boardLabel(controller, member, held, px, shade) } else null,
                )
            }
        }
    }
}
