package dev.localtype.launcher.ui

import android.graphics.Rect
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.roundToInt

/**
 * Holds the home's layout coordinates so local rectangles can be mapped to
 * screen pixels.
 */
internal class HomeSpot {
  var coordinates: LayoutCoordinates? = null

  /** Null while no attached coordinates are known. */
  fun screenRect(left: Float, top: Float, right: Float, bottom: Float): android.graphics.Rect? {
    // Coordinates that have since detached can't be mapped, so they give null too.
    val c = coordinates?.takeIf { it.isAttached } ?: return null
    val a = c.localToScreen(Offset(left, top))
    val b = c.localToScreen(Offset(right, bottom))
    // Each corner is rounded on its own, so the width can differ by a pixel from the rounded local
    // width.
    return android.graphics.Rect(a.x.roundToInt(), a.y.roundToInt(), b.x.roundToInt(), b.y.roundToInt())
  }
}
