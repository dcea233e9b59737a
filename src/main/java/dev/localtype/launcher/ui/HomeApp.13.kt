package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// A full-width tappable row with the label in the palette's text colour, followed by a hairline.
@Composable
fun SheetAction(label: String, onClick: () -> Unit) {
    val p = LocalPalette.current
    // Height is at least 52dp and grows if the label wraps; the label stays centred vertically at
    // the leading edge.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .tappable(onClick = onClick),
        contentAlignment = Alignment.CenterStart
    ) {
        BasicText(label, style = Type.body.copy(color = p.text))
    }
    // The hairline sits outside the Box, so taps on it do not trigger onClick.
    Hairline()
}
