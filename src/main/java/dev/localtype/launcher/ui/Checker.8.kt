package dev.localtype.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import dev.localtype.launcher.core.Checker
import dev.localtype.launcher.core.Hues
import dev.localtype.launcher.system.HomeSettings.Face

/** Runs of whitespace between words. */
private val SPACES = Regex("\\s+")

/** The gap between a square's small labels and its name. */
private val GAP = 2.dp

@Composable
private fun rememberSquareLook(controller: HomeController): SquareLook {
    val p = LocalPalette.current
    val density = LocalDensity.current
    val outlines = LocalOutlines.current
    val label = Type.label
    val base = Type.tile
    val measurer = rememberTextMeasurer(cacheSize = 8)

    return remember(p, outlines, label, base, controller.face, controller.size, density) {
        val s = controller.size.scale
        val paints = Checker.Paints(p.background.toArgb(), p.text.toArgb(), p.secondary.toArgb())
        val secondary = Color(Hues.readable(p.secondary.toArgb(), p.background.toArgb()))
        val foot = label.copy(
            fontSize = label.fontSize * (if (controller.face == Face.SERIF) .80f else .86f),
            fontFeatureSettings = "lnum, tnum",
            letterSpacing = 0.08f.em,
            lineHeight = TextUnit.Unspecified,
        )
        val name = when (controller.face) {
            Face.SANS -> base.copy(
                fontWeight = FontWeight.Medium,
                letterSpacing = (-0.02f).em,
                lineHeight = 1.10f.em,
            )
            Face.SERIF -> base.copy(lineHeight = 1.05f.em)
            Face.MONO -> base.copy(lineHeight = 1.15f.em)
        }.copy(lineBreak = LineBreak.Heading, hyphens = Hyphens.None)

        SquareLook(
            paints = paints,
            glyph = p.text,
            secondary = secondary,
            rule = if (outlines) p.text else p.hairline,
            foot = foot,
            smallHeight = measurer.measure("01", foot, maxLines = 1).size.height,
            name = name,
            largest = base.fontSize.value * 1.30f,
            floor = minOf(base.fontSize.value * 1.30f, FLOORS.getValue(controller.face) * maxOf(1f, s)),
        )
    }
}

/** The name size that fits a square of the given side, and whether the foot fits below it. */
@Composable
private fun rememberFit(
    clusters: List<String>,
    look: SquareLook,
    width: Float,
    setting: Checker.Setting,
    withFoot: Boolean,
    maxLines: Int,
    paneCeil: Float,
    extraOverhead: Float = 0f,
): Fit {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer(cacheSize = 64)
    return remember(clusters, look, width, setting, withFoot, maxLines, paneCeil, density, extraOverhead) {
        val base = minOf(look.largest, paneCeil)
        // A setting floor below 1 shrinks the floor by that factor, but never under 11; at 1 or
        // above the look's floor stands.
        val floorCap = if (setting.floor < 1.0) maxOf(11f, look.floor * setting.floor.toFloat()) else look.floor
        // Keeps floor no larger than base, so the search range is never inverted.
        val floor = minOf(floorCap, base)
        val nameStyle = look.name.copy(fontSize = base.sp)
        // Every word of every name, measured on one line at the largest size.
        val widths = clusters.map { c ->
            c.trim().split(SPACES).filter { it.isNotEmpty() }
                .map { w -> measurer.measure(w, nameStyle, softWrap = false, maxLines = 1).size.width.toDouble() }
        }
        // The gap between "a b" and "ab" gives the advance of one space between two words in this
        // style, which a lone space measured on its own may not match.
        val spaceWidth = measurer.measure("a b", nameStyle, softWrap = false, maxLines = 1).size.width.toDouble() -
            measurer.measure("ab", nameStyle, softWrap = false, maxLines = 1).size.width.toDouble()
        // "Hg" spans both ascender and descender, so its height covers a full line.
        val lineHeight = measurer.measure("Hg", nameStyle, softWrap = false, maxLines = 1).size.height.toDouble()

        val inset = with(density) { setting.inset.dp.toPx() }
        val gap = with(density) { GAP.toPx() }
        val side = width - 2f * inset
        // The name may take 97% of the inner width.
        val textWidth = side * 0.97
        val foot = withFoot && Checker.footFits(width, inset, look.smallHeight, gap, floor * lineHeight / base)
        // Takes off the top label row, the gap and any extra overhead, and a second label row only
        // when the foot fits.
        val textHeight = side - look.smallHeight - extraOverhead - gap - if (foot) look.smallHeight + gap else 0f

        val g = Checker.nameSize(
            widths, spaceWidth, lineHeight, base.toDouble(), floor.toDouble(),
            textWidth, textHeight.toDouble(), maxLines,
        ) ?: floor.toDouble()

        Fit(
            name = nameStyle.copy(fontSize = g.sp),
            grid = g.toFloat(),
            rows = Checker.allowed(g, base.toDouble(), lineHeight, textHeight.toDouble(), maxLines).coerceAtLeast(1),
            isFoot = foot,
        )
    }
}
