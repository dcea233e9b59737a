/*
 * Carries two flags and a per-package number map, with no logic.
 */
package dev.localtype.launcher.ui

class Opens(
    val kept: Boolean,
    val canCount: Boolean,
    val byPackage: Map<String, Double>,
)
