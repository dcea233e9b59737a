/*
 * Works out which actions an app row offers on the current front, binds each one to a
 * HomeController effect, and draws a glyph for each action. factsOf reduces an AppEntry and the
 * controller's state to an AppFacts. AppActions.of lists every permitted action for those facts,
 * and tray ranks a few per front, filtered through of so the tray never offers what the sheet
 * would not. actionsFor and trayFor wrap each action in a closure from doing, which changes the
 * controller's sheet, screen or moving state when run. glyph draws on a 20-unit grid through
 * helpers that turn grid points into pixels.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.system.HomeSettings
import kotlin.math.cos
import kotlin.math.sin

// What a front can run on an app, and which actions live on the side row.
// Pure, so the mapping is tested without a device.
object AppActions {

    // The side row holds at most three actions; the sheet has the rest.
    const val TRAY = 3

    // Fronts that keep a home of their own get the pin action.
    private val pinning = setOf(
        HomeSettings.Variant.LIST,
        HomeSettings.Variant.DRAW,
        HomeSettings.Variant.RADIAL,
        HomeSettings.Variant.TRAIL,
    )

    // Everything a front can run on a row: what the sheet lists, and the
    // ceiling the tray draws from.
    fun of(facts: AppFacts): List<AppAction> = buildList {
        // OPEN is added unconditionally, so it always heads the list; the order of the add calls
        // is the order the sheet shows.
        add(AppAction.OPEN)
        // Only fronts in pinning get a pin toggle, and it shows REMOVE or ADD, never both.
        if (facts.home in pinning) add(if (facts.pinned) AppAction.REMOVE else AppAction.ADD)
        if (facts.home == HomeSettings.Variant.DRAW) add(AppAction.TEACH)
        if (facts.home == HomeSettings.Variant.PATHS) add(AppAction.PIE)
        // PLACE needs both the PLANE front and facts.onField; on PLANE with onField false it is
        // left out.
        if (facts.home == HomeSettings.Variant.PLANE && facts.onField) add(AppAction.PLACE)
        add(AppAction.GROUP)
        // Exactly one of SHOW and HIDE is always present, chosen by the hidden flag.
        add(if (facts.hidden) AppAction.SHOW else AppAction.HIDE)
        if (facts.shortcuts) add(AppAction.SHORTCUTS)
        add(AppAction.NOTIFICATIONS)
        add(AppAction.APP_INFO)
        // System apps never get UNINSTALL.
        if (!facts.system) add(AppAction.UNINSTALL)
    }

    // The actions worth one tap, per front, in the order each surface
    // wants them, kept to what of() allows.
    // Shortcuts, launches and the rest keep the sheet.
    fun tray(facts: AppFacts): List<AppAction> {
        // Both toggles are worked out for every front, even where they do not apply; the filter
        // below drops any that of() does not allow.
        val display = if (facts.hidden) AppAction.SHOW else AppAction.HIDE
        val saved = if (facts.pinned) AppAction.REMOVE else AppAction.ADD
        // Each branch ranks four candidates. Example: on PLANE with onField false, the list is
        // PLACE, GROUP, HIDE, NOTIFICATIONS; PLACE is not in of(), so the tray becomes GROUP,
        // HIDE, NOTIFICATIONS.
        val ranked = when (facts.home) {
            HomeSettings.Variant.LIST -> listOf(saved, display, AppAction.NOTIFICATIONS, AppAction.GROUP)
            HomeSettings.Variant.RADIAL -> listOf(saved, AppAction.GROUP, display, AppAction.NOTIFICATIONS)
            HomeSettings.Variant.DRAW -> listOf(AppAction.TEACH, saved, display, AppAction.NOTIFICATIONS)
            HomeSettings.Variant.PLANE -> listOf(AppAction.PLACE, AppAction.GROUP, display, AppAction.NOTIFICATIONS)
            HomeSettings.Variant.PATHS -> listOf(AppAction.PIE, display, AppAction.GROUP, AppAction.NOTIFICATIONS)
            else -> listOf(display, AppAction.GROUP, AppAction.NOTIFICATIONS, AppAction.APP_INFO)
        }
        // Filtering keeps the ranked order, and take caps the result at TRAY. On LIST, for
        // instance, the fourth candidate, GROUP, is always cut.
        val allowed = of(facts)
        return ranked.filter { it in allowed }.take(TRAY)
    }
}

/** Where [app] sits, as far as the actions care. */
fun HomeController.factsOf(
    app: AppEntry,
    shortcuts: Boolean,
): AppFacts {
    // The target key serves both the layout lookup and the hidden lookup.
    val key = app.target.key
    val inLayout = layout.contains(key)
    val hidden = isHidden(key)
    // Positional order matches AppFacts: pinned means the app is in the layout. Shortcuts need
    // both the caller's flag and canUseShortcuts. onField is false for hidden apps and for work
    // apps outside the layout.
    return AppFacts(
        shownVariant,
        inLayout,
        hidden,
        app.system,
        shortcuts && canUseShortcuts,
        !hidden && (!app.work || inLayout),
    )
}

