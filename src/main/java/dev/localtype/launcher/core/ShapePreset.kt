package dev.localtype.launcher.core

/**
 * A drawable shape a setup can offer, described by an English noun phrase ([shape]), such as
 * "a star". Its example drawings come from [PresetShapes] and are matched through [Dollar].
 */
enum class ShapePreset(val shape: String) {
  STAR("a star"),
  HEART("a heart"),
  ARROW("an arrow pointing right"),
  CHECK("a check mark"),
  TRIANGLE("a triangle"),
  X("an x"),
  N("an n"),
  CIRCLE("a circle"),
  ENVELOPE("an envelope"),
  PIN("a map pin"),
  T("a t"),
  W("a w"),
  MOUNTAINS("two mountains"),
  THIRTY_ONE("31"),
  Z("a z"),
  HANDSET("a phone handset");

  /** [shape] with its first letter capitalized. */
  val sentenceStart: String get() = shape.replaceFirstChar { it.uppercase() }

  /** Example drawings of this shape, each a list of strokes. */
  val examples: List<List<List<Dollar.Point>>> by lazy { PresetShapes.of(this) }

  companion object {
    /** Which item holds each preset; a chosen preset overrides a starter drawing of the same preset. */
    fun <T> holders(chosen: Map<T, ShapePreset>, starters: Map<T, StarterDrawing>): Map<ShapePreset, Holder<T>> {
      val held = mutableMapOf<ShapePreset, Holder<T>>()
      // Starters go in first so the chosen loop below overwrites them. Within one map, when two
      // items share a preset, the later one in iteration order holds it.
      for ((item, starter) in starters) held[starter.preset] = Holder(item, starter = true)
      for ((item, preset) in chosen) held[preset] = Holder(item, starter = false)
      return held
    }

    /**
     * Matches the exact constant name and gives null where valueOf would throw, so renaming an
     * entry changes which names resolve.
     */
    fun named(name: String): ShapePreset? = entries.firstOrNull { it.name == name }

    /** Thresholds handed to [Dollar.clearest] by [ShapeMatch]. */
    const val MARGIN = 1.0f
    const val MATCH = 5.25f
  }

  /** The item holding a preset, and whether it holds it as a starter drawing. */
  data class Holder<T>(val item: T, val starter: Boolean)
}
