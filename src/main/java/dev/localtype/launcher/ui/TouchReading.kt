/*
 * Renders one touch reading as four text lines: the held contact, the landed and current contacts,
 * drift distance with the axes text, and the hand estimate. A null contact prints as "none", and
 * Locale.US keeps decimal points fixed whatever the device locale.
 */
package dev.localtype.launcher.ui

import androidx.compose.ui.geometry.Offset
import dev.localtype.launcher.core.Radial
import java.util.Locale
import kotlin.math.PI

/**
 * One touch and the hand read from it, rendered as text lines for inspection.
 */
internal data class TouchReading private constructor(
    val at: Offset,
    val landed: Radial.Contact?,
    val settled: Radial.Contact?,
    val now: Radial.Contact?,
    val drift: Offset,
    val hand: Radial.Hand,
    val finger: Double,
    val axes: String,
) {
    fun lines(): List<String> {
        fun shape(c: Radial.Contact?): String =
            c?.let {
                "%.0f by %.0f px, %.2f rad, size %.3f"
                    .format(Locale.US, it.major, it.minor, it.orientation, it.size)
            } ?: "none"

        // As an expression this when must cover every Cue, so a new cue needs a label here.
        val source = when (hand.cue) {
            Radial.Cue.POSITION -> "position"
            Radial.Cue.ELLIPSE -> "ellipse"
            Radial.Cue.SETTLING -> "settling"
        }
        // The hand angle is turned from radians to degrees, so PI/2 prints as 90°.
        return listOf(
            "held ${shape(settled)}",
            "landed ${shape(landed)}; now ${shape(now)}",
            "drift %.1f px; %s".format(Locale.US, drift.getDistance(), axes),
            "hand %.0f\u00b0, confidence %.2f, from %s; finger %.0f px".format(Locale.US,
                hand.angle * 180 / PI, hand.confidence, source, finger),
        )
    }
}
