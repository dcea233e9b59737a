package dev.localtype.launcher.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates

import dev.localtype.launcher.core.Lens

/** Where things sit on the surface; positions are taken with localPositionOf against attached
 * coordinates only. */
internal class Spots {
    var view: LayoutCoordinates? = null
    var content: LayoutCoordinates? = null
    /** Each card's name, in view-local space — its row's box and the text's own box. */
    val rows = HashMap<Int, LayoutCoordinates>()
    val texts = HashMap<Int, LayoutCoordinates>()
    var insets: Rect = Rect.Zero

    /** The names the lens wears, in [view]'s space. A name not yet placed is null. */
    fun names(count: Int): List<Lens.Name?> {
        // Detached, every slot is null, but the list still has count entries.
        val v = view?.takeIf { it.isAttached } ?: return List(count) { null }
        return (0 until count).map { slot ->
            val row = rows[slot]?.takeIf { it.isAttached } ?: return@map null
            // A slot needs both its row and its text attached, or it stays null.
            val text = texts[slot]?.takeIf { it.isAttached } ?: return@map null
            Lens.Name(
                row = v.localBoundingBoxOf(row, clipBounds = false).box(),
                text = v.localBoundingBoxOf(text, clipBounds = false).box(),
            )
        }
    }

    /** The surface's own extent, in its own space. */
    fun viewBox(): Lens.Box = view?.takeIf { it.isAttached }
        ?.let { Lens.Box(0f, 0f, it.size.width.toFloat(), it.size.height.toFloat()) }
        ?: Lens.Box(0f, 0f, 0f, 0f)

    /**
     * The area the lens could actually fill: the root, inset by the system bars, pulled in by
     * [margin] — in the surface's space.
     */
    fun screen(margin: Float): Lens.Box {
        // Detached, this falls back to viewBox, which is then the all-zero box.
        val v = view?.takeIf { it.isAttached } ?: return viewBox()
        val root = v.findRootCoordinates()
        // The root's corner in the view's space; a view sitting 100px down the root gives y =
        // -100, and adding the root's size then gives its far edges.
        val origin = v.localPositionOf(root, Offset.Zero)
        return Lens.Box(
            left = origin.x + insets.left + margin,
            top = origin.y + insets.top + margin,
            right = origin.x + root.size.width - insets.right - margin,
            bottom = origin.y + root.size.height - insets.bottom - margin,
        )
    }

    /** The content's corner, in [view]'s space. */
    fun contentOrigin(): Offset {
        val v = view?.takeIf { it.isAttached } ?: return Offset.Zero
        // Either side missing or detached gives the zero offset.
        val c = content?.takeIf { it.isAttached } ?: return Offset.Zero
        return v.localPositionOf(c, Offset.Zero)
    }
}
