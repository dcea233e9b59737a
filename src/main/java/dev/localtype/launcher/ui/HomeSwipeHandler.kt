package dev.localtype.launcher.ui

import dev.localtype.launcher.system.HomeSettings

/** Forwards a home swipe in the given direction to [controller]. */
internal fun swipeHandler(controller: HomeController): (HomeSettings.Direction) -> Unit =
  controller::swipe
