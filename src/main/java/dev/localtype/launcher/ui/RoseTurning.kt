package dev.localtype.launcher.ui

import androidx.compose.ui.unit.dp

// Duration of the rose turn, in milliseconds.
private const val TURN_MS = 240

/** Duration of the rose's return, in milliseconds. */
private const val RETURN_MS = 300

/** Duration of the iris animation, in milliseconds. */
private const val IRIS_MS = 280

/**
 * Plain float with no unit, unlike the millisecond and dp constants around it.
 */
private const val READ = 1.35f

// Tooth, notch and grip sizes used when drawing the rose.
private val TOOTH = 4.dp

private val TOOTH_LONG = 7.dp

private val NOTCH = 9.dp

private val GRIP = 16.dp
