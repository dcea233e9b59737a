/*
 * A two-state value, NIGHT or DAY, with no attached data.
 */
package dev.localtype.launcher.core.today

enum class Polar { NIGHT, DAY }
