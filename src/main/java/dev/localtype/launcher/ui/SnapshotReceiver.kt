package dev.localtype.launcher.ui

import dev.localtype.launcher.system.HomePersistence

/** Hands each persisted snapshot to the controller. */
internal class SnapshotReceiver(private val controller: HomeController) :
  (HomePersistence.Snapshot) -> Unit {
  /**
   * Each snapshot goes straight to the controller; nothing is kept here.
   */
  override fun invoke(s: HomePersistence.Snapshot) = controller.receive(s)
}
