/*
 * Wraps the discardPartial call as a no-argument function object that can be passed where a () ->
 * Unit callback is expected.
 */
package dev.localtype.launcher.ui

import androidx.compose.runtime.MutableState
import dev.localtype.launcher.system.OwnModel
import kotlinx.coroutines.CoroutineScope

internal class GemmaDiscardPartialAction(
    private val scope: CoroutineScope,
    private val removing: MutableState<Boolean>,
    private val operationError: MutableState<String?>,
    private val own: OwnModel,
    private val partial: MutableState<Long>,
) : () -> Unit {
    /**
     * Forwards the same five captured values on every invocation.
     */
    override fun invoke() {
        discardPartial(scope, removing, operationError, own, partial)
    }
}
