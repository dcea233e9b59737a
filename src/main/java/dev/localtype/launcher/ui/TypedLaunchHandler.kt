/*
 * Adapts allAppsScreenTyped to a two-argument callback. The launch, controller, selecting flag,
 * habits, query and keyboard are fixed at construction, and each call adds the typed string and
 * the Boolean as the last two arguments.
 */
package dev.localtype.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import dev.localtype.launcher.system.HabitBook

/** Forwards a typed launch to [allAppsScreenTyped]. */
internal class TypedLaunchHandler(private val launch: TypingLaunch, private val controller: HomeController, private val selecting: Boolean, private val habits: HabitBook, private val query: MutableState<String>, private val keyboard: SoftwareKeyboardController?) : (String, Boolean) -> Unit {
    override fun invoke(p1: String, p2: Boolean) = allAppsScreenTyped(launch, controller, selecting, habits, query, keyboard, p1, p2)
}
