package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Plates

// Lay one plate dead flat instantly.
internal suspend fun snapFlat(motion: PlateMotion) {
    // Every plate snapped here gets the same FLAT pose, with nothing computed per plate.
    motion.snap(Plates.Pose.FLAT)
}
