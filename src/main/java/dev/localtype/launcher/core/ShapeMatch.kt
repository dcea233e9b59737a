package dev.localtype.launcher.core

/**
 * Picks the item a drawn stroke stands for. A close match among the slice's [pick] `own` drawings
 * and a clear read of a chosen preset compete by distance; failing both, the clearest read among
 * chosen presets and starters wins.
 *
 * Pure: the reads are computed by [Dollar] and only the decision is made here.
 */
object ShapeMatch {
  fun <T> pick(
    candidate: Dollar.Cloud,
    own: List<Pair<T, Dollar.Cloud>>,
    chosen: List<Pair<T, Dollar.Cloud>>,
    starters: List<Pair<T, Dollar.Cloud>>,
  ): T? {
    // an own drawing counts only when this close
    val near = Dollar.nearest(candidate, own)?.takeIf { it.second < 5.5f }
    // Chosen presets and starters are read together, so a starter can beat a chosen preset here.
    val reading = Dollar.clearest(candidate, chosen + starters, ShapePreset.MARGIN, ShapePreset.MATCH)
    // The read competes with an own drawing only when its winner is a chosen item.
    val chosenReading =
      reading?.takeIf { reading -> reading.first in chosen.map(Pair<T, Dollar.Cloud>::first).toSet() }
    // The smaller distance wins between the near own drawing and the chosen read; otherwise the
    // read, even a starter, is used.
    return listOfNotNull(near, chosenReading).minByOrNull { it.second }?.first
      ?: reading?.first
  }
}
