package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.Gear
import dev.localtype.launcher.core.Rose
import dev.localtype.launcher.core.RoseTurning
import dev.localtype.launcher.core.Rotor
import dev.localtype.launcher.system.HomeSettings
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.hypot

private val TOOTH = 4.dp
private val TOOTH_LONG = 7.dp
private val NOTCH = 9.dp

// Draws the turning rose: ring band, name disc, blades, teeth, pointer and readout.
private fun DrawScope.drawTurningRose(
    sweep: Animatable<Float, AnimationVector1D>,
    held: Boolean,
    state: TurnState,
    ringCount: Int,
    radius: Float,
    ring: HomeSettings.TurningRing,
    layout: Rose.Layout,
    selected: Int,
    items: List<*>,
    palette: Palette,
    center: Offset,
    bandExtra: Dp,
    heldLabel: TextLayoutResult?,
    label: TextLayoutResult?,
    fitted: Fitted,
    readoutWidth: Float,
    page: Rose.Page,
    pageLabel: TextLayoutResult?,
    pageLabels: List<TextLayoutResult?>,
    fittedPage: Fitted,
    density: Density,
    discRadius: Double,
    names: RoseTurning.DiscNames,
    step: Float,
    bladeLabels: List<TextLayoutResult?>,
    hubRadius: Double,
    petalLabels: List<TextLayoutResult?>,
    wings: List<TextLayoutResult?>,
    readoutTop: Float,
) {
    val tP = sweep.value
    val ink = Stroke(Dp(1f).toPx())      // 1dp hairline
    // While held, the ring snaps to the held slot instead of the live angle.
    val ringAngle = if (held) state.ringHeld.toFloat() else state.ring
    val a = RoseTurning.angle(ringAngle, ringCount)
    val br = radius * 0.86f            // inner edge of the opened blades
    // The ring band is drawn first so the blades and the rim paint over it.
    val metal = TurningBand.metal(ring)
    if (ring != HomeSettings.TurningRing.PLAIN) {
        // With no petals, the band starts at the blade edge.
        val baseOuter = layout.petals.maxOfOrNull { it.outer }?.toFloat() ?: br
        // The ring must clear the widest petal and meet the body's edge as it
        // fades.
        val over = TurningBand.EXTRA
        // The inner edge starts at the widest petal and moves out to the blade edge as the sweep
        // runs, and it never moves inward. For example, with an outer edge of 120, br of 172 and
        // tP of 0.5, it sits at 146 plus 3dp.
        TurningBand.band(
            this, palette, ring,
            center, baseOuter + (br.coerceAtLeast(baseOuter) - baseOuter) * tP + dpToPx(density, 3.dp),
            radius + dpToPx(density, TOOTH_LONG + over),
            a,
        )
    }

    // The disc of app names shows through a round hole that opens with the sweep.
    if (selected >= 0 && tP > 0f && items.isNotEmpty()) {
        val hole = RoseTurning.aperture(layout.petals[0].inner, br, tP).toFloat()
        val clip = Path().apply { addOval(Rect(center, hole)) }
        withTransform({ clipPath(clip, ClipOp.Intersect) }) {
            val disc = if (held) state.discHeld.toFloat() else state.disc
            val discR = discRadius.toFloat()
            drawCircle(palette.secondary, discR, center, style = ink)
            val slots = RoseTurning.discWindow(disc, names.places)
            // Ticks on the disc, with a longer one where the item list starts over.
            for (s in slots) {
                val at = RoseTurning.discAngle(s, disc, step, state.way)
                drawLine(
                    palette.hairline,
                    pointAt(center, at, discR - dpToPx(density, TOOTH)),
                    pointAt(center, at, discR), ink.width)
                if (Gear.itemOf(s, items.size) == 0) {
                    // This is the boundary half a slot before s, where the item list starts over.
                    // Its sign follows the turning direction.
                    val nearEdge = (state.way * (s - 0.5f - disc) * step).toDouble()
                    drawLine(
                        palette.secondary,
                        pointAt(center, nearEdge, discR - dpToPx(density, TOOTH_LONG) - dpToPx(density, 3.dp)),
                        pointAt(center, nearEdge, discR),
                        ink.width)
                }
            }
            // True when every item fits in the visible places. The shading uses it to treat the
            // disc differently when it doesn't wrap.
            val peek = items.size <= names.places
            for (s in slots) {
                val item = Gear.itemOf(s, items.size)
                // Slots whose item has no label or no placement are left blank.
                val lbl = bladeLabels.getOrNull(item) ?: continue
                val item0 = names.labels.getOrNull(item) ?: continue
                val at0 = RoseTurning.discAngle(s, disc, step, state.way)
                val shade = RoseTurning.discShade(at0, step, peek)
                val r = hypot(item0.x, item0.y)
                val (px, py) = Rose.point(r, at0)
                val point = center + Offset(px.toFloat(), py.toFloat())
                // Names on the lower half are turned over so they never read upside down.
                val angle = if (names.upright) {
                    0f
                } else {
                    // Angles more than a quarter turn from zero either way are flipped by half a
                    // turn, then converted to degrees for rotate. For example, 2.0 rad becomes
                    // about 5.14 rad, or about 294.6°.
                    val read = at0 + if (abs(at0) > PI / 2) PI else 0.0
                    read.toFloat() * 180f / PI.toFloat()
                }
                // Names that would fall outside the canvas are skipped.
                if (rotatedTextBox(
                        point, lbl.size.width.toFloat(), lbl.size.height.toFloat(),
                        angle * PI / 180,
                        size,
                    ) == null) continue
                withTransform({ this.rotate(angle, point) }) {
                    drawAt(
                        lbl,
                        (if (s == state.discHeld) palette.text else palette.secondary).copy(alpha = shade),
                        point.x - lbl.size.width / 2f, point.y,
                    )
                }
            }
            // Accent marker at the top of the disc, and the hub ring.
            drawLine(
                palette.accent,
                center.copy(y = center.y - discR - dpToPx(density, 2.dp)),
                center.copy(y = center.y - discR + dpToPx(density, 7.dp)),
                dpToPx(density, 2.dp))
            drawCircle(palette.accent, hubRadius.toFloat(), center, style = ink)
        }
    }

    val wedges = layout.petals.map { it.copy(start = it.start + a, end = it.end + a) }
    if (tP <= 0f) {
        // Closed: plain wedge outlines.
        for (w in wedges) drawPath(wedgePath(w, center), palette.secondary, style = ink)
    } else {
        // Opening: each wedge becomes a blade.
        val blades = wedges.map { outline(RoseTurning.blade(it, tP, br, radius), center) }
        val held = blades.getOrNull(selected)
        // Each blade is clipped by the next one, and by the chosen blade, so the
        // overlaps read as stacked.
        for (i in blades.indices) {
            // The chosen blade is skipped here and drawn last, above every other blade.
            if (i == selected) continue
            val blade = blades[i]
            // GRAY fades only 35% of the way toward hairline, so closed blades stay darker than in
            // the plain ring.
            val shut = if (metal) TurningBand.blade(ring)
                else if (ring == HomeSettings.TurningRing.GRAY) lerp(palette.secondary, palette.hairline, 0.35f * tP)
                else lerp(palette.secondary, palette.hairline, tP)
            // The index wraps, so the last blade is clipped by the first and the stacking closes
            // the circle.
            val nextIndex = (i + 1) % blades.size
            val front = if (blades.size > 1) blades[nextIndex] else null
            val nextIsHeld = held != null && nextIndex == selected
            // When the next blade is the chosen one, the front clip already cuts it away, so the
            // second clip is skipped.
            val heldOnTop = held?.takeIf { !nextIsHeld }
            // With a single blade there is nothing in front, and it is drawn unclipped.
            if (front == null) drawPath(blade, shut, style = ink)
            else withTransform({ clipPath(front, ClipOp.Difference) }) {
                heldOnTop?.let {
                    withTransform({ clipPath(it, ClipOp.Difference) }) {
                        drawPath(blade, shut, style = ink)
                    }
                } ?: drawPath(blade, shut, style = ink)
            }
        }
        // The chosen blade on top, toward accent and heavier as it opens.
        if (held != null) {
            drawPath(held, lerp(palette.secondary, palette.accent, tP), style = Stroke(Dp(1f + tP * 0.5f).toPx()))   // 1dp → 1.5dp as it opens
        }
        // Blade names fade in over the second half of the sweep; each blade shows
        // its name or its short form, or nothing when neither fits.
        val opening = (tP - 0.5f) / 0.5f
        val show = opening.coerceIn(0f, 1f)
        val hub = (br + radius) / 2
        val wingTint = if (metal) TurningBand.ink(ring) else palette.secondary
        if (show > 0f) for ((i, w) in wedges.withIndex()) {
            val petal = petalLabels.getOrNull(i) ?: continue
            val wing = wings.getOrNull(i) ?: continue
            val use = RoseTurning.bladeName(
                petal.size.width, wing.size.width,
                petal.size.height,
                br, radius, ringCount, dpToPx(density, 4.dp)) ?: continue
            // Any kind other than NAME draws the short form.
            val lbl = if (use != Rotor.Kind.NAME) wing else petal
            val chord = pointAt(center, w.middle, hub)
            val tilt = Rotor.tilt(w.middle)
            withTransform({ rotate(tilt, chord) }) {
                drawText(lbl, if (i == selected) palette.text else wingTint,
                    topLeft = chord - Offset(lbl.size.width / 2f, lbl.size.height / 2f), alpha = show)
            }
        }
    }

    // Small center ring while the blades are not fully open.
    if (tP < 1f) drawCircle(palette.hairline, dpToPx(density, 3.dp), center, style = ink)
    val plainColor = if (ring == HomeSettings.TurningRing.GRAY) palette.secondary else palette.hairline
    if (metal) {
        val cR = radius
        // The catch circle sits 0.6dp lower, under the ink circle, so it shows as an edge below
        // the rim.
        drawCircle(TurningBand.`catch`(ring), cR, center + Offset(0f, dpToPx(density, 0.6.dp)), style = ink)
        drawCircle(TurningBand.ink(ring), cR, center, style = ink)
        // Engraved teeth, long and heavier at the major marks.
        val catchNotches = RoseTurning.teeth(ringAngle, ringCount)
        for ((a0, major) in catchNotches) {
            TurningBand.engrave(this, pointAt(center, a0, cR), pointAt(center, a0, cR + dpToPx(density, if (major) TOOTH_LONG else TOOTH)), if (major) 1.5f * ink.width else ink.width, ring)
        }
    } else {
        drawCircle(plainColor, radius, center, style = ink)
        val catchNotches = RoseTurning.teeth(ringAngle, ringCount)
        for ((a0, major) in catchNotches) {
            drawLine(if (major) palette.secondary else plainColor,
                pointAt(center, a0, radius),
                pointAt(center, a0, radius + dpToPx(density, if (major) TOOTH_LONG else TOOTH)), ink.width)
        }
    }
    // The pointer: a filled triangle just outside the teeth.
    val tip = radius + dpToPx(density, TOOTH_LONG + bandExtra) + dpToPx(density, 1.dp)
    // The pointer sits at angle 0, just past the longest tooth and the band.
    val pv = Rose.pointer(tip, 0.0, dpToPx(density, NOTCH)).map { center + Offset(it.first.toFloat(), it.second.toFloat()) }
    drawPath(Path().apply {
        moveTo(pv[0].x, pv[0].y)
        lineTo(pv[1].x, pv[1].y)
        lineTo(pv[2].x, pv[2].y)
        close()
    }, palette.accent)
    // This checks the target, not the current value, so the readout switches to the app name as
    // soon as the sweep heads toward open, before it arrives.
    if (selected >= 0 && sweep.targetValue == 1f && items.isNotEmpty()) {
        // Opening toward full on a page with items: the held app's name.
        val item = Gear.itemOf(state.discHeld, items.size)
        drawReadout(
            readoutTop, readoutWidth, this, palette, center,
            if (state.waiting) heldLabel else label, fitted.of(item, readoutWidth), palette.text)
    } else {
        // Otherwise the held page's name; the last slot of a page with more is dimmer.
        val item = Gear.itemOf(state.ringHeld, ringCount)
        // Only the last slot counts as "more", and only when the page has more.
        val more = page.more && item == ringCount - 1
        drawReadout(readoutTop, readoutWidth, this, palette, center,
            if (state.waiting) pageLabel else pageLabels.getOrNull(item),
            fittedPage.of(item, readoutWidth), if (more) palette.secondary else palette.text)
    }
}
