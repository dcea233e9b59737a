/*
 * Packs the home screen's ink, scope, controller and state holders into one no-argument callable
 * that calls DrawHome.drawn. Because it keeps the holders rather than their current values,
 * DrawHome.drawn receives the live holders on each call.
 */
package dev.localtype.launcher.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Function reference to [DrawHome.drawn], bound to the home screen's state. */
internal class DrawHomeDrawn(
    private val ink: Ink,
    private val scope: CoroutineScope,
    private val controller: HomeController,
    private val reduceMotion: Boolean,
    private val latestTemplates: State<Lazy<Templates>>,
    private val latestReady: State<Boolean>,
    private val latestPlay: State<InPlay>,
    private val latestAny: State<Boolean>,
    private val alpha: MutableFloatState,
    private val work: MutableState<Job?>,
) : () -> Unit {
    /**
     * Each call passes all ten captured values straight through, in constructor order, and does
     * nothing else.
     */
    override fun invoke() = DrawHome.drawn(ink, scope, controller, reduceMotion, latestTemplates, latestReady, latestPlay, latestAny, alpha, work)
}
