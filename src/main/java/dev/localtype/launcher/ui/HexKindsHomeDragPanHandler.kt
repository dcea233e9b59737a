package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pointer handler for [HexKindsHome]: drags pan the grid through [pan], and the other
 * [detectDragPan] callback hides the open entry, if there is one.
 */
internal class HexKindsHomeDragPanHandler(
    private val scope: CoroutineScope,
    private val pan: Animatable<Offset, AnimationVector2D>,
    private val open: MutableState<String?>,
    private val latestShow: State<(String?) -> Unit>,
) {
    suspend operator fun invoke(ps: PointerInputScope) {
        ps.detectDragPan(
            { base -> scope.launch { pan.snapTo(pan.value + base) } },
            {
                // Calls it only while an entry is open; otherwise nothing happens.
                if (open.value != null) {
                    // Reads latestShow at call time, so the newest callback runs rather than one
                    // captured when pointer input began.
                    latestShow.value.invoke(null)
                } else kotlin.Unit
            },
        )
    }
}