/** Every action offered for [app], each bound to what it does. */
fun HomeController.actionsFor(
    app: AppEntry,
    shortcuts: Boolean,
    tile: Tile = layout.entry(app.target.key) ?: Tile(app.target),
    open: (AppEntry) -> Unit = { openApp(it) },
): List<BoundAction> =
    AppActions.of(factsOf(app, shortcuts)).map { action -> BoundAction(action, doing(action, app, tile, open)) }

/** The actions a tray shows inline, each bound to what it does. */
fun HomeController.trayFor(
    app: AppEntry,
    shortcuts: Boolean,
    tile: Tile = layout.entry(app.target.key) ?: Tile(app.target),
    open: (AppEntry) -> Unit = { openApp(it) },
): List<BoundAction> =
    AppActions.tray(factsOf(app, shortcuts)).map { action -> BoundAction(action, doing(action, app, tile, open)) }

/**
 * Returns a closure, so nothing runs until the bound action is invoked. Most branches clear the
 * sheet first. PIE, GROUP and SHORTCUTS instead replace it with another sheet.
 */
private fun HomeController.doing(
    action: AppAction,
    app: AppEntry,
    tile: Tile,
    open: (AppEntry) -> Unit,
): () -> Unit = {
    when (action) {
        AppAction.OPEN -> {
            sheet = null
            open(app)
        }
        AppAction.ADD -> {
            sheet = null
            pin(app.target)
        }
        AppAction.REMOVE -> {
            sheet = null
            // The tile is looked up in the layout again at run time; if it is no longer there,
            // nothing is unpinned.
            layout.tile(app.target.key)?.let { unpin(it) }
        }
        AppAction.TEACH -> {
            sheet = null
            // Teaching opens a separate screen keyed by the app's target key.
            screen = Screen.TeachDrawing(app.target.key)
        }
        AppAction.PIE -> {
            sheet = Sheet.PutOnPie(app.target)
        }
        AppAction.PLACE -> {
            sheet = null
            // Marks this tile as the one being moved, then returns to Screen.Home where the field
            // is.
            moving = tile.key
            screen = Screen.Home
        }
        AppAction.GROUP -> {
            sheet = Sheet.Group(tile)
        }
        AppAction.HIDE -> {
            sheet = null
            // hideApps takes a list, so a single tile is wrapped in one.
            hideApps(listOf(tile))
        }
        AppAction.SHOW -> {
            sheet = null
            // Showing goes by key, while hiding is passed the tile itself.
            show(tile.key)
        }
        AppAction.SHORTCUTS -> {
            sheet = Sheet.ForApp(app)
        }
        AppAction.NOTIFICATIONS -> {
            sheet = null
            openNotificationSettings(app)
        }
        AppAction.APP_INFO -> {
            sheet = null
            showDetails(app.target)
        }
        AppAction.UNINSTALL -> {
            sheet = null
            uninstall(app)
        }
    }
}

/** The size an action glyph is drawn at. */
val GlyphSize = 20.dp

/** A status sentence, announced politely, with an Undo action while one is available. */
@Composable
fun StatusLine(
    c: HomeController,
    text: String,
    modifier: Modifier = Modifier,
) {
    // statusUndo is read once, so the spoken description and the Undo button agree within one
    // composition.
    val restore = c.statusUndo
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(actionGap), verticalAlignment = Alignment.CenterVertically) {
        Note(
            text,
            modifier =
                Modifier
                    .weight(1f)
                    .padding(vertical = 4.dp)
                    .semantics {
                        // Polite lets the reader finish what it is saying before it announces the
                        // status.
                        liveRegion = LiveRegionMode.Polite
                        // When undo is possible, the description replaces the plain text so a
                        // screen-reader user hears that Undo exists.
                        if (restore != null) contentDescription = "$text Undo available."
                    },
        )
        if (restore != null) TextAction(label = "Undo", onClick = { c.undoStatus() })
    }
}

/**
 * Draws the glyph for [action] on a 20-unit grid, scaled to the smaller side
 * and centred. A null action draws three "more" dots.
 */
