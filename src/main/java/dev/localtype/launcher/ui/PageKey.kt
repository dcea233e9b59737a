/*
 * Holds every input to a page layout; data class equality lets PageCache reuse a Setting only when
 * all fields match.
 */
package dev.localtype.launcher.ui

import androidx.compose.ui.text.TextStyle

data class PageKey(
    val kinds: List<Pair<String, List<Pair<String, String>>>>,
    val width: Int,
    val height: Int,
    val style: TextStyle,
    val ceiling: Float,
    val floor: Float,
    val head: Float,
    val headFloor: Float,
    val target: Float,
    val gutter: Float,
    val density: Float,
    val fontScale: Float,
    val rtl: Boolean,
)
