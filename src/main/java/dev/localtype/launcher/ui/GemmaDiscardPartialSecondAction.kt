/*
 * Works the same way as GemmaDiscardPartialAction: a () -> Unit wrapper that passes its five
 * captured values unchanged to discardPartial each time it is invoked.
 */
package dev.localtype.launcher.ui

import androidx.compose.runtime.MutableState
import dev.localtype.launcher.system.OwnModel
import kotlinx.coroutines.CoroutineScope

internal class GemmaDiscardPartialSecondAction(
    private val scope: CoroutineScope,
    private val removing: MutableState<Boolean>,
    private val operationError: MutableState<String?>,
    private val own: OwnModel,
    private val partial: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        discardPartial(scope, removing, operationError, own, partial)
    }
}
