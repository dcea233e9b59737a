/*
 * In one call, cancels the apps glide if any, clears the stored jump and resets sliding to -1.
 */
package dev.localtype.launcher.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class PartingRoomCancel(
    private val glides: Glides,
    private val jump: MutableState<Jump?>,
    private val sliding: MutableIntState,
) {
    fun run() {
        glides.apps?.cancel()
        jump.value = null
        sliding.intValue = -1
    }
}
