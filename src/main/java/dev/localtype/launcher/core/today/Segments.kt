package dev.localtype.launcher.core.today

/** Which segments are shown on the home screen. All on by default. */
data class Segments(
    val sun: Boolean = true,
    val moon: Boolean = true,
    val calendar: Boolean = true,
    val alarm: Boolean = true,
    val battery: Boolean = true,
)
