package dev.localtype.launcher.ui

/** The packages that publish shortcuts, or none if they can't be read. */
internal suspend fun loadShortcutPackages(controller: HomeController): Set<String> =
    runCatching { controller.shortcutPackages() }.getOrDefault(emptySet())
