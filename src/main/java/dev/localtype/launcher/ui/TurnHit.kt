package dev.localtype.launcher.ui

/** What a touch lands on — in the ring's own geometry. */
internal sealed interface TurnHit {
    /**
     * The petal under the touch, by index.
     */
    data class Petal(val index: Int) : TurnHit
    data class App(val index: Int) : TurnHit
    data object Hub : TurnHit
    /** The disc. */
    data object Disc : TurnHit
    /** The blades. */
    data object Blades : TurnHit
    /**
     * The touch lands on no part.
     */
    data object None : TurnHit
}
