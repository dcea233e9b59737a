package dev.localtype.launcher.core

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sin

/**
 * Radial picker geometry: the pure [Aim] driver walks a drag across [Zones] and per-level
 * card sweeps, and the pure [layout] derives the frame's geometry from the measured size.
 */
object RadialDial {
    data class Zones(val hub: Float, val radius: Float, val give: Float) {
        fun stage(r: Float, was: Stage?): Stage = when {
            r < hub -> Stage.HUB
            // Once in APPS the stage holds until r drops below radius - give, while entering it
            // needs r above radius + give; inside that band the result depends on the previous
            // stage.
            was == Stage.APPS -> if (r < radius - give) Stage.GROUPS else Stage.APPS
            r > radius + give -> Stage.APPS
            else -> Stage.GROUPS
        }
    }

    enum class Stage { HUB, GROUPS, APPS }

    enum class Tick { NONE, QUIET, GROUP, APP }

    /**
     * The drag's state machine as one pure driver: inside the hub nothing is picked, across the
     * ring the group bands pick a group, and past the ring the picked group's app fan picks an app.
     */
    class Aim(sizes: List<Int>, val zones: Zones, val fanSpan: Float) {
        /**
         * Negative sizes count as empty, so fanFor gives them no fan.
         */
        private val sizes = sizes.map { it.coerceAtLeast(0) }
        val bands = Sweep(Spread(this.sizes.size, HALF, BAND_LEAST, HALF))
        var stage: Stage? = null
            private set
        var group = -1
            private set
        var fan: Sweep? = null
            private set
        var angle = 0f
            private set
        val app: Int get() = fan?.pick ?: -1

        fun start() {
            stage = null
            group = -1
            fan = null
            // release keeps the band offset, so the window scrolls back where the last drag left
            // it.
            bands.release()
        }

        fun move(dx: Float, dy: Float, now: Long): Tick {
            val at = stage
            val g = group
            val a = app
            angle = rayAngle(dx, dy)
            val next = zones.stage(hypot(dx, dy), at)
            stage = next
            when (next) {
                Stage.HUB -> {
                    group = -1
                    fan = null
                    bands.release()
                }
                Stage.GROUPS -> {
                    fan = null
                    bands.aim(angle, now)
                    group = bands.pick
                }
                Stage.APPS -> {
                    // The fan is built only on entry, so its anchor and the group stay fixed while
                    // dragging in APPS; while the group has no fan, every move re-picks the group.
                    if (at != Stage.APPS || fan == null) {
                        // Fresh entry: the fan opens about the selected group's band slot.
                        bands.aim(angle, now)
                        group = bands.pick
                        fan = fanFor(group)
                    }
                    fan?.aim(angle, now)
                }
            }
            return when {
                // Moving from no group to a first group yields QUIET, not GROUP; only a change
                // between two real picks gives the stronger tick.
                next == Stage.GROUPS && at == Stage.GROUPS && group != g && g >= 0 && group >= 0 -> Tick.GROUP
                next == Stage.APPS && at == Stage.APPS && app != a && a >= 0 && app >= 0 -> Tick.APP
                next != at || group != g || app != a -> Tick.QUIET
                else -> Tick.NONE
            }
        }

        fun tick(now: Long): Tick {
            return when (stage) {
                Stage.GROUPS -> {
                    val g = group
                    if (bands.tick(now)) {
                        group = bands.pick
                        // Same rule as in move: a first pick is QUIET.
                        if (g >= 0) Tick.GROUP else Tick.QUIET
                    } else Tick.NONE
                }
                Stage.APPS -> if (fan?.tick(now) == true) Tick.APP else Tick.NONE
                else -> Tick.NONE
            }
        }

        val due: Long get() = when (stage) {
            Stage.GROUPS -> bands.due
            Stage.APPS -> fan?.due ?: Long.MAX_VALUE
            else -> Long.MAX_VALUE
        }

        // The fan opens about its group's band slot; empty or missing groups get no fan.
        private fun fanFor(g: Int): Sweep? {
            if (g !in sizes.indices || sizes[g] == 0) return null
            return Sweep(Spread(sizes[g], fanSpan, APP_LEAST, APP_MOST, bands.spread.middle(bands.slot)))
        }
    }

    /**
     * The wheel cursor: [aim] maps the continuous angle to the focused visible slot on every move,
     * and [tick] slides the window one row at a pace set by how far past the edge the angle sits.
     * At the ends of the list the slide stops.
     */
    class Sweep(val spread: Spread, offset: Int = 0) {
        var offset = offset.coerceIn(0, spread.last)
            private set
        var slot = -1
            private set
        var side = 0
            private set
        private var angle = 0f
        private var inside = false
        private var slidAt = 0L

