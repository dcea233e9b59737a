/*
 * Packages the table spring-back as a plain (Float) -> Unit, the shape that platesDrag's springNow
 * expects.
 */
package dev.localtype.launcher.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class PlatesSpringNow(
    private val s: PlatesState,
    private val scope: CoroutineScope,
    private val reduced: State<Boolean>,
) : (Float) -> Unit {
    /**
     * f is the cover width in pixels, as platesDrag passes it when a drag springs back.
     */
    override fun invoke(f: Float) = platesTableSpringBack(s, scope, reduced, f)
}
