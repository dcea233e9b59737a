package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.BarFit
import dev.localtype.launcher.core.BarInk

/**
 * The bottom bar: "All apps", the surface's extra actions, then "Set as home" (unless the
 * home role is held or there is no host to ask) and "Settings". The items are drawn in an ink picked against the
 * background, so they read like text. The `extra` slot holds surface-specific actions.
 */
@Composable
fun HomeBar(
    c: HomeController,
    host: HomeHost?,
    modifier: Modifier = Modifier,
    extra: @Composable () -> Unit = {},
) {
    val t = LocalTypeSet.current
    val p = LocalPalette.current
    // The bar's text never shrinks below this scale.
    val floor = BarFit.floor(c.size.scale)
    // Bar text colour, picked against the background, or against the scrim when a
    // wallpaper shows.
    val ink = remember(p, c.wallpaper) {
        // The scrim is passed only when a wallpaper shows. Otherwise it is null, and the ink is
        // picked against the background alone.
        Color(BarInk.of(p.text.toArgb(), p.background.toArgb(),
            if (c.wallpaper) p.scrim.toArgb() else null))
    }
    // The bar items, shared by the width probes and the final layout.
    val items: @Composable () -> Unit = {
        // Pinning the ink here covers every item in the bar, and runs under measuring too,
        // so what's measured is what gets drawn.
        CompositionLocalProvider(LocalBarInk provides ink) {
            TextAction("All apps") { c.screen = Screen.AllApps }
            extra()
            // Hiding this item once the role is held (or with no host to ask) leaves fewer widths
            // to fit, which can raise the chosen scale.
            if (!c.homeRoleHeld && host != null) {
                QuietAction("Set as home") { host.requestHomeRole() }
            }
            QuietAction("Settings") { c.screen = Screen.Settings }
        }
    }
    // SubcomposeLayout lets the items be measured at candidate scales before the bar is composed
    // for real, so the scale can depend on the available width.
    SubcomposeLayout(
        modifier = modifier.fillMaxWidth(),
        measurePolicy = remember<SubcomposeMeasureScope.(Constraints) -> MeasureResult>(t, floor) {
            { constraints ->
                val gap = BAR_GAP.toPx()
                // Below a floor of 1, [BarFit] picks the scale from the items' widths at
                // candidate scales.
                val scale = if (floor >= 1f) 1f else {
                    // Each candidate scale the fitter tries runs another subcomposition during
                    // this measure pass.
                    BarFit.scale(
                        floor,
                        gap,
                        constraints.maxWidth.toFloat(),
                        { s -> widthsAt(this, t, items, s) },
                    )
                }
                // The final measure, under the chosen scale.
                val placeable = subcompose("bar") {
                    // The probes scaled the same items in the same way, so the widths the fitter
                    // saw match this final layout.
                    CompositionLocalProvider(LocalTypeSet provides t.scaled(scale)) {
                        // Items that outgrow the width wrap into more rows; a single row
                        // is spread across the full width.
                        FlowRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) { items() }
                    }
                }.single().measure(constraints)
                // The bar takes exactly the FlowRow's size, which may span several rows.
                layout(placeable.width, placeable.height) { placeable.place(0, 0) }
            }
        },
    )
}

/**
 * Each bar item's max intrinsic width with the type scaled by [scale], from a subcomposition
 * keyed by that scale.
 */
private fun widthsAt(
    scope: SubcomposeMeasureScope,
    t: TypeSet,
    content: @Composable () -> Unit,
    scale: Float,
): List<Float> = scope.subcompose("at $scale") {
    // Each scale gets its own slot key, so probes at different scales never reuse one composition.
    // The provider adds no layout node, so every item yields its own measurable and width.
    CompositionLocalProvider(LocalTypeSet provides t.scaled(scale), content = content)
}.map { it.maxIntrinsicWidth(Constraints.Infinity).toFloat() }