        /** The item shown at a visible slot, or -1 outside them. */
        fun itemIn(slot: Int): Int = if (slot in 0 until spread.shown) offset + slot else -1
        val pick get() = itemIn(slot)

        /**
         * The offset is kept; only the slot, side and latch reset.
         */
        fun release() { slot = -1; side = 0; inside = false }

        fun aim(angle: Float, now: Long): Boolean {
            val was = pick
            this.angle = angle
            slot = spread.slotAt(angle, slot)
            // Latches once the ray has lain within the cards, so a drag that enters from beyond an
            // end does not slide until it has crossed the cards; release() clears the latch.
            if (angle >= spread.from - EPS && angle <= spread.to + EPS) inside = true
            val s = if (inside) spread.past(angle, side) else 0
            // The first crossing to a new side slides one row at once; later rows come from tick()
            // at due.
            if (s != 0 && s != side) slideBy(s, now)
            side = s
            return pick != was
        }

        fun tick(now: Long): Boolean {
            if (now < due) return false
            val was = pick
            slideBy(side, now)
            return pick != was
        }

        val due: Long get() {
            // A slide is due only while the window can still move toward the held side, so sliding
            // stops at either end of the list.
            val more = if (side > 0) offset < spread.last else side < 0 && offset > 0
            return if (more) slidAt + slideEvery(spread.depth(angle)) else Long.MAX_VALUE
        }

        private fun slideBy(by: Int, now: Long) {
            offset = (offset + by).coerceIn(0, spread.last)
            slidAt = now
        }
    }

    /**
     * Everything a frame needs, derived once per measured size: centre and radius, the zones,
     * the reading line, the rows band and the names' box relative to the centre — and the
     * [Layout.reach] function the names' room reads.
     */
    class Layout(
        val cx: Float,
        val cy: Float,
        val radius: Float,

        val zones: Zones,
        val gap: Float,
        val names: Float,
        val readY: Float,
        val readLeft: Float,
        val readRight: Float,
        val rowsTop: Float,
        val rowsBottom: Float,
        val boxLeft: Float,
        val boxTop: Float,
        val boxRight: Float,
        val boxBottom: Float,
        val fanSpan: Float,
    ) {
        val namesFrom: Float get() = radius + gap

        fun reach(angle: Float) = RadialTree.rayTo(angle, boxLeft, boxTop, boxRight, boxBottom)

        /**
         * Never negative, and never more than names.
         */
        fun room(angle: Float) = min(names, reach(angle) - namesFrom).coerceAtLeast(0f)
    }
    /**
     * One stage's card interval: [count] cards across [span]. When all fit ([whole]) the cards
     * resize between least and most and centre on [around] within the span; otherwise [shown]
     * cards of the least size are centred and the rest slide through.
     */
    class Spread(
        val count: Int,
        val span: Float,
        least: Float,
        most: Float,
        around: Float = 0f,
    ) {
        val whole = count <= 0 || count * least <= span + EPS
        val step: Float =
            if (count <= 0) most else if (whole) (span / count).coerceIn(least, most) else least
        val shown =
            if (count <= 0) 0
            else if (whole) count
            else floor(min(span, HALF - 2f * least) / least + EPS).toInt().coerceIn(1, count)
        val width = shown * step
        val from =
            if (whole) (around - width / 2).coerceIn(-span / 2, max(-span / 2, span / 2 - width))
            else -width / 2
        val to = from + width
        val last = (count - shown).coerceAtLeast(0)

        fun middle(slot: Int) = from + (slot + 0.5f) * step

        fun slotAt(angle: Float, held: Int = -1, stick: Float = 0.2f): Int {
            if (shown <= 0) return -1
            val pos = (angle - from) / step
            val slot = floor(pos).toInt().coerceIn(0, shown - 1)
            // Holds the previous slot until the angle is stick steps past its edge, e.g. held 2,
            // pos 3.1: |3.1 - 2.5| = 0.6 < 0.7 keeps 2.
            if (held in 0 until shown && held != slot && abs(pos - (held + 0.5f)) < stick + 0.5f)
                return held
            return slot
        }

        /** -1/0/1 — whether the angle is past either end; the side already held needs no margin. */
        fun past(angle: Float, was: Int, stick: Float = 0.2f): Int {
            if (whole) return 0
            val margin = stick * step
            return when {
                // With the side already held the margin drops to 0, so a slide stops only once the
                // angle is back inside the cards.
                angle > to + if (was == 1) 0f else margin -> 1
                angle < from - if (was == -1) 0f else margin -> -1
                else -> 0
            }
        }

        /** 0..1: how far past the nearer end the angle sits, relative to the room left up to a
         *  quarter turn — the slide pace rides this depth. */
        fun depth(angle: Float): Float = when {
            // Depth runs from the end to a quarter turn, e.g. to = 78°, angle 84° gives 6/12 =
            // 0.5, so slides come every 300 ms.
            angle > to -> ((angle - to) / (QUARTER - to).coerceAtLeast(EPS)).coerceIn(0f, 1f)
            angle < from -> ((from - angle) / (from + QUARTER).coerceAtLeast(EPS)).coerceIn(0f, 1f)

            else -> 0f
        }
    }
    /* Angles are in radians, measured from straight up and positive to the right. */
    const val HUB = 0.20f
    const val STICK = 0.20f
    const val GIVE = 0.05f
    const val BAND_LEAST = 0.20943952f
    const val APP_LEAST = 0.2617994f
    const val APP_MOST = 0.5235988f
    const val FAN_HALF = 1.0471976f
    const val FAN_HALF_NARROW = 0.7853982f
    const val FAN_MOST = 2.6179938f
    private const val HALF = 3.1415927f
    private const val QUARTER = 1.5707964f
    private const val EPS = 1e-4f

