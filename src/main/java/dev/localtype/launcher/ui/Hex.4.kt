package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Axial
import dev.localtype.launcher.core.HexField
import dev.localtype.launcher.core.HexFold
import dev.localtype.launcher.core.Tile
import kotlin.math.atan2
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope

private val SQRT3 = sqrt(3.0).toFloat()

// Axial cell -> screen position, for the given pitch and board origin.
private fun hexKindsHomeAt(pitch: Float, origin: Offset, cell: Axial): Offset {
    val (x, y) = Axial.toPixel(cell, pitch.toDouble())
    return Offset(origin.x + x.toFloat(), origin.y + y.toFloat())
}

// Whether the cell's name is readable inside the board's viewport.
private fun hexKindsHomeNamed(pitch: Float, origin: Offset, width: Float, height: Float,
                             cell: Axial): Boolean {
    val at = hexKindsHomeAt(pitch, origin, cell)
    return HexField.nameInView(at.x, at.y, pitch, width, height)
}

// Pans the colony just far enough to bring the cell into view.
private fun hexKindsHomeBringIntoView(
    pitch: Float,
    width: Float,
    height: Float,
    colony: Animatable<Offset, AnimationVector2D>,
    origin: Offset,
    scope: CoroutineScope,
    reduceMotion: Boolean,
    cell: Axial,
) {
    val at = hexKindsHomeAt(pitch, origin, cell)
    // For pitch 60, the second extent is about 51.96.
    val (dx, dy) = HexField.intoView(at.x, at.y, SQRT3 * pitch / 2.0, pitch, width, height)
    // The target is the current pan plus the offset, so the glide starts from where the colony is
    // now.
    hexKindsHomeGlide(scope, reduceMotion, colony, colony.value + Offset(dx.toFloat(), dy.toFloat()))
}

@Composable
private fun BoxWithConstraintsScope.hexKindsHomeBox(
    cells: List<Axial>,
    box: BoardBox,
    colony: Animatable<Offset, AnimationVector2D>,
    controller: HomeController,
    scope: CoroutineScope,
    reduceMotion: Boolean,
    groups: List<Pair<String, List<Tile>>>,
    fold: HexFold.Fold?,
    foldGroup: Pair<String, List<Tile>>?,
    openAt: Animatable<Float, AnimationVector1D>,
    openGroup: MutableState<String?>,
    openTip: Animatable<Float, AnimationVector1D>,
    frontTaken: Set<Axial>,
    commitLocked: MutableState<Boolean>,
    softKeyHeld: MutableState<Boolean>,
) {
    val bw = constraints.maxWidth.toFloat()
    val bh = constraints.maxHeight.toFloat()
    val density = LocalDensity.current
    // The fitted pitch, clamped between 40dp and 96dp.
    val pitch = with(density) { fitSize(cells, bw, bh).coerceIn(40.dp.toPx(), 96.dp.toPx()) }
    box.size = pitch
    box.width = bw
    box.height = bh
    // colony.value is read during composition, so the origin follows the pan as it animates.
    val origin = Offset(bw / 2, bh / 2) + colony.value

    // The centre tile: all apps.
    val centreNamed = hexKindsHomeNamed(pitch, origin, bw, bh, Axial.CENTER)
    // A tap on a tile whose name isn't readable pans it into view instead of acting.
    HexTile(
        "All apps", pitch, Modifier.placeAt(Axial.CENTER, pitch, origin, 1f), true,
        actionLabel = if (centreNamed) "open" else "bring into view",
        named = centreNamed,
        onClick = {
            if (centreNamed) controller.screen = Screen.AllApps
            else hexKindsHomeBringIntoView(pitch, bw, bh, colony, origin, scope, reduceMotion, Axial.CENTER)
        },
    )

    // One tile per group.
    groups.forEachIndexed { i, (name, apps) ->
        val count = if (apps.size == 1) "1 app" else "${apps.size} apps"
        // openGroup holds a single name, so at most one group is open; tapping the open one passes
        // null to fold it.
        val open = name == openGroup.value
        // Group i sits at cells[i], so cells must hold at least as many entries as groups.
        val named = hexKindsHomeNamed(pitch, origin, bw, bh, cells[i])
        // Group tiles take openAt's current value where the centre and app tiles pass 1f.
        val groupModifier = Modifier.placeAt(cells[i], pitch, origin, openAt.value)
            .semantics {
                contentDescription = if (open) "$name, $count, open" else "$name, $count"
                // customActions is set only when the group has edit actions.
                editGroupActions(controller, name).takeIf { it.isNotEmpty() }?.let { customActions = it }
            }
        // Only groups the controller knows by name get the edit long-click.
        val edit: (() -> Unit)? = if (controller.groupNamed(name) != null) {
            { controller.editGroup(name) }
        } else null
        HexTile(
            name, pitch, groupModifier,
            count = apps.size.toString(),
            actionLabel = if (!named) "bring into view" else if (open) "fold its apps back" else "show its apps",
            hue = lineHue(controller, name),
            named = named,
            open = open,
            onClick = {
                if (!named) hexKindsHomeBringIntoView(pitch, bw, bh, colony, origin, scope, reduceMotion, cells[i])
                else hexKindsHomeShow(scope, commitLocked, colony, reduceMotion, openTip, groups, cells, box,
                    openGroup, softKeyHeld, frontTaken, if (open) null else name)
            },
            onLongClick = edit,
            longClickLabel = "edit group",
        )
    }

    // The open group's apps, folded out from their parent cells.
    if (foldGroup != null && fold != null) {
        val (groupName, apps) = foldGroup
        apps.forEachIndexed { i, tile ->
            val cell = fold.cells.getOrNull(i) ?: return@forEachIndexed
            // depth and from are indexed alongside cells, so they must be at least as long as
            // cells.
            val depth = fold.depth[i]
            val named = hexKindsHomeNamed(pitch, origin, bw, bh, cell)
            // Pitch 1.0 is enough here, since only the direction from parent to cell matters and
            // scaling both points leaves the angle unchanged.
            val (fromX, fromY) = Axial.toPixel(fold.from[i], 1.0)
            val (toX, toY) = Axial.toPixel(cell, 1.0)
            val angle = Math.toDegrees(atan2(toY - fromY, toX - fromX)).toFloat()
            val appModifier = Modifier.placeAt(cell, pitch, origin, 1f)
                .foldOut(angle) { HexFold.opened(openTip.value, depth, fold.deepest).toFloat() }
            AppHex(
                controller, tile, groupName, pitch, appModifier,
                named = named,
                inFold = true,
                actionLabel = if (named) "open" else "bring into view",
                onClick = {
                    if (named) controller.open(tile)
                    else hexKindsHomeBringIntoView(pitch, bw, bh, colony, origin, scope, reduceMotion, cell)
                },
                onLongClick = { controller.sheet = Sheet.ForTile(tile) },
            )
        }
    }
}
