package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Plates

// Place a plate's pose instantly.
internal suspend fun snapPlate(motion: PlateMotion, pose: Plates.Pose) {
    // No animation; used for reduced motion and for layouts without a reshuffle.
    motion.snap(pose)
}
