/*
 * Optional calendar, maps and clock strings, each null by default.
 */
package dev.localtype.launcher.core.today

data class Roles(
    val calendar: String? = null,
    val maps: String? = null,
    val clock: String? = null,
)
