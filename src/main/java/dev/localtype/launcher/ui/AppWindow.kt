package dev.localtype.launcher.ui

// The measures of the app window, held together as one set.
internal class AppWindow(
    val mid: Double,
    val inner: Double,
    val outer: Double,
    val half: Double,
    val pad: Double,
    val most: Double,
)
