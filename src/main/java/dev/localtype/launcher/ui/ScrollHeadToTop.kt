package dev.localtype.launcher.ui

import androidx.compose.foundation.ScrollState

// Scroll the list back to its top.
internal suspend fun scrollHeadToTop(scroll: ScrollState) {
    backToTop(scroll)
}
