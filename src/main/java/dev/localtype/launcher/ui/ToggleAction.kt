package dev.localtype.launcher.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/** Forwards a name to `toggle` together with the fan's captured state. */
internal class ToggleAction(
    private val names: List<String>,
    private val state: FanState,
    private val coroutineScope: CoroutineScope,
    private val touch: TouchState,
    private val reduced: State<Boolean>,
) : (String) -> Unit {
    /**
     * Every call passes the same captured list and state; only `name` changes.
     */
    override fun invoke(name: String) {
        toggle(names, state, coroutineScope, touch, reduced, name)
    }
}
