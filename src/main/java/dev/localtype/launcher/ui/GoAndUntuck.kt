package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Plates

// Move the tucked plate to its pose, then clear the tuck mark if it still belongs to this plate.
internal suspend fun goAndUntuck(
    motion: PlateMotion,
    pose: Plates.Pose,
    s: PlatesState,
    name: String,
) {
    motion.go(pose, 480, DRAW_EASE)
    // Checked because another plate may have been tucked while this one moved.
    if (s.tucking == name) s.tucking = null
}
