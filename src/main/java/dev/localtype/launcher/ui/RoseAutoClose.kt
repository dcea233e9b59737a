/*
 * Closes the ring that still shows a line once nothing is open, passing the fold job, ring page
 * and unfold animation that this object holds to closeRingOnDeck.
 */
package dev.localtype.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

    internal class RoseAutoClose(
        private val openIndex: Int,
        private val openLine: MutableState<String?>,
        private val reduceMotion: Boolean,
        private val scope: CoroutineScope,
        private val folding: MutableState<Job?>,
        private val ringPage: MutableIntState,
        private val unfold: Animatable<Float, AnimationVector1D>,
    ) {
        /**
         * Does nothing unless openIndex is negative and openLine is non-null, because there is
         * nothing to close when no line is shown.
         */
        suspend operator fun invoke() {
            // Nothing open any more but a line still shown: close it.
            if (openIndex < 0) {
                val line = openLine.value
                if (line != null) {
                    closeRingOnDeck(reduceMotion, scope, folding, openLine, ringPage, unfold, true)
                }
            }
        }
    }
