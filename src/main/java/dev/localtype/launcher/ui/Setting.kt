package dev.localtype.launcher.ui

import androidx.compose.ui.text.TextLayoutResult
import dev.localtype.launcher.core.Parting
import dev.localtype.launcher.core.Tile

/** One navigator setting: its prose paragraphs, their layouts, the head
 *  layouts, the baseline, and each paragraph's tiles. */
internal class Setting(
    val key: PageKey,
    val paragraphs: List<Parting.Paragraph>,
    val page: Parting.Page,
    val layouts: List<TextLayoutResult>,
    val heads: List<TextLayoutResult>,
    val baseline: Float,
    /** Per-paragraph tiles. */
    val tiles: List<List<Tile>>,
)
