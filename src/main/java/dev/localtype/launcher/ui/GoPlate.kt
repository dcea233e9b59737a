package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Plates

// Animate a plate to its new pose after a reshuffle.
internal suspend fun goPlate(motion: PlateMotion, pose: Plates.Pose) {
    // Duration 340, shorter than the 480 the tucked plate uses.
    motion.go(pose, 340, PLATES_EASE)
}
