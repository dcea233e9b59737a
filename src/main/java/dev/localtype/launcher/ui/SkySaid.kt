package dev.localtype.launcher.ui

/**
 * What the sky lends the launcher: the weather and the sun, each as words, or null when there is
 * nothing to say.
 */
data class SkySaid(val weather: String?, val sun: String?)
