/*
 * Lets any caller that expects a plain (Int) -> Unit reach choose without holding the room's state
 * itself, because the holders are captured once at construction.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.localtype.launcher.core.PartingLists
import dev.localtype.launcher.core.Tile
import kotlinx.coroutines.CoroutineScope

/** Forwards a chosen index to [choose] together with the room's captured state. */
internal class ChooseCallback(
    private val glides: Glides,
    private val scope: CoroutineScope,
    private val currentReel: State<PartingLists.Reel<Pair<Tile, String>>>,
    private val chosen: MutableState<String?>,
    private val currentApps: State<PartingLists.Strip>,
    private val jump: MutableState<Jump?>,
    private val appsState: LazyListState,
    private val motion: State<Boolean>
) : (Int) -> Unit {
    /**
     * Keeps no state of its own. Every call hands the same captured holders to choose, so repeated
     * or out-of-range indices are choose's to handle.
     */
    override fun invoke(index: Int) {
        choose(glides, scope, currentReel, chosen, currentApps,
            jump, appsState, motion, index = index)
    }
}
