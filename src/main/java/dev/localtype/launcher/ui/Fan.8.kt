package dev.localtype.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import dev.localtype.launcher.core.Fan
import dev.localtype.launcher.core.Tile
import kotlin.math.roundToInt

/**
 * The fan of slips: places each tile in sight by [Fan.place], draws the stacked edges of the hidden tiles at
 * either end, and hands each visible tile to [SlipFace].
 */
@Composable
private fun FanSlips(
  c: HomeController,
  tiles: List<Tile>,
  labels: List<String>,
  group: String,
  spread: Fan.Spread,
  st: FanState,
  slipW: Float,
  slipH: Float,
  stageW: Float,
  h: Float,
  dp: Float,
  rtl: Boolean,
  style: TextStyle,
  iconHeight: Dp
) {
  val palette = LocalPalette.current
  val density = LocalDensity.current
  val prog = st.prog
  val first = st.first
  val count = spread.count
  val n = tiles.size
  val slipWDp = with(density) { slipW.toDp() }
  val slipHDp = with(density) { slipH.toDp() }
  val origin = if (rtl) TransformOrigin(0f, 0.5f) else TransformOrigin(1f, 0.5f)
  // Moves a slip to its place on the stage (shifted down by dy), then tilts and fades it.
  fun placed(m: Modifier, place: Fan.Place, dy: Float = 0f): Modifier = m
    .absoluteOffset { IntOffset(left(rtl, stageW, slipW, place.x).roundToInt(), (place.top + dy).roundToInt()) }
    .graphicsLayer {
      // Rotation is mirrored under right-to-left so the fan tilts the other way, matching the
      // origin moved to the opposite edge.
      rotationZ = if (rtl) -place.rot else place.rot
      transformOrigin = origin
      alpha = place.alpha
    }

  // More tiles than fit: two stacked edges at each end that still hides tiles, each with a hairline top and bottom.
  if (count < n && prog >= 0.02f) {
    val pockets = buildList {
      if (Fan.earlier(first)) add(0f to -1f)
      if (Fan.later(first, n, count)) add((count - 1).toFloat() to 1f)
    }
    for ((slot, side) in pockets) {
      val place = Fan.place(spread, slot, prog, h, slipH, slipW, dp)
      // The farther edge (i = 2) is drawn first so the nearer one covers it. With side -1 the
      // edges sit 6·dp and 3·dp above slot 0; with side 1 they sit that far below the last slot.
      for (i in 2 downTo 1) {
        Box(
          placed(Modifier, place, i * side * 3 * dp)
            .size(slipWDp, slipHDp)
            .background(palette.background)
            .drawBehind {
              // The lines are placed half a pixel in so each 1-pixel stroke fills one whole pixel
              // row.
              drawLine(palette.hairline, Offset(0f, 0.5f), Offset(size.width, 0.5f), 1f)
              drawLine(palette.hairline, Offset(0f, size.height - 0.5f), Offset(size.width, size.height - 0.5f), 1f)
            }
        )
      }
    }
  }

  // The slips in sight; a slip placed fully transparent is not composed.
  val band = if (count < n) Fan.inSight(first, n, count) else 0 until n
  for (i in band) {
    // Keyed by tile so each slip keeps its state as the band shifts.
    key(tiles[i].key) {
      // The slot counts from first, so tiles before it get negative slots.
      val place = Fan.place(spread, i - first, prog, h, slipH, slipW, dp)
      if (place.alpha > 0f) {
        SlipFace(
          c,
          tiles[i],
          labels[i],
          group,
          style,
          iconHeight,
          rtl,
          placed(Modifier, place).size(slipWDp, slipHDp)
        )
      }
    }
  }
}
