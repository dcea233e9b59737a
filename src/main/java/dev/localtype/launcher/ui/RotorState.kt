/*
 * Keeps each ring's fractional turn and whole held detent as Compose state, so anything that reads
 * them updates when they change. The accessors choose fields by ring, and every ring other than
 * GROUPS maps to the apps fields.
 */
package dev.localtype.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.localtype.launcher.core.Rotor
import kotlinx.coroutines.Job

/** Turn and detent state of both rotor rings, with the jobs moving them and any running coast. */
internal class RotorState {
    /**
     * Turn is a fractional position; groupsHeld is the whole detent the ring last settled on.
     */
    var groups by mutableFloatStateOf(0f)
    var groupsHeld by mutableIntStateOf(0)
    var apps by mutableFloatStateOf(0f)
    var appsHeld by mutableIntStateOf(0)
    var group: String? = null
    var wound: String? = null
    var groupsMoving: Job? = null
    var appsMoving: Job? = null
    var coast by mutableStateOf<RotorCoast?>(null)

    fun turn(ring: Rotor.Ring): Float =
        if (ring == Rotor.Ring.GROUPS) groups else apps
    fun held(ring: Rotor.Ring): Int =
        if (ring == Rotor.Ring.GROUPS) groupsHeld else appsHeld
    fun setTurn(ring: Rotor.Ring, v: Float) {
        if (ring == Rotor.Ring.GROUPS) groups = v else apps = v
    }
    fun setHeld(ring: Rotor.Ring, v: Int) {
        if (ring == Rotor.Ring.GROUPS) groupsHeld = v else appsHeld = v
    }

    /**
     * Cancels the ring's job, and clears coast only if it belongs to this ring, so a coast on the
     * other ring keeps running.
     */
    fun stop(ring: Rotor.Ring) {
        if (ring == Rotor.Ring.GROUPS) {
            groupsMoving?.cancel()
            groupsMoving = null
        } else {
            appsMoving?.cancel()
            appsMoving = null
        }
        if (coast?.ring == ring) coast = null
    }
}
