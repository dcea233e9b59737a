/*
 * Calls deletePartial, capturing any thrown exception as a failed Result.
 */
package dev.localtype.launcher.ui

import dev.localtype.launcher.system.OwnModel

internal fun discardPartialResult(own: OwnModel): Result<Unit> {
    return runCatching { own.deletePartial() }
}
