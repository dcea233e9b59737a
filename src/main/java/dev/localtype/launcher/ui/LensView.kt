package dev.localtype.launcher.ui

import androidx.compose.ui.geometry.Offset

/** Where the lifted character sits and where it reads it. */
internal data class LensView(val center: Offset, val reading: Offset)
