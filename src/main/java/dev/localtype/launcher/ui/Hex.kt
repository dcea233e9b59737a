package dev.localtype.launcher.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.localtype.launcher.core.Hues
import kotlin.math.sqrt

/**
 * A hexagonal tile. Width = size·√3, height = size·2. [clickLabel] is the verb TalkBack reads for
 * the tap.
 * [detail] is the optional second line; while it is shown the label keeps to one line.
 * [icon] shows above the label, but only when there is no [detail]. [hue] tints the fill and, unless
 * the tile is [strong] or [inverted], colours the outline.
 * [sign]: the outline becomes a plain hairline; a [named] sign draws neither fill nor outline.
 * [named]: when off, the label and detail are drawn transparent, keeping their space.
 * [onLongClick]/[longClickLabel]: the tile's long‑press.
 * [inverted]: the tile fills in the text colour and the label reads in the background colour.
 * [dashed]: the outline is painted behind the fill instead of drawn as a border — only while the
 * reader's outlines ([LocalOutlines]) are off.
 */
@Composable
fun HexTile(
    label: String,
    sizePx: Float,
    modifier: Modifier = Modifier,
    strong: Boolean = false,
    detail: String? = null,
    clickLabel: String = "open",
    icon: ImageBitmap? = null,
    hue: Int? = null,
    sign: Boolean = false,
    named: Boolean = true,
    inverted: Boolean = false,
    dashed: Boolean = false,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    longClickLabel: String = "more actions",
) {
    val palette = LocalPalette.current
    val density = LocalDensity.current
    val typeSet = LocalTypeSet.current
    val widthDp = with(density) { (sizePx * SQRT3).toDp() }
    val heightDp = with(density) { (sizePx * 2f).toDp() }
    val measurer = rememberTextMeasurer()
    // The icon shows only when there's no detail line
    val showIcon = icon != null && detail == null
    // Autofit the label to the hex: shrink until its longest word (split on spaces, hyphens and
    // slashes) fits the hex's usable width, never below 9sp
    val autofitLabel = remember(label, sizePx, typeSet, density, showIcon) {
        // The label may take at most 26% of sizePx, scaled by cellScale, or 21% when an icon
        // shares the tile; at sizePx 100 and cellScale 1 that is 26px, or 21px.
        val maxSize = (if (showIcon) 0.21f else 0.26f) * sizePx * typeSet.cellScale
        // At sizePx 100 this is 173.2 × 0.72 × 0.9 ≈ 112px.
        val maxWidthPx = sizePx * SQRT3 * 0.72f * 0.9f // usable width, with a margin
        // The start size is clamped to between 10dp and 18dp·cellScale in pixels. This needs
        // cellScale of at least 10/18, or the range is empty and coerceIn throws.
        val sp = with(density) { maxSize.coerceIn(10f * density.density, 18f * typeSet.cellScale * density.density).toSp() }
        val longestWord = label.split(' ', '-', '/').maxByOrNull { it.length } ?: ""
        // With softWrap off and one line, this is the word's full unwrapped width. An empty label
        // measures 0 and keeps the start size.
        val needed = measurer.measure(longestWord, style = typeSet.cell.copy(fontSize = sp), softWrap = false, maxLines = 1)
            .size.width.toFloat()
        // The size scales by the overflow ratio, so 16sp with 112px usable and 140px needed gives
        // 12.8sp. At the 9sp floor the word can still overflow and is then ellipsized.
        if (needed <= maxWidthPx) sp else (sp.value * maxWidthPx / needed).coerceAtLeast(9f).sp
    }
    // Outline: the accent on strong or inverted tiles, a readable form of the hue on hued tiles,
    // otherwise the hairline
    val outline = if (strong || inverted) palette.accent
        else hue?.let { hue -> readable(hue, false) } ?: palette.hairline
    // Fill: the text colour when inverted, a faint hue tint when hued, otherwise none
    val fill = when {
        inverted -> palette.text
        // Dark palettes get a stronger tint so the hue stays visible.
        hue != null -> Color(hue).copy(alpha = if (palette.dark) 0.20f else 0.12f)
        else -> Color.Transparent
    }
    // A named sign draws neither fill nor outline
    val coverSign = sign && named
    // Label colour: hidden when unnamed, the background colour on an inverted tile
    val face = if (!named) Color.Transparent else if (inverted) palette.background else palette.text
    // Detail colour: on an inverted tile a text/background mix made readable against the text
    // colour, otherwise the secondary colour
    val faint = if (!named) Color.Transparent
        else if (inverted) {
            val bg = palette.background.toArgb()
            val txt = palette.text.toArgb()
            Color(Hues.readable(Hues.mix(txt, bg, 0.62), txt))
        } else palette.secondary
    // The dashed outline is painted only while the reader's outlines are off
    val dashstroke = dashed && !LocalOutlines.current
    // The order matters: a named sign is also a sign, so coverSign must be tested first. Signs
    // ignore dashed, strong and hue.
    val signShow = when {
        coverSign -> Modifier
        sign -> Modifier.border(1.dp, palette.hairline, HexagonShape)
        dashstroke -> Modifier
            .background(fill, HexagonShape)
            .drawBehind { drawHexTileBehind(outline, hue, this) }
        // 2dp on strong or inverted tiles, 1.5dp on hued ones, 1dp otherwise
        else -> Modifier
            .background(fill, HexagonShape)
            .border(if (strong || inverted) 2.dp else if (hue != null) 1.5.dp else 1.dp, outline, HexagonShape)
    }
    // The clip comes before the fill, border and tap handling, so their drawing, including any
    // press indication, stays inside the hexagon.
    Box(
        modifier = modifier.size(widthDp, heightDp).clip(HexagonShape).then(signShow)
            .tappable(onClick, clickLabel, onLongClick, longClickLabel),
        contentAlignment = Alignment.Center,
    ) {
        // Icon case: the icon with the label below it. Text case: the label, then the detail if any
        if (showIcon) Column(
            modifier = Modifier.padding(horizontal = widthDp * 0.12f),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // showIcon is true only when icon is non-null, so the assertion holds.
            Image(
                bitmap = icon!!,
                contentDescription = null,
                modifier = Modifier.size(with(density) { (sizePx * 0.62f).toDp() }),
            )
            // The icon takes 62% of sizePx, which leaves the rest of the 2·sizePx height for the
            // gap and the label.
            Spacer(Modifier.height(2.dp))
            // 2 lines on cells of at least ICON_LOAD, otherwise 1
            BasicText(
                text = label,
                style = typeSet.cell.copy(color = face, fontSize = autofitLabel, textAlign = TextAlign.Center, lineHeight = (autofitLabel.value * 1.1f).sp, lineBreak = LineBreak.Heading, hyphens = Hyphens.None),
                maxLines = if (with(density) { sizePx.toDp() } >= ICON_LOAD) 2 else 1, overflow = TextOverflow.Ellipsis,
            )
        } else Column(
            modifier = Modifier.padding(horizontal = widthDp * 0.14f),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 2 lines without a detail, 1 with one
            BasicText(
                text = label,
                style = typeSet.cell.copy(color = face, fontSize = autofitLabel, textAlign = TextAlign.Center, lineHeight = (autofitLabel.value * 1.15f).sp, lineBreak = LineBreak.Heading, hyphens = Hyphens.None),
                maxLines = if (detail == null) 2 else 1, overflow = TextOverflow.Ellipsis,
            )
            // The detail is 82% of the label size. It clips rather than ellipsizes and has no
            // autofit of its own, so long details are cut at the padding.
            if (detail != null) BasicText(
                text = detail,
                style = typeSet.cell.copy(color = faint, fontSize = (autofitLabel.value * 0.82f).sp, textAlign = TextAlign.Center, lineHeight = (autofitLabel.value * 0.9f).sp),
                maxLines = 1, overflow = TextOverflow.Clip,
            )
        }
    }
}

private const val CLOSE_MS = 160
private const val MAX_ZOOM = 1.8f
private const val MIN_ZOOM = 0.6f
private const val OPEN_MS = 200
private const val PAN_MS = 220
private val SQRT3 = sqrt(3f)
private val ICON_LOAD = 48.dp // cells at least this size give the label two lines under an icon
// ease-in-out curve
private val Smooth = CubicBezierEasing(0.33333334f, 0f, 0.6666667f, 1f)
private val FIELD_CELL = 46.dp
