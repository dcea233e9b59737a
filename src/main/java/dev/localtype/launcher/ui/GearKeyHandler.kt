package dev.localtype.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Gear-box keys. Any key press other than Escape ends [touchFocus]; Enter, NumPad Enter and
 * the direction centre open at once, and every other key goes on to [onKeys].
 */
internal class GearKeyHandler(
    private val touchFocus: MutableState<Boolean>,
    private val openNow: State<() -> Boolean>,
    private val onKeys: State<(KeyEvent) -> Boolean>,
) : (KeyEvent) -> Boolean {
    /**
     * Key-up events never clear touch focus or open anything; they always go to onKeys.
     */
    override fun invoke(ev: KeyEvent): Boolean {
        // Escape is left out so that pressing it keeps touch focus as it was.
        if (ev.type == KeyEventType.KeyDown && ev.key != Key.Escape) {
            touchFocus.value = false
        }

        /** Enter and centre are activation: open now and consume the key. */
        return if (
            ev.type == KeyEventType.KeyDown &&
            (ev.key == Key.Enter || ev.key == Key.NumPadEnter || ev.key == Key.DirectionCenter)
        ) {
            // The result of openNow is ignored, so these keys are consumed even when nothing
            // opens.
            openNow.value()
            true
        } else {
            // The lambda is read from State on every event, so a newer handler applies without
            // rebuilding this object.
            onKeys.value(ev)
        }
    }
}
