package dev.localtype.launcher.ui

/** The phase of the tree layer: REST is the launcher at rest, SCRUB is
 * a scrub in progress, SHOWN is the tree on screen. */
internal enum class TreePhase { REST, SCRUB, SHOWN }
