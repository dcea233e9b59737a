package dev.localtype.launcher.core

/** A shortcut entry: the target, the label of the app owning it, and whether it is a work shortcut. */
data class ShortcutEntry(
  val target: TileTarget.Shortcut,
  val ownerLabel: String,
  /** Whether the shortcut belongs to the work profile. */
  val work: Boolean = false,
)
