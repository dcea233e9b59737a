package dev.localtype.launcher.core.today

/**
 * Battery level in percent, and whether the phone is charging.
 */
data class Battery(val level: Int, val charging: Boolean)
