package dev.localtype.launcher.system

/**
 * Loading phase of the drawings, the loaded [DrawingBook], and whether a
 * previous version can be restored.
 */
data class DrawingState(
    val phase: Phase = Phase.LOADING,
    val book: DrawingBook? = null,
    val canRestorePrevious: Boolean = false,
) {
    /**
     * ready is true only in READY.
     */
    enum class Phase { LOADING, READY, FAILED }
    val ready: Boolean get() = phase == Phase.READY
}