fun DrawScope.glyph(
    action: AppAction?,
    ink: Color,
) {
    // One grid unit in pixels, taken from the smaller side so the 20-unit square always fits.
    // Example: a 40×30 box gives px 1.5, a 30×30 square, ox 5 and oy 0.
    val px = size.minDimension / 20f
    val ox = (size.width - 20f * px) / 2f
    val oy = (size.height - 20f * px) / 2f
    // The line width is 1.5 grid units, so strokes scale with the glyph.
    val stroke = Stroke(width = px * 1.5f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    when (action) {
        // The three dots sit at x 4, 10 and 16 on the middle row, each filled with a radius of 1.3
        // units.
        null -> {
            // Three dots for "more".
            glyphDot(ink, px, ox, oy, 4f, 10f)
            glyphDot(ink, px, ox, oy, 10f, 10f)
            glyphDot(ink, px, ox, oy, 16f, 10f)
        }
        // An arrow pointing right.
        AppAction.OPEN -> {
            glyphLine(ink, stroke, px, ox, oy, 4f, 10f, 15f, 10f)
            glyphPath(ink, stroke) {
                glyphFrom(ox, px, oy, 11f, 6f)
                glyphTo(ox, px, oy, 15f, 10f)
                glyphTo(ox, px, oy, 11f, 14f)
            }
        }
        AppAction.ADD -> {
            glyphLine(ink, stroke, px, ox, oy, 10f, 4f, 10f, 16f)
            glyphLine(ink, stroke, px, ox, oy, 4f, 10f, 16f, 10f)
        }
        AppAction.REMOVE -> {
            glyphLine(ink, stroke, px, ox, oy, 4f, 10f, 16f, 10f)
        }
        AppAction.TEACH -> {
            // A freehand stroke.
            glyphPath(ink, stroke) {
                glyphFrom(ox, px, oy, 3f, 13f)
                glyphCurve(ox, px, oy, 5f, 4f, 9f, 5f, 10f, 10f)
                glyphCurve(ox, px, oy, 11f, 15f, 15f, 16f, 17f, 7f)
            }
        }
        AppAction.PIE -> {
            // The pie's circle has a 7.5-unit radius about the centre. Its two spokes run from the
            // centre to the top, at 10,2.5, and up to the right, at 16.5,6.25.
            drawCircle(ink, radius = px * 7.5f, center = glyphAt(ox, px, oy, 10f, 10f), style = stroke)
            glyphLine(ink, stroke, px, ox, oy, 10f, 10f, 10f, 2.5f)
            glyphLine(ink, stroke, px, ox, oy, 10f, 10f, 16.5f, 6.25f)
        }
        AppAction.PLACE -> {
            // A hexagon with a point at the top.
            glyphPath(ink, stroke) {
                for (i in 0..5) {
                    // Starting at minus a quarter turn puts vertex 0 at the top (10, 2.5); each
                    // step adds 60 degrees.
                    val a = Math.PI / 3 * i - Math.PI / 2
                    val x = 10f + 7.5f * cos(a).toFloat()
                    val y = 10f + 7.5f * sin(a).toFloat()
                    if (i == 0) glyphFrom(ox, px, oy, x, y) else glyphTo(ox, px, oy, x, y)
                }
                // close joins the last vertex back to the top so the sixth side is drawn.
                close()
            }
        }
        AppAction.GROUP -> {
            // Four tiles in a square.
            for ((x, y) in listOf(3f to 3f, 11f to 3f, 3f to 11f, 11f to 11f)) {
                // Each square is 6 units wide, starting at 3 or 11, which leaves a 2-unit gap
                // between them (3–9 and 11–17).
                drawRect(ink, topLeft = glyphAt(ox, px, oy, x, y), size = Size(px * 6f, px * 6f), style = stroke)
            }
        }
        // HIDE and SHOW draw the same eye; hiding strikes it through.
        AppAction.HIDE -> {
            glyphEye(ink, px, stroke, ox, oy)
            // The slash runs corner to corner across the eye, from lower left to upper right.
            glyphLine(ink, stroke, px, ox, oy, 3.5f, 16.5f, 16.5f, 3.5f)
        }
        AppAction.SHOW -> {
            glyphEye(ink, px, stroke, ox, oy)
        }
        // An arrow pointing up and to the right.
        AppAction.SHORTCUTS -> {
            glyphLine(ink, stroke, px, ox, oy, 5f, 15f, 15f, 5f)
            glyphPath(ink, stroke) {
                glyphFrom(ox, px, oy, 8f, 5f)
                glyphTo(ox, px, oy, 15f, 5f)
                glyphTo(ox, px, oy, 15f, 12f)
            }
        }

        // A bell.
        AppAction.NOTIFICATIONS -> {
            glyphPath(ink, stroke) {
                glyphFrom(ox, px, oy, 5f, 14f)
                glyphTo(ox, px, oy, 5f, 9f)
                glyphCurve(ox, px, oy, 5f, 5.5f, 7.5f, 3.5f, 10f, 3.5f)
                glyphCurve(ox, px, oy, 12.5f, 3.5f, 15f, 5.5f, 15f, 9f)
                glyphTo(ox, px, oy, 15f, 14f)
            }
            glyphLine(ink, stroke, px, ox, oy, 3.5f, 14f, 16.5f, 14f)
            glyphLine(ink, stroke, px, ox, oy, 8.5f, 17f, 11.5f, 17f)
        }

        AppAction.APP_INFO -> {
            drawCircle(ink, radius = px * 7.5f, center = glyphAt(ox, px, oy, 10f, 10f), style = stroke)
            glyphLine(ink, stroke, px, ox, oy, 10f, 9f, 10f, 14f)
            // With no style given, the dot of the i is filled rather than stroked.
            drawCircle(ink, radius = px * 0.9f, center = glyphAt(ox, px, oy, 10f, 6.3f))
        }

        // A bin: lid, handle and body.
        AppAction.UNINSTALL -> {
            glyphLine(ink, stroke, px, ox, oy, 4f, 5f, 16f, 5f)
            glyphPath(ink, stroke) {
                glyphFrom(ox, px, oy, 8f, 5f)
                glyphTo(ox, px, oy, 8f, 3f)
                glyphTo(ox, px, oy, 12f, 3f)
                glyphTo(ox, px, oy, 12f, 5f)
            }
            glyphPath(ink, stroke) {
                glyphFrom(ox, px, oy, 5.5f, 5f)
                glyphTo(ox, px, oy, 6.5f, 17f)
                glyphTo(ox, px, oy, 13.5f, 17f)
                glyphTo(ox, px, oy, 14.5f, 5f)
            }
        }
    }
}

private fun DrawScope.glyphLine(
    ink: Color,
    stroke: Stroke,
    px: Float,
    ox: Float,
    oy: Float,
    x1: Float,
    y1: Float,
    x2: Float,
    y2: Float,
) {
    // Only the stroke's width and a round cap are used here; the stroke's join does not apply to a
    // single line.
    drawLine(ink, glyphAt(ox, px, oy, x1, y1), glyphAt(ox, px, oy, x2, y2), stroke.width, StrokeCap.Round)
}

private fun DrawScope.glyphPath(
    ink: Color,
    stroke: Stroke,
    block: Path.() -> Unit,
) {
    // A fresh Path is built for each call and filled in by the block in grid terms.
    drawPath(Path().apply(block), color = ink, style = stroke)
}

private fun Path.glyphTo(
    ox: Float,
    px: Float,
    oy: Float,
    x: Float,
    y: Float,
) {
    // Same mapping as glyphAt: pixel = origin + grid × px.
    lineTo(ox + x * px, oy + y * px)
}

private fun Path.glyphFrom(
    ox: Float,
    px: Float,
    oy: Float,
    x: Float,
    y: Float,
) {
    moveTo(ox + x * px, oy + y * px)
}

private fun Path.glyphCurve(
    ox: Float,
    px: Float,
    oy: Float,
    ax: Float,
    ay: Float,
    bx: Float,
    by: Float,
    x: Float,
    y: Float,
) {
    // Both control points and the end point go through the same grid-to-pixel mapping.
    cubicTo(ox + ax * px, oy + ay * px, ox + bx * px, oy + by * px, ox + x * px, oy + y * px)
}

private fun DrawScope.glyphDot(
    ink: Color,
    px: Float,
    ox: Float,
    oy: Float,
    x: Float,
    y: Float,
) {
    // Dots are filled, with a radius of 1.3 grid units.
    drawCircle(ink, radius = px * 1.3f, center = glyphAt(ox, px, oy, x, y))
}

// An eye outline with a ring for the pupil.
private fun DrawScope.glyphEye(
    ink: Color,
    px: Float,
    stroke: Stroke,
    ox: Float,
    oy: Float,
) {
    glyphPath(ink, stroke) {
        glyphFrom(ox, px, oy, 2f, 10f)
        glyphCurve(ox, px, oy, 5f, 4.5f, 15f, 4.5f, 18f, 10f)
        glyphCurve(ox, px, oy, 15f, 15.5f, 5f, 15.5f, 2f, 10f)
        close()
    }
    // The pupil is a stroked ring with a 2.5-unit radius, so the strike-through for HIDE crosses
    // it at the centre.
    drawCircle(ink, radius = px * 2.5f, center = glyphAt(ox, px, oy, 10f, 10f), style = stroke)
}

private fun glyphAt(
    ox: Float,
    px: Float,
    oy: Float,
    x: Float,
    y: Float,
) = Offset(ox + x * px, oy + y * px)
