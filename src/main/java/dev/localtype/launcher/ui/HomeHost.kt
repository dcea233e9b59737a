package dev.localtype.launcher.ui

/**
 * What the home needs from its host: callbacks for the actions it can't
 * perform itself, and the build details it shows.
 */
class HomeHost(
  val requestHomeRole: () -> Unit,
  val exportLayout: () -> Unit,
  val importLayout: () -> Unit,
  val openUsageAccess: () -> Boolean,
  val onAppearanceChanged: (Palette, Boolean) -> Unit,
  val versionName: String,
  val versionCode: Long = 0,
  val signingCerts: List<String>? = null,
  val chooseSafetyFolder: () -> Unit = {},
  val stopSafetyCopy: () -> Unit = {},
  val exportWithSettings: () -> Unit = {},
)
