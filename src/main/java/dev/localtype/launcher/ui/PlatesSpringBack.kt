package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Plates

/** The spring back to flat, for the front plate once a drag draws it. */
internal suspend fun PlateMotion.springBackDrawn() { go(Plates.Pose.FLAT, 340, PLATES_EASE) }

/** The spring back to the given pose. */
internal suspend fun PlateMotion.springBackTo(back: Plates.Pose) { go(back, 340, PLATES_EASE) }
