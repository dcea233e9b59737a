/*
 * Renders a workout item as a rounded plate showing its exShort text, and as a square icon stamp
 * with an optional corner dot. The plate draws InkStyle first and then applies the caller's
 * modifier, while the stamp scales its icon and dot from one given size.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.HazeState

private val PlateLift = 16.dp
private val PlateOverlap = 26.dp
private val PlateRest @Composable get() = LocalImpressionColor.current

@Composable
fun ItemPlate(item: WorkoutItem, haze: HazeState? = null, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(20.dp)
    // Because the caller's modifier is chained after the InkStyle drawing, it cannot replace that
    // styling.
    Surface(
        color = inkSurface(),
        shape = shape,
        tonalElevation = 0.dp,
        modifier = InkStyle.draw(shape, effectParams()).then(modifier),
    ) {
        // Padding comes before fillMaxWidth, so the column fills only the width inside the 22dp
        // side insets.
        val body = Modifier.padding(horizontal = 22.dp, vertical = 26.dp).fillMaxWidth()
        Column(body) {
            // With maxLines at 2 and a 19sp line height, the text is limited to about 38sp tall.
            Text(
                item.exShort, color = Ink.Paper, fontFamily = Mono, fontSize = 17.sp, fontWeight = FontWeight.Black,
                style = TextStyle(letterSpacing = (-0.5).sp, lineHeight = 19.sp),
                modifier = Modifier.wrapContentHeight(Alignment.CenterVertically).fillMaxWidth(), maxLines = 2
            )
        }
    }
}

@Composable
fun InkStampIcon(item: WorkoutItem, size: Dp, modifier: Modifier = Modifier) {
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        // The icon takes 42% of the box, so a 48dp stamp gets an icon of about 20.16dp.
        val iconSize = (size.value * 0.42f).dp
        Icon(item.icon, null, tint = Ink.Paper, modifier = Modifier.size(iconSize))
        // For blood items, a dot 28% of the stamp (13.44dp at 48dp) is drawn after the icon, so it
        // sits on top at the top-end corner.
        if (item.blood) {
            Box(
                Modifier.size(size * 0.28f).align(Alignment.TopEnd).background(Ink.Blood, HalftoneCircle)
            )
        }
    }
}
