package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Plates

/** The spring back to flat. */
internal suspend fun PlateMotion.springBackFlat() { go(Plates.Pose.FLAT, 340, EASE) }

/** The spring back to the given pose. */
internal suspend fun PlateMotion.springBackTo(back: Plates.Pose) { go(back, 340, EASE) }