    fun itemOf(position: Int, count: Int) = Gear.itemOf(position, count)

    /** The pickers' shared ray: atan2(dx, -dy). */
    fun rayAngle(dx: Float, dy: Float): Float =
        if (dy < 0) atan2(dx.toDouble(), -dy.toDouble()).toFloat() else if (dx > 0) QUARTER else if (dx < 0) -QUARTER else 0f

    /** Delay between slides: from [SLIDE_SLOW_MS] at the edge down to [SLIDE_FAST_MS] at full depth. */
    fun slideEvery(depth: Float): Long =
        (SLIDE_SLOW_MS - (SLIDE_SLOW_MS - SLIDE_FAST_MS) * depth.coerceIn(0f, 1f)).roundToLong()

    const val SLIDE_SLOW_MS = 450L
    const val SLIDE_FAST_MS = 150L

    /**
     * Distance from the centre at which names of [height] fit between neighbours [step] apart,
     * never less than [least].
     */
    fun nameFrom(step: Float, height: Float, least: Float) =
        max(least, height / 2 / sin((step / 2).coerceIn(EPS, QUARTER)))

    /**
     * The geometry chain as one pure function: centre at the foot of the usable width, the
     * largest radius that fits the width, the fan, the reading line and the rows, and the
     * widest fan angle at which the names still fit the box.
     */
    fun layout(
        width: Float, height: Float, top: Float, edge: Float, inset: Float, readH: Float,
        names: Float, nameLeast: Float, most: Float, hubLeast: Float, gap: Float,
        foot: Float = 0f, clear: Float = 8f, rows: Float = 0f, fanHalf: Float = FAN_HALF,
    ): Layout {
        val left = edge + inset
        val right = width - edge
        val half = ((right - left) / 2f).coerceAtLeast(0f)
        val cx = left + half
        val cy = height - foot
        // Largest radius whose fan, plus gap and the least name, stays within the half width at
        // this half-angle, with 1 px to spare.
        val want = half / sin(fanHalf.coerceIn(APP_LEAST, QUARTER)) - gap - nameLeast - 1f
        val tall = cy - top
        val radius = minOf(half, want, most, tall - readH - clear - gap - names, tall - gap - rows)
            .coerceAtLeast(0f)
        // At least hubLeast, but never more than half the radius; the half-radius cap wins.
        val hub = min(max(HUB * radius, hubLeast), radius / 2f)
        val rowsBottom = cy - radius - gap
        val namesTop = rowsBottom - names - clear
        val readY = namesTop - readH / 2f
        val boxLeft = left - cx
        val boxRight = right - cx
        val boxTop = min(0f, namesTop + clear / 2f - cy)
        fun room(angle: Float) = min(names, RadialTree.rayTo(angle, boxLeft, boxTop, boxRight, 0f) - radius - gap)
        fun at(i: Int) = 1.3089969f - i * 0.004363323f
        // Narrow the fan's half-angle in quarter-degree steps from 75° until the names fit,
        // never below 7.5°.
        var i = 0
        while (at(i + 1) >= 0.1308997f && room(at(i)) < nameLeast) i++
        return Layout(
            cx, cy, radius, Zones(hub, radius, GIVE * radius), gap, names, readY, left, right, top,
            rowsBottom, boxLeft, boxTop, boxRight, 0f, 2f * at(i),
        )
    }

}
